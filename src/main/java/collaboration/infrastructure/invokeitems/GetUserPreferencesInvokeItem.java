/*
 * Fetches a user's preferences and returns only the Preferences member of the reply object as a
 * raw JSONObject, which getOutput casts back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class GetUserPreferencesInvokeItem extends HttpInvokeItem {

	public GetUserPreferencesInvokeItem(Guid userId) {
		
		String pattern = "Users/{0}/Preferences";
		String url = UrlUtility.format(pattern, userId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// optJSONObject yields null when Preferences is missing or not an object, so getOutput can
		// return null.
		return new JSONObject(responseBody).optJSONObject("Preferences");
	}

	public JSONObject getOutput() {
		return (JSONObject) getResultObject();
	}
}
