package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the attachments posted to a task's log, newest first, as of queryDate. A writer
 * holding a filter such as {"MimeTypes":[..]} narrows them and makes the request a POST.
 */
public class FetchAttachments extends HttpInvokeItem {

	public FetchAttachments(Guid taskId, int start, int count, String queryDate, JsonWriter writer) {
		this.setRelativeUrl(UrlUtility.format("Tasks/{0}/Logs/FetchAttachments?start={1}&count={2}&timestamp={3}", taskId,
				String.valueOf(start), String.valueOf(count), queryDate));
		this.setMethod("GET");
		if (writer != null) {
			String filter = writer.close();
			if (!TextUtils.isEmpty(filter)) {
				this.setMethod("POST");
				this.setRequestBody(filter);
			}
		}
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result {
		public int code;
		public String description = "";
		public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	}

	/**
	 * Reads {"Code","Description","TaskLogAttachments":[{attachment}..]}.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optInt("Code");
		output.description = resultObj.optString("Description");
		JSONArray attachments = resultObj.optJSONArray("TaskLogAttachments");
		if (attachments != null) {
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject attachment = attachments.optJSONObject(i);
				if (attachment != null) {
					output.attachments.add(Attachment.deserializeAttachment(attachment));
				}
			}
		}
		return output;
	}
}
