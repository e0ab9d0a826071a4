/*
 * Posts a sign-in validation request for a user. The constructor puts the user id in the path and
 * auto-sign-in flag, device name, installation id and platform in a JSON body. deserializeResult
 * reads Code, DeviceDisplayName and Description into a Result.
 */
package mimeno.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CheckSignInValidation extends HttpInvokeItem {

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public CheckSignInValidation(Guid userId, boolean isAutoSignIn, String deviceDisplayName, Guid clientInstallationId, int devicePlatform) {

		String pattern = "Users/{0}/CheckSignInValidation";
		String url = UrlUtility.format(pattern, userId);
		this.setRelativeUrl(url);
		// POST is required because the parameters travel in the body written next, not in the URL.
		this.setMethod("POST");

		// The JSON keys are written in a fixed order, and jsonWriter.close() returns the finished
		// text used as the request body.
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("IsAutoSignIn").value(isAutoSignIn);
		jsonWriter.name("DeviceDisplayName").value(deviceDisplayName);
		jsonWriter.name("ClientInstallationId").value(clientInstallationId);
		jsonWriter.name("DevicePlatform").value(devicePlatform);
		jsonWriter.endObject();
		this.setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject json = new JSONObject(body);

		Result result = new Result();
		// optInt and optString give 0 and "" when Code or Description is missing.
		result.code = json.optInt("Code");
		result.deviceDisplayName = json.optString("DeviceDisplayName");
		result.description = json.optString("Description");

		return result;
	}


	/**
	 * code and description are assigned on this type in deserializeResult but declared in
	 * HttpInvokeItemStandardOutput.
	 */
	public static class Result extends HttpInvokeItemStandardOutput {
		public String deviceDisplayName = "";
	}

}
