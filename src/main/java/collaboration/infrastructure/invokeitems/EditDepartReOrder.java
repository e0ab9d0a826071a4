package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.SortOrganization;
import collaboration.infrastructure.directory.models.SortUser;

import java.util.List;

import org.json.JSONObject;

/**
 * Saves the new order of a department's sub-departments and users.
 */
public class EditDepartReOrder extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public EditDepartReOrder(Guid organizationId, List<SortOrganization> organizations, List<SortUser> users) {
		String relativeUrl = "Organizations/{0}/ReOrder";
		setRelativeUrl(UrlUtility.format(relativeUrl, Guid.isNullOrEmpty(organizationId) ? Guid.empty : organizationId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Organizations");
		SortOrganization.serialize(jsonWriter, organizations);
		jsonWriter.name("Users");
		SortUser.serialize(jsonWriter, users);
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
