/*
 * Fetches one page of records for one badge of a user, with start and count passed as query
 * values, and builds a UserBadgeRecords from the reply. Code and Description are copied on every
 * reply. The UserBadge object is read only when Code is 0, and its Badge and Records parts go to
 * UserBadgeParser.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.entity.UserBadge;
import collaboration.infrastructure.serializations.UserBadgeParser;

import org.json.JSONObject;

public class GetUserBadgeRecords extends HttpInvokeItem {

	/**
	 * start and count go directly into the query string; for example, start 20 and count 10 give
	 * ...Records?start=20&count=10.
	 */
	public GetUserBadgeRecords(Guid userId, Guid userBadgeId, int start, int count) {
		String relativeUrl = "Users/{0}/Badges/{1}/Records?start={2}&count={3}";
		String realRelativeUrl = UrlUtility.format(relativeUrl, userId, userBadgeId, start, count);
		setRelativeUrl(realRelativeUrl);
		setMethod("GET");
	}

	public class UserBadgeRecords {
		public int code;
		public String description;
		public UserBadge userBadge;
	}
	
	@Override
	public Object deserializeResult(String responseBody)
			throws Exception {
		JSONObject jsonObj = new JSONObject(responseBody);
		UserBadgeRecords recordResult = new UserBadgeRecords();
		recordResult.code = jsonObj.optInt("Code");
		recordResult.description = jsonObj.optString("Description");
		// When code is not 0, userBadge stays null and only code and description are meaningful.
		if(recordResult.code == 0) {
            UserBadge userBadge = new UserBadge();
            JSONObject userBadgeJsonObj = jsonObj.optJSONObject("UserBadge");
            userBadge.badge = UserBadgeParser.deserializeBadge(userBadgeJsonObj.optJSONObject("Badge"));
            userBadge.records = UserBadgeParser.deserializeRecords(userBadgeJsonObj.optJSONArray("Records"));
            recordResult.userBadge = userBadge;
		}
		return recordResult;
	}
	
	public UserBadgeRecords getOutput() {
        return (UserBadgeRecords)getResultObject();
	}
}
