/*
 * Fetches a user's badges within one fixed scope, whose id is parsed from the scopeId constant
 * each time a request is built. It returns a UserScopeBadges with Code, Description and, on
 * success, the badges parsed by UserBadgeParser.deserializeScopeBadges.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.serializations.UserBadgeParser;

import java.util.List;

import org.json.JSONObject;

public class GetUserScopeBadges extends HttpInvokeItem {
	/**
	 * This field is static and shared by every instance; Guid.parse runs on it in each constructor
	 * call.
	 */
	private static String scopeId = "0AE162FF-BDDA-4ED8-ACDD-EB1D41A591D7";
	
    public GetUserScopeBadges(Guid userId) {
        String relativeUrl = "Users/{0}/Scopes/{1}/Badges";
        String realRelativeUrl = UrlUtility.format(relativeUrl, userId, Guid.parse(scopeId));
        setRelativeUrl(realRelativeUrl);
        setMethod("GET");
    }

    public class UserScopeBadges {
        public int code;
        public String description;
        public List<Badge> scopeBadges;
    }

    @Override
    public Object deserializeResult(String responseBody) throws Exception {
        JSONObject jsonObj = new JSONObject(responseBody);
        UserScopeBadges userScopeBadges = new UserScopeBadges();
        userScopeBadges.code = jsonObj.optInt("Code");
        userScopeBadges.description = jsonObj.optString("Description");
        // A non-zero Code returns early and leaves scopeBadges null. Description is still filled
        // because it is read before the check.
        if(userScopeBadges.code != 0) return userScopeBadges;
        userScopeBadges.scopeBadges = UserBadgeParser.deserializeScopeBadges(jsonObj.optJSONArray("ScopeBadges"));
        return userScopeBadges;
    }

    public UserScopeBadges getOutput() {
        return (UserScopeBadges)getResultObject();
    }
}
