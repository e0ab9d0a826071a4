package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Head counts of one department: its own users, the users of it and all departments below it,
 * and its direct sub-departments.
 */
public class DirectoryOrganizationsStatistics {
	public Guid id = Guid.empty;
	public int userCount;
	public int allUserCount;
	public int subOrganizationCount;

	public static DirectoryOrganizationsStatistics deserialize(JSONObject json) {
		DirectoryOrganizationsStatistics statistics = new DirectoryOrganizationsStatistics();
		statistics.id = JsonUtility.optGuid(json, "Id");
		statistics.userCount = json.optInt("UserCount");
		statistics.allUserCount = json.optInt("AllUserCount");
		statistics.subOrganizationCount = json.optInt("SubOrganizationCount");
		return statistics;
	}

	public static ArrayList<DirectoryOrganizationsStatistics> deserialize(JSONArray json) {
		ArrayList<DirectoryOrganizationsStatistics> list = new ArrayList<DirectoryOrganizationsStatistics>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				list.add(deserialize(item));
			}
		}
		return list;
	}
}
