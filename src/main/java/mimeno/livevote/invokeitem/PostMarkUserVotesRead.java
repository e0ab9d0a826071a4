/*
 * Builds a POST marking one user's participated votes as read; only the user id fills the URL, and
 * no body is set here.
 */
package mimeno.livevote.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class PostMarkUserVotesRead extends HttpInvokeItem {
	
	public PostMarkUserVotesRead(Guid userId){
		String pattern = "Users/{0}/ParticipatedVotes/MarkRead";

		String url = UrlUtility.format(pattern, userId);

		this.setRelativeUrl(url);
		this.setMethod("POST");
	}

}
