/*
 * Fetches an organization's users with includedSubOrganizationLevel=99 in the query and parses the
 * JSON array reply with DirectoryUser.deserialize. getOutput casts the stored result to an
 * ArrayList of DirectoryUser.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetSelectOrganizationUsers extends HttpInvokeItem {

	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}

	public GetSelectOrganizationUsers(Guid organizationId) {
		String pattern = "Organizations/{0}/Users/?includedSubOrganizationLevel=99";
		String url = UrlUtility.format(pattern, organizationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// Parsing is the same as in GetOrganizationUsers; only the URL differs, so both give the
		// same list type through getOutput.
		JSONArray json = new JSONArray(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
