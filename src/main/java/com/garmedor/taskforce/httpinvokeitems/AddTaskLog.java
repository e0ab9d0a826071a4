package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.TaskLog;

import java.util.Date;

import org.json.JSONObject;

/**
 * Posts one log entry (a comment, an attachment already uploaded, a system record) to a task. The
 * entry keeps the id it was given here, so a resend cannot post it twice. The server gives back
 * the task's new timestamp.
 */
public class AddTaskLog extends HttpInvokeItem {

	public AddTaskLog(Guid taskId, TaskLog taskLog) {
		String requestUri = UrlUtility.format("Tasks/{0}/Logs/Add", taskId);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		JsonWriter writer = new JsonWriter();
		// A new entry gets its id here, kept on the entry so a resend carries the same id.
		if (Guid.isNullOrEmpty(taskLog.id)) {
			taskLog.id = Guid.newGuid();
		}
		writer.beginObject();
		writer.name("Id").value(taskLog.id);
		writer.name("Type").value(taskLog.type.value());
		writer.name("Text").value(taskLog.text);
		writer.name("AttachmentsJson").value(taskLog.attachmentsJson == null ? "" : taskLog.attachmentsJson);
		writer.name("MetadataJson").value(taskLog.MetadataJson == null ? "" : taskLog.MetadataJson);
		writer.endObject();
		this.setRequestBody(writer.close());
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public Guid taskLogId;
		public Date taskTimestamp;
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		output.taskLogId = JsonUtility.optGuid(resultObj, "TaskLogId");
		output.taskTimestamp = DateTimeUtility.covertStringToDate(resultObj.optString("TaskTimestamp"));
		return output;
	}
}
