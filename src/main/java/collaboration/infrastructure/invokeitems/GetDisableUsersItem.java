package collaboration.infrastructure.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import collaboration.infrastructure.entity.DisableUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists every user of a corporation, enabled or disabled, for user management.
 */
public class GetDisableUsersItem extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public List<DisableUser> disableUsers = new ArrayList<DisableUser>();
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public GetDisableUsersItem(Guid corporationId) {
		String pattern = "Corporations/{0}/ManagedUsers";
		setRelativeUrl(UrlUtility.format(pattern, corporationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		Result result = new Result();
		JSONObject jsonObject = JsonUtility.parseJsonObject(content);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		JSONArray users = jsonObject.optJSONArray("Users");
		if (result.code == 0 && users != null) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject item = users.optJSONObject(i);
				if (item == null) {
					continue;
				}
				DisableUser user = new DisableUser();
				user.setId(JsonUtility.optGuid(item, "Id"));
				user.setName(item.optString("Name"));
				user.setDisabled(item.optBoolean("Disabled"));
				String createdTime = item.optString("CreatedTime");
				if (createdTime.length() > 0) {
					user.setCreatedTime(DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(createdTime)));
				}
				result.disableUsers.add(user);
			}
		}
		return result;
	}
}
