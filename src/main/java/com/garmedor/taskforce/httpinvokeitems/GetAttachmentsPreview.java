package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.AttachmentsPreview;

import org.json.JSONObject;

/**
 * Asks how far the preview images of a task log's attachments are converted.
 */
public class GetAttachmentsPreview extends HttpInvokeItem {

	public GetAttachmentsPreview(Guid taskId, Guid taskLogId) {
		this.setRelativeUrl(UrlUtility.format("Tasks/{0}/Logs/{1}/AttachmentsPreview", taskId, taskLogId));
		this.setMethod("GET");
	}

	public AttachmentsPreview getOutput() {
		return (AttachmentsPreview) this.getResultObject();
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		return AttachmentsPreview.deserialize(new JSONObject(resultString));
	}
}
