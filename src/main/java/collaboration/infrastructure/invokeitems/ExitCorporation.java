package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

/**
 * Takes an account out of a corporation; the answer is the standard code and description.
 */
public class ExitCorporation extends HttpInvokeItem {

	public HttpInvokeItemStandardOutput getOutput() {
		return (HttpInvokeItemStandardOutput) getResultObject();
	}

	public ExitCorporation(Guid corporationId, int accountType, String accountName) {
		String relativeUrl = "Corporations/{0}/Accounts/{1}/Exit?accountName={2}";
		setRelativeUrl(UrlUtility.format(relativeUrl, corporationId, accountType, accountName));
		setMethod("POST");
		setRequestBody("");
	}
}
