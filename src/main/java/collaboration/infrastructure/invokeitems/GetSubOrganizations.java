/*
 * Fetches the organizations listed under one organization and converts the JSON array reply into
 * DirectoryOrganization objects through DirectoryOrganization.deserialize. getOutput casts the
 * stored result to an ArrayList of them.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryOrganization;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetSubOrganizations extends HttpInvokeItem {

	public ArrayList<DirectoryOrganization> getOutput() {
		return (ArrayList<DirectoryOrganization>) getResultObject();
	}

	public GetSubOrganizations(Guid organizationId) {
		String pattern = "Organizations/{0}/Organizations";
		String url = UrlUtility.format(pattern, organizationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// The array overload of deserialize is used here, unlike GetOrganization, which passes a
		// single JSONObject.
		JSONArray json = new JSONArray(responseBody);
		return DirectoryOrganization.deserialize(json);
	}
}
