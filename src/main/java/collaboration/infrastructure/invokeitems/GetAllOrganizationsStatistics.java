package collaboration.infrastructure.invokeitems;

import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryAllOrganizationsStatistics;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists every department of the signed-in user's corporation (the one its access token belongs
 * to) with its parent and head counts, the root (empty id) included.
 */
public class GetAllOrganizationsStatistics extends HttpInvokeItem {

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryAllOrganizationsStatistics> getOutput() {
		return (ArrayList<DirectoryAllOrganizationsStatistics>) getResultObject();
	}

	public GetAllOrganizationsStatistics() {
		setRelativeUrl("Corporation/Organizations/Statistics");
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return DirectoryAllOrganizationsStatistics.deserialize(json);
	}
}
