package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;

import com.garmedor.taskforce.entity.TaskLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the log entries of a task that carry attachments, newest first, as of timestamp:
 * their attachments in entry order, each knowing the entry it came with.
 */
public class GetTaskAttachments extends HttpInvokeItem {

	public GetTaskAttachments(Guid taskId, int start, int count, Date timestamp) {
		this.setRelativeUrl(UrlUtility.format("Tasks/{0}/Logs/Attachments?start={1}&count={2}&timestamp={3}", taskId,
				String.valueOf(start), String.valueOf(count), DateTimeUtility.getDateTimeString(timestamp)));
		this.setMethod("GET");
	}

	public ArrayList<Attachment> getOutput() {
		return (ArrayList<Attachment>) this.getResultObject();
	}

	/**
	 * Reads {"Code","TaskLogs":[..]} in the shape of GetTaskLogList.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		JSONArray logs = resultObj.optJSONArray("TaskLogs");
		if (logs == null) {
			return attachments;
		}
		for (int i = 0; i < logs.length(); i++) {
			JSONObject logObj = logs.optJSONObject(i);
			if (logObj == null) {
				continue;
			}
			TaskLog taskLog = GetTaskLogList.deserializeTaskLog(logObj);
			if (TextUtils.isEmpty(taskLog.attachmentsJson)) {
				continue;
			}
			ArrayList<Attachment> logAttachments = Attachment.deserialize(JsonUtility.parseJsonObject(taskLog.attachmentsJson));
			for (Attachment attachment : logAttachments) {
				attachment.taskLog = taskLog;
				attachments.add(attachment);
			}
		}
		return attachments;
	}
}
