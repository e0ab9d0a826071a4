package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

/**
 * Deletes a department, moving what it held to newOrganizationId. Code -1: the department no
 * longer exists; -2: the receiving department does not.
 */
public class DeleteDepartmentItem extends HttpInvokeItem {

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public DeleteDepartmentItem(Guid organizationId, Guid newOrganizationId) {
		String relativeUrl = "Organizations/{0}/Delete?newOrganizationId={1}";
		setRelativeUrl(UrlUtility.format(relativeUrl, organizationId,
				Guid.isNullOrEmpty(newOrganizationId) ? Guid.empty : newOrganizationId));
		setMethod("POST");
		setRequestBody("");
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
