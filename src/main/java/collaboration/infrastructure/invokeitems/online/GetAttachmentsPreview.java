package collaboration.infrastructure.invokeitems.online;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.entity.online.AttachmentsPreview;

import org.json.JSONObject;

/**
 * Asks how far the preview images of a wish log's attachments are converted; with an attachment
 * id only that attachment is asked for.
 */
public class GetAttachmentsPreview extends HttpInvokeItem {

	public AttachmentsPreview getOutput() {
		return (AttachmentsPreview) getResultObject();
	}

	public GetAttachmentsPreview(Guid wishId, Guid wishLogId, Guid attachmentId) {
		String url = UrlUtility.format("Wishes/{0}/Logs/{1}/AttachmentsPreview", wishId, wishLogId);
		if (!Guid.isNullOrEmpty(attachmentId)) {
			url = url + UrlUtility.format("?attachmentId={0}", attachmentId);
		}
		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		return AttachmentsPreview.deserialize(new JSONObject(responseBody));
	}
}
