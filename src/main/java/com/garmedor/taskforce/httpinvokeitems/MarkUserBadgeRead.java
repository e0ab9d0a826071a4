package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

/**
 * Marks the badge the user received in a module's item (a task) as seen. Sent to the directory
 * service, which keeps the badges.
 */
public class MarkUserBadgeRead extends HttpInvokeItem {

	public MarkUserBadgeRead(Guid userId, Guid appId, Guid itemId) {
		this.setRelativeUrl(UrlUtility.format("Users/{0}/AppModules/{1}/Items/{2}/Badges/MarkRead", userId, appId, itemId));
		this.setMethod("POST");
		this.setRequestBody("");
	}

	public HttpInvokeItemStandardOutput getOutput() {
		return (HttpInvokeItemStandardOutput) this.getResultObject();
	}
}
