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

/**
 * Requests the corporation's groups filtered by groupType=16 and parses them into GetGroupsResult.
 */
public class GetGroups extends HttpInvokeItem {
	public GetGroupsResult getOutput() {
		return (GetGroupsResult) getResultObject();
	}

	public GetGroups(Guid corporationId) {

		String url = "/Corporations/{0}/Groups?groupType=16";
		setRelativeUrl(UrlUtility.format(url, corporationId));

		setMethod("GET");
		JsonWriter jsw = new JsonWriter();
		setRequestBody(jsw.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// The response must be a JSON object; a malformed body throws and leaves no result.
		JSONObject json = new JSONObject(responseBody);

		GetGroupsResult re = new GetGroupsResult();
		re.code = json.optInt("Code");
		// Groups are read only when Code is 0; a missing Code also counts as 0 through optInt.
		if (re.code == 0) {
			if (json.has("Groups")) {
				JSONArray jsos = json.getJSONArray("Groups");
				// groups stays null both on a non-zero code and on an absent or empty array, so
				// callers must check for null.
				if (jsos != null && jsos.length() > 0) {
					List<Groups> jsoItems = new ArrayList<Groups>();
					for (int i = 0; i < jsos.length(); i++) {
						JSONObject obi = jsos.getJSONObject(i);
						Groups item = new Groups();
						// Missing fields fall back to optInt's 0 and optString's empty string.
						item.Id = JsonUtility.optGuid(obi, "Id");
						item.CorporationId = JsonUtility.optGuid(obi, "CorporationId");
						item.Type = obi.optInt("Type");
						item.Alias = obi.optString("Alias");
						item.Name = obi.optString("Name");
						item.Description = obi.optString("Description");
						item.CreatedTime = obi.optString("CreatedTime");
						jsoItems.add(item);
					}
					re.groups = jsoItems;
				}
			}
		}
		return re;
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
