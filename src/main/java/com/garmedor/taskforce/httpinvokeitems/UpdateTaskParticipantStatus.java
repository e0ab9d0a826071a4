/*
 * Posts a status change for one participant of a task, named by task id, role value and user id in
 * the URL, with an empty body, and returns the task timestamp string from the reply.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskParticipantStatus;

import org.json.JSONObject;

public class UpdateTaskParticipantStatus extends HttpInvokeItem{
	
	public UpdateTaskParticipantStatus(Guid taskId, TaskParticipantRole role, Guid userId, TaskParticipantStatus taskParticipantStatus){
		String requestUriFormat = "Tasks/{0}/Participants/{1}/{2}/UpdateStatus/{3}";
		// Role and status go into {1} and {3} as their numeric value(), not their names; a null
		// role or status throws NullPointerException.
		String requestUri = UrlUtility.format(requestUriFormat, taskId,String.valueOf(role.value()),userId, String.valueOf(taskParticipantStatus.value()));				
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		this.setRequestBody("");		
	}
	
	public String getOutput() {
		return (String)this.getResultObject();
	}	
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject timestampJson = new JSONObject(resultString);
		// optString yields "" when "TaskTimestamp" is missing.
		return timestampJson.optString("TaskTimestamp");
	}
}
