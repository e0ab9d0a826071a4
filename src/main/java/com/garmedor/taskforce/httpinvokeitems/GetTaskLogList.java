package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogType;

import java.util.ArrayList;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a task's log, newest entry first: count entries from the start-th, as of the task's
 * timestamp.
 */
public class GetTaskLogList extends HttpInvokeItem {

	public GetTaskLogList(Guid taskId, int start, int count, Date timestamp) {
		String requestUri = UrlUtility.format("Tasks/{0}/Logs?start={1}&count={2}&timestamp={3}", taskId,
				String.valueOf(start), String.valueOf(count), DateTimeUtility.getDateTimeString(timestamp));
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public ArrayList<TaskLog> getOutput() {
		return (ArrayList<TaskLog>) this.getResultObject();
	}

	/**
	 * Reads {"Code","TaskLogs":[{"Id","TaskId","CreatorUserId","Type","Text","AttachmentsJson",
	 * "MetadataJson","CreatedDate"}]}; an answer with no entries gives an empty list. CreatedDate
	 * stays UTC.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		ArrayList<TaskLog> taskLogs = new ArrayList<TaskLog>();
		JSONArray logs = resultObj.optJSONArray("TaskLogs");
		if (logs != null) {
			for (int i = 0; i < logs.length(); i++) {
				JSONObject logObj = logs.optJSONObject(i);
				if (logObj != null) {
					taskLogs.add(deserializeTaskLog(logObj));
				}
			}
		}
		return taskLogs;
	}

	public static TaskLog deserializeTaskLog(JSONObject logObj) {
		TaskLog taskLog = new TaskLog();
		taskLog.id = JsonUtility.optGuid(logObj, "Id");
		taskLog.taskId = JsonUtility.optGuid(logObj, "TaskId");
		taskLog.creatorUserId = JsonUtility.optGuid(logObj, "CreatorUserId");
		taskLog.type = TaskLogType.fromValue(logObj.optInt("Type", TaskLogType.UNKNOW.value()));
		taskLog.text = logObj.optString("Text");
		taskLog.attachmentsJson = logObj.optString("AttachmentsJson");
		taskLog.MetadataJson = logObj.optString("MetadataJson");
		taskLog.createdDate = DateTimeUtility.covertStringToDate(logObj.optString("CreatedDate"));
		return taskLog;
	}
}
