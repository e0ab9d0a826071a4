package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the administrators group of the signed-in user's corporation (the one its access token
 * belongs to) with its members. Code -1: the corporation has no such group.
 */
public class GetGroupMembers extends HttpInvokeItem {

	public class GetGroupMembersResult {
		public int code;
		public String description;
		public Guid groupId;
		public List<DirectoryUser> members;
	}

	public GetGroupMembersResult getOutput() {
		return (GetGroupMembersResult) getResultObject();
	}

	public GetGroupMembers() {
		setRelativeUrl("Corporation/AdministratorsGroup/Members");
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		GetGroupMembersResult result = new GetGroupMembersResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(content);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		if (result.code == 0) {
			result.groupId = JsonUtility.optGuid(jsonObject, "GroupId");
			JSONArray members = jsonObject.optJSONArray("Members");
			result.members = DirectoryUser.deserialize(members == null ? new JSONArray() : members);
		}
		return result;
	}
}
