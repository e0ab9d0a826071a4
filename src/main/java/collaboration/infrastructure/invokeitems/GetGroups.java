/*
 * Builds a GET request for one corporation's groups, with groupType=16 fixed in the query, and
 * turns the JSON reply into a GetGroupsResult. deserializeResult reads Code first and parses the
 * Groups array only when Code is 0. Each array element becomes one Groups object, with its fields
 * copied by key name. Callers read the parsed reply through getOutput, which casts the stored
 * object back to GetGroupsResult.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGroups extends HttpInvokeItem {
	public GetGroupsResult getOutput() {
		return (GetGroupsResult) getResultObject();
	}

	public GetGroups(Guid corporationId) {

		String url = "/Corporations/{0}/Groups?groupType=16";
		setRelativeUrl(UrlUtility.format(url, corporationId));

		setMethod("GET");
		JsonWriter jsonWriter = new JsonWriter();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);

		GetGroupsResult result = new GetGroupsResult();
		result.code = json.optInt("Code");
		// A non-zero Code leaves groups null, so callers must check code before reading groups.
		if (result.code == 0) {
			if (json.has("Groups")) {
				JSONArray groupArray = json.getJSONArray("Groups");
				// An empty array also leaves groups null rather than an empty list; for example
				// {"Code":0,"Groups":[]} yields code 0 and groups null.
				if (groupArray != null && groupArray.length() > 0) {
					List<Groups> groupList = new ArrayList<Groups>();
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject groupJson = groupArray.getJSONObject(i);
						Groups item = new Groups();
						item.Id = JsonUtility.optGuid(groupJson, "Id");
						item.CorporationId = JsonUtility.optGuid(groupJson, "CorporationId");
						item.Type = groupJson.optInt("Type");
						item.Alias = groupJson.optString("Alias");
						item.Name = groupJson.optString("Name");
						item.Description = groupJson.optString("Description");
						item.CreatedTime = groupJson.optString("CreatedTime");
						groupList.add(item);
					}
					result.groups = groupList;
				}
			}
		}
		return result;
	}

	public class GetGroupsResult {
		public int code;
		public List<Groups> groups;
	}

	public class Groups {
		public Guid Id;
		public Guid CorporationId;
		public int Type;
		public String Alias;
		public String Name;
		public String Description;
		public String CreatedTime;
	}
}
