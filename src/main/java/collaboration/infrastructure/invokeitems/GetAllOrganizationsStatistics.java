package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryAllOrganizationsStatistics;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists every department of the current corporation with its parent and head counts, the root
 * (empty id) included.
 */
public class GetAllOrganizationsStatistics extends HttpInvokeItem {

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryAllOrganizationsStatistics> getOutput() {
		return (ArrayList<DirectoryAllOrganizationsStatistics>) getResultObject();
	}

	public GetAllOrganizationsStatistics() {
		String pattern = "Corporations/{0}/Organizations/Statistics";
		setRelativeUrl(UrlUtility.format(pattern,
				DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext())));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return DirectoryAllOrganizationsStatistics.deserialize(json);
	}
}
