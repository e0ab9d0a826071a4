/*
 * Turns a reply listing the footprints a user was Ated in into a UserAtedFootprints entity. The
 * entity holds the status, the total count and a list of FootprintAt items. Each item pairs an
 * unread count with a footprint parsed by FootprintsSerializer. A null object yields a
 * default-constructed entity.
 */
package mimeno.footprintgraph.serialization;

import android.common.Guid;
import android.common.json.JsonUtility;

import mimeno.footprintgraph.entity.FootprintAt;
import mimeno.footprintgraph.entity.UserAtedFootprints;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAtedFootpritnsSerializer {
	public static UserAtedFootprints parseUserAtedFootprints(JSONObject jobj) {
		UserAtedFootprints userAtedFootprints = new UserAtedFootprints();		
		if (jobj != null) {
			userAtedFootprints = new UserAtedFootprints();
			userAtedFootprints.code = jobj.optInt("Code");
			userAtedFootprints.description = jobj.optString("Description");
			userAtedFootprints.totalCount = jobj.optInt("TotalCount");			

			JSONArray jTotalUserIds = jobj.optJSONArray("TotalUserIds");
			if(jTotalUserIds != null) {
				List<Guid> totalUserIds = new ArrayList<Guid>();
				for(int i = 0;i < jTotalUserIds.length();i++) {
					String userId = jTotalUserIds.optString(i);
					totalUserIds.add(JsonUtility.optGuid(userId));
				}
			}

			userAtedFootprints.footprintAts = parseFootprintAts(jobj.optJSONArray("FootprintAts"));
		}

		return userAtedFootprints;
	}

	public static List<FootprintAt> parseFootprintAts(JSONArray jTargets) {
		List<FootprintAt> footprintAts = new ArrayList<FootprintAt>();

		// A null array gives an empty list. Entries that are not objects make parseFootprint
		// return null and are skipped, unlike in FootprintsSerializer.parseFootprints.
		if (jTargets != null) {
			for (int i = 0; i < jTargets.length(); i++) {
				JSONObject jTarget = jTargets.optJSONObject(i);

				FootprintAt footprintAt = parseFootprint(jTarget);
				if (footprintAt != null)
					footprintAts.add(footprintAt);
			}
		}

		return footprintAts;
	}

	public static FootprintAt parseFootprint(JSONObject jobj) {
		FootprintAt footprintAt = null;

		if (jobj != null) {
			footprintAt = new FootprintAt();
			footprintAt.unreadCount = jobj.optInt("UnreadCount");
			// A missing nested Footprint object gives a null footprint, while the unread count is
			// still kept.
			footprintAt.footprint = FootprintsSerializer.parseFootprint(jobj.optJSONObject("Footprint"));
		}

		return footprintAt;
	}
}
