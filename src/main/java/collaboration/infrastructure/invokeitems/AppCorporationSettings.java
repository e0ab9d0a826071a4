package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * Asks the global service which client versions a corporation's app allows and where to upgrade.
 */
public class AppCorporationSettings extends HttpInvokeItem {

	public class AppCorporationSettingsResult {
		public int code;
		public String latestVersion;
		public String allowedVersion;
		public String androidNewFeature;
		public String upgradeUrl;
	}

	public AppCorporationSettingsResult getOutput() {
		return (AppCorporationSettingsResult) getResultObject();
	}

	public AppCorporationSettings(Guid appId, Guid appClientId, Guid corporationId) {
		String pattern = "Apps/{0}/Clients/{1}/CorporationSettings?corporationId={2}";
		setRelativeUrl(UrlUtility.format(pattern, appId, appClientId, corporationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		AppCorporationSettingsResult result = new AppCorporationSettingsResult();
		result.code = json.optInt("Code");
		result.latestVersion = json.optString("LatestVersion");
		result.allowedVersion = json.optString("AllowedVersion");
		result.androidNewFeature = json.optString("AndroidNewFeature");
		result.upgradeUrl = json.optString("UpgradeUrl");
		return result;
	}
}
