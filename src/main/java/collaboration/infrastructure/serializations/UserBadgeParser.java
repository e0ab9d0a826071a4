package collaboration.infrastructure.serializations;

import android.common.DateTimeUtility;
import android.common.json.JsonUtility;

import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.entity.Record;
import collaboration.infrastructure.entity.UserBadge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the badge service's JSON: badges, award records and the badges a user holds. A missing
 * array gives an empty list and a missing badge object gives null.
 */
public class UserBadgeParser {

	public static Badge deserializeBadge(JSONObject json) {
		if (json == null) {
			return null;
		}
		Badge badge = new Badge();
		badge.id = JsonUtility.optGuid(json, "Id");
		badge.name = json.optString("Name");
		badge.description = json.optString("Description");
		badge.imageId = JsonUtility.optGuid(json, "ImageId");
		return badge;
	}

	/**
	 * Record times come in UTC and are kept in local time.
	 */
	public static List<Record> deserializeRecords(JSONArray json) {
		List<Record> records = new ArrayList<Record>();
		if (json == null) {
			return records;
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item == null) {
				continue;
			}
			Record record = new Record();
			record.presenterUserId = JsonUtility.optGuid(item, "PresenterUserId");
			record.title = item.optString("Title");
			record.createdTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(item.optString("CreatedTime")));
			records.add(record);
		}
		return records;
	}

	public static List<UserBadge> deserializeUserBadgeList(JSONArray json) {
		List<UserBadge> userBadges = new ArrayList<UserBadge>();
		if (json == null) {
			return userBadges;
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item == null) {
				continue;
			}
			UserBadge userBadge = new UserBadge();
			userBadge.badge = deserializeBadge(item.optJSONObject("Badge"));
			userBadge.awardTimes = item.optInt("AwardTimes");
			JSONArray presenters = item.optJSONArray("PresenterUserIds");
			if (presenters != null) {
				for (int j = 0; j < presenters.length(); j++) {
					userBadge.presenterUserIds.add(JsonUtility.optGuid(presenters.optString(j)));
				}
			}
			userBadge.records = deserializeRecords(item.optJSONArray("Records"));
			userBadges.add(userBadge);
		}
		return userBadges;
	}

	public static List<Badge> deserializeScopeBadges(JSONArray json) {
		List<Badge> badges = new ArrayList<Badge>();
		if (json == null) {
			return badges;
		}
		for (int i = 0; i < json.length(); i++) {
			Badge badge = deserializeBadge(json.optJSONObject(i));
			if (badge != null) {
				badges.add(badge);
			}
		}
		return badges;
	}
}
