package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryCorporation;

import org.json.JSONObject;

/**
 * Fetches one corporation's name, readable id and posters.
 */
public class GetCorporation extends HttpInvokeItem {

	public DirectoryCorporation getOutput() {
		return (DirectoryCorporation) getResultObject();
	}

	public GetCorporation(Guid corporationId) {
		String pattern = "Corporations/{0}";
		String url = UrlUtility.format(pattern, corporationId);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		return DirectoryCorporation.deserialize(json);
	}
}
