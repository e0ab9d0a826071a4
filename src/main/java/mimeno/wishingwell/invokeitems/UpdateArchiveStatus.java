/*
 * Sets or clears a user's archive flag on a participated wish. It sends a POST with an empty body,
 * and the flag goes in the query string as "true" or "false".
 */
package mimeno.wishingwell.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class UpdateArchiveStatus extends HttpInvokeItem
{
	public UpdateArchiveStatus(Guid userId, Guid wishId, boolean isArchived)
	{
		final String pattern = "/Users/{0}/ParticipatedWishes/{1}/UpdateArchiveStatus?isArchived={2}";
		
		String url = UrlUtility.format(pattern, userId, wishId, String.valueOf(isArchived));
		this.setRelativeUrl(url);
		this.setMethod("POST");
		this.setRequestBody("");
	}
}
