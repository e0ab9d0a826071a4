package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.NewDepartment;

import org.json.JSONObject;

/**
 * Creates a department under its parent.
 */
public class AddDepartmentContentItem extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public AddDepartmentContentItem(NewDepartment newDepartment) {
		String relativeUrl = "Corporations/{0}/Organizations/Add";
		setRelativeUrl(UrlUtility.format(relativeUrl, newDepartment.corporationId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		NewDepartment.serialize(jsonWriter, newDepartment);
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
