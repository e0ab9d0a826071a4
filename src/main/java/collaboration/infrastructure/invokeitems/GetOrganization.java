/*
 * Fetches a single organization by id with a GET request and passes the parsed JSON object to
 * DirectoryOrganization.deserialize. getOutput casts the stored result back to
 * DirectoryOrganization.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryOrganization;

import org.json.JSONObject;

public class GetOrganization extends HttpInvokeItem {

	public DirectoryOrganization getOutput() {
		return (DirectoryOrganization) getResultObject();
	}

	public GetOrganization(Guid organizationId) {
		String pattern = "Organizations/{0}";
		String url = UrlUtility.format(pattern, organizationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// A reply that is not a JSON object makes this constructor throw JSONException, which
		// propagates out of deserializeResult.
		JSONObject json = new JSONObject(responseBody);
		return DirectoryOrganization.deserialize(json);
	}
}
