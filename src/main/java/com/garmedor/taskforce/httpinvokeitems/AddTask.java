package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.serializations.GeneralTaskFormat;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.Date;

import org.json.JSONObject;

/**
 * Creates a task with its participants, check points and the creator's tags. The server gives
 * back the new task's id, readable number and timestamp.
 */
public class AddTask extends HttpInvokeItem {
	static GeneralTaskFormat format = new GeneralTaskFormat();
	static TaskParticipantFormat taskParticipantFormat = new TaskParticipantFormat();
	static CheckPoint.Format checkPointFormat = new CheckPoint.Format();

	static {
		format.subject = true;
		format.content = true;
		format.importance = true;
		format.score = true;
		format.dueDate = true;
		format.userTaskNotes = true;
		format.participants = taskParticipantFormat;
		format.checkPointFormat = checkPointFormat;

		taskParticipantFormat.userId = true;
		taskParticipantFormat.role = true;

		checkPointFormat.id = true;
		checkPointFormat.userId = true;
		checkPointFormat.title = true;
		checkPointFormat.position = true;
		checkPointFormat.status = true;
		checkPointFormat.dueTime = true;
	}

	public AddTask(GeneralTask task) {
		this.setRelativeUrl("Tasks/Add");
		this.setMethod("POST");
		JsonWriter writer = new JsonWriter();
		TaskSerializer.serializeGeneralTask(writer, task, format);
		this.setRequestBody(writer.close());
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public Guid id;
		public long readableId;
		public Date timestamp;
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		output.id = JsonUtility.optGuid(resultObj, "Id");
		output.readableId = resultObj.optLong("ReadableId");
		output.timestamp = DateTimeUtility.covertStringToDate(resultObj.optString("Timestamp"));
		return output;
	}
}
