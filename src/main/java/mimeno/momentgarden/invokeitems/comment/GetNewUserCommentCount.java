/*
 * Asks for the number of new comments for a user at Users/{userId}/NewUserCommentCount. No method
 * is set, so the request uses whatever method HttpInvokeItem uses by default. The Count field of
 * the response becomes the result's count.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class GetNewUserCommentCount extends HttpInvokeItem {

	public GetNewUserCommentCountsResult getOutput() {
        return (GetNewUserCommentCountsResult) this.getResultObject();
    }
	
	public GetNewUserCommentCount(Guid userId) {
		final String pattern = "Users/{0}/NewUserCommentCount";
		this.setRelativeUrl(UrlUtility.format(pattern, userId));
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		GetNewUserCommentCountsResult result = new GetNewUserCommentCountsResult();
		// A missing Count yields 0, the same value as a real count of zero.
		result.count = json.optInt("Count");
		return result;
	}
	
	public class GetNewUserCommentCountsResult {
		public int count;
	}

}
