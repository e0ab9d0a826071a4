/*
 * Fetches statistics for the organizations under one organization with a GET request. The JSON
 * array reply goes to DirectoryOrganizationsStatistics.deserialize, and getOutput casts the stored
 * result to an ArrayList of those entries.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetSubOrganizationsStatistics extends HttpInvokeItem {

	public ArrayList<DirectoryOrganizationsStatistics> getOutput() {
		return (ArrayList<DirectoryOrganizationsStatistics>) getResultObject();
	}

	public GetSubOrganizationsStatistics(Guid organizationId) {
		// This is the GetSubOrganizations path with a trailing Statistics segment, so the two
		// requests differ in the result type parsed.
		String pattern = "Organizations/{0}/Organizations/Statistics";
		String url = UrlUtility.format(pattern, organizationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return DirectoryOrganizationsStatistics.deserialize(json);
	}
}
