/*
 * Builds a POST marking one vote as read for one user; the user id and the vote id fill the URL's
 * two slots in that order.
 */
package mimeno.livevote.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class PostMarkVoteRead extends HttpInvokeItem {
	
	public PostMarkVoteRead(Guid userId, Guid voteId){
		String pattern = "Users/{0}/ParticipatedVotes/{1}/MarkRead";

		String url = UrlUtility.format(pattern, userId, voteId);
		
		this.setRelativeUrl(url);
		this.setMethod("POST");
	}

}
