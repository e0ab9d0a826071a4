/*
 * Fetches the subordinates of one user with a GET request and converts the JSON array reply into
 * DirectoryUser objects. getOutput casts the stored result to an ArrayList of them.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetUserSubordinates extends HttpInvokeItem {

	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}

	public GetUserSubordinates(Guid userId) {
		String pattern = "Users/{0}/Subordinates";
		String url = UrlUtility.format(pattern, userId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// A reply that is not an array throws JSONException here, and nothing in deserializeResult
		// catches it.
		JSONArray json = new JSONArray(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
