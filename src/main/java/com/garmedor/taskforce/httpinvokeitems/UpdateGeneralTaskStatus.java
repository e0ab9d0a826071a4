/*
 * Posts a new general status for a task, with the status's numeric value in the URL and an
 * optional score in a JSON body, and returns the task timestamp string from the reply.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTaskStatus;

import org.json.JSONObject;

public class UpdateGeneralTaskStatus extends HttpInvokeItem{
	
	public UpdateGeneralTaskStatus(Guid taskId, GeneralTaskStatus taskStatus, int score, String scoreComment){
		String requestUriFormat = "Tasks/{0}/UpdateStatus/{1}";
		String requestUri = UrlUtility.format(requestUriFormat, taskId, String.valueOf(taskStatus.value()));				
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		// A score of -1 means no score: the body is an empty object and scoreComment is ignored.
		// Otherwise score 5 with comment "ok" gives {"Score":5,"ScoreComment":"ok"}, and
		// JSONObject.quote escapes the comment.
		if(score == -1) {
			this.setRequestBody("{}");
		} else {
			this.setRequestBody("{" + "\"Score\":" + score + ",\"ScoreComment\":" + JSONObject.quote(scoreComment) + "}");
		}
	}
	
	public String getOutput() {
		return (String)this.getResultObject();
	}	
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject timestampJson = new JSONObject(resultString);
		// optString yields an empty string when "TaskTimestamp" is missing, so getOutput returns
		// "" in that case.
		return timestampJson.optString("TaskTimestamp");
	}
}
