/*
 * Sets up a GET request for a user's organization chain. It declares no deserializeResult
 * override, so the reply is handled by whatever HttpInvokeItem does.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class GetUserOrganizationChain extends HttpInvokeItem {

	public GetUserOrganizationChain(Guid userId) {
		String pattern = "Users/{0}/OrganizationChain";
		String url = UrlUtility.format(pattern, userId);

		setRelativeUrl(url);
		setMethod("GET");
	}
}
