package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Reads an app's client settings for this installation in a corporation, or (second constructor)
 * updates the check-in radius an administrator allows.
 */
public class ClientSetting extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public boolean shareToExternal;
		public int allowedRadiusInMeters;
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public ClientSetting(Guid appId, Guid clientInstallationId, Guid corporationId) {
		String pattern = "Settings/Client/{0}/Apps/{1}?clientInstallationId={2}";
		setRelativeUrl(UrlUtility.format(pattern, corporationId, appId, clientInstallationId));
		setMethod("GET");
	}

	public ClientSetting(Guid appId, Guid corporationId, int allowedRadiusInMeters) {
		String pattern = "Settings/Client/{0}/Apps/{1}/Update";
		setRelativeUrl(UrlUtility.format(pattern, corporationId, appId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("AllowedRadiusInMeters").value(allowedRadiusInMeters);
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		Result result = new Result();
		result.code = json.optInt("Code");
		result.description = json.optString("Description");
		result.shareToExternal = json.optBoolean("ShareToExternal");
		result.allowedRadiusInMeters = json.optInt("AllowedRadiusInMeters");
		return result;
	}
}
