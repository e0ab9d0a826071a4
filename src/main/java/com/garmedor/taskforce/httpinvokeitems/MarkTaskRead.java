package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

/**
 * Marks every log entry of a task as read by the user.
 */
public class MarkTaskRead extends HttpInvokeItem {

	public MarkTaskRead(Guid userId, Guid taskId) {
		this.setRelativeUrl(UrlUtility.format("Users/{0}/ParticipatedTasks/{1}/MarkRead", userId, taskId));
		this.setMethod("POST");
		this.setRequestBody("");
	}

	public HttpInvokeItemStandardOutput getOutput() {
		return (HttpInvokeItemStandardOutput) this.getResultObject();
	}
}
