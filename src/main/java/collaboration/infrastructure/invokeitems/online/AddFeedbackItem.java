package collaboration.infrastructure.invokeitems.online;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.entity.Feedback;

import org.json.JSONObject;

/**
 * Sends a user's feedback, with its device details and uploaded attachments, to the global
 * service.
 */
public class AddFeedbackItem extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public AddFeedbackItem(Feedback feedback) {
		setRelativeUrl("Feedbacks/Add");
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Text").value(feedback.getText());
		jsonWriter.name("Mobile").value(feedback.getMobile());
		jsonWriter.name("Network").value(feedback.getNetwork());
		jsonWriter.name("Platform").value(feedback.getPlatform());
		jsonWriter.name("DeviceNativeId").value(feedback.getDeviceNativeId());
		jsonWriter.name("HardwareInfo").value(feedback.getHardwareInfo());
		jsonWriter.name("OsInfo").value(feedback.getOSInfo());
		jsonWriter.name("ClientVersion").value(feedback.getClientVersion());
		jsonWriter.name("ClientChannelName").value(feedback.getClientChannelName());
		jsonWriter.name("CorporationName").value(feedback.getCorporationName());
		jsonWriter.name("ExtraJson").value(feedback.getExtraJson());
		jsonWriter.name("AttachmentsJson").value(feedback.getAttachmentsJson());
		jsonWriter.name("AccountName").value(feedback.getAccountName());
		jsonWriter.name("UserName").value(feedback.getUserName());
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		Result result = new Result();
		JSONObject jsonObject = JsonUtility.parseJsonObject(content);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		return result;
	}
}
