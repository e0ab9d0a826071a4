/*
 * Deletes a moment by POSTing an empty body to Moments/{momentId}/Delete. getOutput casts the
 * stored result to HttpInvokeItemStandardOutput.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class DeleteMoment  extends HttpInvokeItem {

	public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) this.getResultObject();
    }
	
	public DeleteMoment(Guid momentId) {
		final String pattern = "Moments/{0}/Delete";
		String url = UrlUtility.format(pattern, momentId);
		this.setMethod("POST");
		this.setRelativeUrl(url);
		this.setRequestBody("");
	}
	
}
