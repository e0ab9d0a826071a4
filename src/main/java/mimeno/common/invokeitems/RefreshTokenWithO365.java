/*
 * Posts a refresh request for a corporation with the access token in the URL path and reads a new
 * user id and access token. The reply carries either a Files token set or an Office Graph token
 * set; deserializeResult picks one by key presence and records which one in isGraphOrFiles.
 */
package mimeno.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class RefreshTokenWithO365 extends HttpInvokeItem {

	public RefreshTokenWithO365(Guid corporationId, String accessToken) {
		String pattern = "Corporations/{0}/Accounts/RefreshToken/{1}?v=3.7";
		// The corporation id fills {0} and the access token fills {1}; the query part of the
		// pattern is fixed.
		String url = UrlUtility.format(pattern, corporationId, accessToken);
		this.setRelativeUrl(url);
		this.setMethod("POST");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		Result result = new Result();
		result.userId = JsonUtility.optGuid(json,"UserId");
		result.accessToken = json.optString("AccessToken");
		// Only the presence of the key is tested, so an empty O365FilesAccessToken still selects
		// the Files branch. The other set's three fields stay null.
		if (json.has("O365FilesAccessToken")) {
			result.O365FilesAccessToken = json.optString("O365FilesAccessToken");
			result.O365FilesResourceId = json.optString("O365FilesResourceId");
			result.O365FilesServiceUrl = json.optString("O365FilesServiceUrl");
			// false means the Files fields are filled; true, set below, means the Office Graph
			// fields are filled.
			result.isGraphOrFiles = false;
		}else {
			result.O365OfficeGraphAccessToken = json.optString("O365OfficeGraphAccessToken");
			result.O365OfficeGraphResourceId = json.optString("O365OfficeGraphResourceId");
			result.O365OfficeGraphServiceUrl = json.optString("O365OfficeGraphServiceUrl");
			result.isGraphOrFiles = true;
		}
		return result;
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result {
		public Guid userId;
		public String accessToken;
		public String O365OfficeGraphResourceId;
		public String O365OfficeGraphServiceUrl;
		public String O365OfficeGraphAccessToken;
		public String O365FilesResourceId;
		public String O365FilesServiceUrl;
		public String O365FilesAccessToken;
		public boolean isGraphOrFiles;
	}
}
