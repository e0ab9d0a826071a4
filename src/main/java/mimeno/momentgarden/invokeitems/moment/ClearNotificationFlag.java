/*
 * POSTs to Users/{userId}/NotificationFlag/Clear with no request body set and defines no result
 * parsing or getOutput.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class ClearNotificationFlag extends HttpInvokeItem {
	public ClearNotificationFlag(Guid userId) {
		String pattern = "Users/{0}/NotificationFlag/Clear";
		String url = UrlUtility.format(pattern, userId);
		this.setMethod("POST");
		this.setRelativeUrl(url);
	}
}
