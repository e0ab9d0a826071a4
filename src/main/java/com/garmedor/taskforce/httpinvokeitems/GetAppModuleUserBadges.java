package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.entity.AppModuleUserBadge;
import collaboration.infrastructure.serializations.UserBadgeParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The badges the given users received in a module's item (a task), asked of the directory service
 * by the user whose id comes first. The user ids go in the body.
 */
public class GetAppModuleUserBadges extends HttpInvokeItem {

	public GetAppModuleUserBadges(Guid userId, Guid appId, Guid itemId, Guid[] userIds) {
		this.setRelativeUrl(UrlUtility.format("AppModules/{0}/Items/{1}/UserBadges?userId={2}", appId, itemId, userId));
		this.setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("UserIds");
		writer.beginArray();
		if (userIds != null) {
			for (Guid id : userIds) {
				writer.value(id);
			}
		}
		writer.endArray();
		writer.endObject();
		this.setRequestBody(writer.close());
	}

	public AppModuleUserBadges getOutput() {
		return (AppModuleUserBadges) this.getResultObject();
	}

	public class AppModuleUserBadges {
		public int code;
		public String description = "";
		public List<AppModuleUserBadge> appModuleUserBadgeList = new ArrayList<AppModuleUserBadge>();

		/**
		 * The users who hold a badge in the item.
		 */
		public List<Guid> getUserIds() {
			List<Guid> userIds = new ArrayList<Guid>();
			for (AppModuleUserBadge userBadge : appModuleUserBadgeList) {
				if (userBadge.badge != null && !userIds.contains(userBadge.userId)) {
					userIds.add(userBadge.userId);
				}
			}
			return userIds;
		}

		/**
		 * The user's badge in the item, or null.
		 */
		public AppModuleUserBadge getAppModuleUserBadge(Guid userId) {
			for (AppModuleUserBadge userBadge : appModuleUserBadgeList) {
				if (userBadge.badge != null && userBadge.userId.equals(userId)) {
					return userBadge;
				}
			}
			return null;
		}
	}

	/**
	 * Reads {"Code","AppModuleUserBadges":[{"UserId","Badge":{..},"HasRead"}]}; a user without a
	 * badge has no "Badge".
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		AppModuleUserBadges output = new AppModuleUserBadges();
		output.code = resultObj.optInt("Code");
		output.description = resultObj.optString("Description");
		JSONArray badges = resultObj.optJSONArray("AppModuleUserBadges");
		if (badges != null) {
			for (int i = 0; i < badges.length(); i++) {
				JSONObject badgeObj = badges.optJSONObject(i);
				if (badgeObj == null) {
					continue;
				}
				AppModuleUserBadge userBadge = new AppModuleUserBadge();
				userBadge.userId = JsonUtility.optGuid(badgeObj, "UserId");
				JSONObject badge = badgeObj.optJSONObject("Badge");
				userBadge.badge = badge == null ? null : UserBadgeParser.deserializeBadge(badge);
				userBadge.hasRead = badgeObj.optBoolean("HasRead");
				output.appModuleUserBadgeList.add(userBadge);
			}
		}
		return output;
	}
}
