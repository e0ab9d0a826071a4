package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.Date;

import org.json.JSONObject;

/**
 * One task with its participants, check points and the user's tags, as of the given moment. The
 * answer is the task object itself, or {"Task":{..}}.
 */
public class GetTaskDetail extends HttpInvokeItem {

	public GetTaskDetail(Guid taskId, Date timestamp) {
		String requestUri = UrlUtility.format("Tasks/{0}?timestamp={1}", taskId, DateTimeUtility.getDateTimeString(timestamp));
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public GeneralTask getOutput() {
		return (GeneralTask) this.getResultObject();
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		JSONObject taskObj = resultObj.optJSONObject("Task");
		return TaskSerializer.deserializeGeneralTask(taskObj == null ? resultObj : taskObj);
	}
}
