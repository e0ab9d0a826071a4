/*
 * Fetches a user's badge count. The reply object's Code is read first, and BadgeCounts is read
 * only when Code is 0.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class GetUserBadgeCounts extends HttpInvokeItem{

	public GetUserBadgeCounts(Guid userId){
		String relativeUrl = "Users/{0}/BadgeCounts";
		String realRelativeUrl = UrlUtility.format(relativeUrl, userId);
		setRelativeUrl(realRelativeUrl);
		setMethod("GET");
	}
	
	/**
	 * badgeCounts stays 0 on an error reply, so a zero count alone does not tell success from
	 * failure; check code.
	 */
	public class UserBadgeCounts{
		public int code;
		public int badgeCounts;
	}

	@Override
	public Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		UserBadgeCounts counts = new UserBadgeCounts(); 
		counts.code = json.optInt("Code");
		if(counts.code == 0) counts.badgeCounts = json.optInt("BadgeCounts");
		return counts;
	}
	
	/**
	 * Returns the UserBadgeCounts built by deserializeResult.
	 */
	public UserBadgeCounts getOutput(){
		return (UserBadgeCounts)getResultObject();
	}
}
