package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One department of the whole tree with its parent and its head counts; the corporation root has
 * the empty id, and its allUserCount is the corporation's head count.
 */
public class DirectoryAllOrganizationsStatistics {
	public Guid id = Guid.empty;
	public Guid parentId = Guid.empty;
	public DirectoryOrganizationsStatistics statistics = new DirectoryOrganizationsStatistics();

	public static DirectoryAllOrganizationsStatistics deserialize(JSONObject json) {
		DirectoryAllOrganizationsStatistics item = new DirectoryAllOrganizationsStatistics();
		item.id = JsonUtility.optGuid(json, "Id");
		item.parentId = JsonUtility.optGuid(json, "ParentId");
		JSONObject statistics = json.optJSONObject("Statistics");
		if (statistics != null) {
			item.statistics = DirectoryOrganizationsStatistics.deserialize(statistics);
		}
		return item;
	}

	public static ArrayList<DirectoryAllOrganizationsStatistics> deserialize(JSONArray json) {
		ArrayList<DirectoryAllOrganizationsStatistics> list = new ArrayList<DirectoryAllOrganizationsStatistics>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				list.add(deserialize(item));
			}
		}
		return list;
	}
}
