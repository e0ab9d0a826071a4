package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

/**
 * Finds the directory user that an account (its name and type) signs in as.
 */
public class GetAccountUser extends HttpInvokeItem {

	public DirectoryUser getOutput() {
		return (DirectoryUser) getResultObject();
	}

	public GetAccountUser(Guid corporationId, String accountName, int accountType) {
		String pattern = "Corporations/{0}/Accounts/{1}/User?accountName={2}";
		String url = UrlUtility.format(pattern, corporationId, accountType, accountName);

		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		return DirectoryUser.deserialize(json);
	}
}
