/*
 * Posts a user's notes for a task through the query string, with the body taken from a JsonWriter
 * that has no content; there is no getOutput or deserializer here.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

/**
 * 更新用户的任务描述
 *
 */
public class UpdateUserTaskNotes extends HttpInvokeItem{
	public UpdateUserTaskNotes(Guid userId, Guid taskId, String notes) {
		String requestUriFormat = "Users/{0}/Tasks/{1}/UpdateNotes?notes={2}";
		String requestUri = UrlUtility.format(requestUriFormat, userId, taskId, notes);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		// Nothing is written before close(), so the body is the writer's output for an empty
		// document.
		JsonWriter jw = new JsonWriter();
		this.setRequestBody(jw.close());
		
	}
}
