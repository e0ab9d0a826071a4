package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.AddUserInOrganization;

import java.util.List;

import org.json.JSONObject;

/**
 * Adds users to a department at the given places. Code -1: a user is already in it; -2: the
 * department no longer exists.
 */
public class AddUserInOrganizationItem extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public AddUserInOrganizationItem(Guid organizationId, List<AddUserInOrganization> users) {
		String relativeUrl = "Organizations/{0}/Users/Add";
		setRelativeUrl(UrlUtility.format(relativeUrl, organizationId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Users");
		AddUserInOrganization.serialize(jsonWriter, users);
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		Result result = new Result();
		JSONObject jsonObject = JsonUtility.parseJsonObject(content);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		return result;
	}
}
