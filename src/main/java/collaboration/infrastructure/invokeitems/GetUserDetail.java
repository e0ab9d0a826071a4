/*
 * Fetches one user by id with a GET request and passes the parsed JSON object to
 * DirectoryUser.deserialize. getOutput casts the stored result back to DirectoryUser.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

public class GetUserDetail extends HttpInvokeItem {

	public DirectoryUser getOutput() {
		return (DirectoryUser) getResultObject();
	}

	public GetUserDetail(Guid userId) {
		String pattern = "Users/{0}";
		String url = UrlUtility.format(pattern, userId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	public Object deserializeResult(String responseBody) throws Exception {
		// This uses the JSONObject overload of DirectoryUser.deserialize, not the array overload
		// used by the list requests.
		JSONObject json = new JSONObject(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
