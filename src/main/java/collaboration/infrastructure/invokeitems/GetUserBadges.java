/*
 * Fetches a page of a user's badges, with start and count as query values and includingCompares
 * fixed to false. It returns a UserBadges holding Code, Description and, on success, the list
 * parsed from the UserBadges array by UserBadgeParser.deserializeUserBadgeList.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.entity.UserBadge;
import collaboration.infrastructure.serializations.UserBadgeParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserBadges extends HttpInvokeItem {

    public GetUserBadges(Guid userId, int start, int count) {
        String relativeUrl = "Users/{0}/Badges?start={1}&count={2}&includingCompares=false";
        String realRelativeUrl = UrlUtility.format(relativeUrl, userId, start, count);
        setRelativeUrl(realRelativeUrl);
        setMethod("GET");
    }

    public class UserBadges {
        public int code;
        public String description;
        public List<UserBadge> userBadges;
    }

    @Override
    public Object deserializeResult(String responseBody) throws Exception {
        UserBadges usersBadges = new UserBadges();
        JSONObject jsonObj = new JSONObject(responseBody);
        usersBadges.code = jsonObj.optInt("Code");
        usersBadges.description = jsonObj.optString("Description");

        // Only a Code of 0 fills userBadges; otherwise it stays null. optJSONArray gives null when
        // the key is missing, and that null is passed on to the parser unchanged.
        if (usersBadges.code == 0) {
            JSONArray userBadgesJsonArray = jsonObj.optJSONArray("UserBadges");
            usersBadges.userBadges = UserBadgeParser.deserializeUserBadgeList(userBadgesJsonArray);
        }
        return usersBadges;
    }

    public UserBadges getOutput() {
        return (UserBadges)getResultObject();
    }
}
