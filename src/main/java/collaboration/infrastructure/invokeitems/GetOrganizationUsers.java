/*
 * Fetches the users of one organization with a GET request. The reply must be a JSON array, which
 * DirectoryUser.deserialize turns into the ArrayList that getOutput casts back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetOrganizationUsers extends HttpInvokeItem {

	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}

	public GetOrganizationUsers(Guid organizationId) {
		String pattern = "Organizations/{0}/Users";
		String url = UrlUtility.format(pattern, organizationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// A reply that is an object rather than an array throws JSONException here.
		JSONArray json = new JSONArray(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
