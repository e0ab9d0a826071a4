package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.List;

import org.json.JSONObject;

/**
 * Adds users to a group, such as the corporation's administrators.
 */
public class AddGroupMembers extends HttpInvokeItem {

	public class AddGroupMembersResult {
		public int code;
		public String description;
	}

	public AddGroupMembersResult getOutput() {
		return (AddGroupMembersResult) getResultObject();
	}

	public AddGroupMembers(Guid groupId, List<Guid> userIds) {
		String relativeUrl = "Groups/{0}/Members/Add";
		setRelativeUrl(UrlUtility.format(relativeUrl, groupId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("UserIds");
		jsonWriter.beginArray();
		for (Guid userId : userIds) {
			jsonWriter.value(userId);
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		AddGroupMembersResult result = new AddGroupMembersResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(content);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		return result;
	}
}
