/*
 * Sends a POST that puts one of a user's participated tasks into a folder, with all three ids in
 * the URL and an empty body, and exposes the base class's standard output without its own
 * deserializer.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class UpdateFolder extends HttpInvokeItem {	
						
	public UpdateFolder(Guid userId, Guid taskId, Guid folderId){	
		String requestUriFormat = "Users/{0}/ParticipatedTasks/{1}/UpdateFolder?folderId={2}";
		String requestUri = UrlUtility.format(requestUriFormat, userId, taskId, folderId);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		this.setRequestBody("");		
	}
	
	public HttpInvokeItem.HttpInvokeItemStandardOutput getOutput() {
		return (HttpInvokeItem.HttpInvokeItemStandardOutput)this.getResultObject();
	}	
	
}
