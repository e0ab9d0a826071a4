/*
 * Posts new notes for a user's task, with the notes passed in the query string and no body set,
 * and reads only a result code from the reply.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * 更新任务的任务描述
 *
 */
public class UpdateTaskNotes extends HttpInvokeItem{
	public class Result{
		public int code;
	}
	
	/**
	 * Unlike the other update requests here, no request body is set.
	 */
	public UpdateTaskNotes(Guid userId, Guid taskId, String notes) {
		String requestUriFormat = "/Users/{0}/Tasks/{1}/UpdateNotes?notes={2}";
		String requestUri = UrlUtility.format(requestUriFormat, userId, taskId, notes);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
	}
	
	public Result getOutput() {
		return (Result)this.getResultObject();
	}
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject resultJsonObj = new JSONObject(resultString);
		
		Result result = new Result();
		// optInt gives 0 when "Code" is missing.
		result.code = resultJsonObj.optInt("Code");
		return result;
	}
	
}
