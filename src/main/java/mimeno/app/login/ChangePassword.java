package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Changes a signed-in account's password: the old and the new one go in the POST body, the
 * corporation, account type and name in the URL, as for ChangePasswordByVerificationCode.
 */
public class ChangePassword extends HttpInvokeItem
{
	public ChangePasswordResult getOutput()
	{
		return (ChangePasswordResult) getResultObject();
	}

	public ChangePassword(Guid corporationId, int accountType, String accountName, String oldPassword, String newPassword)
	{
		String url = "/Corporations/{0}/Accounts/{1}/ChangePassword?accountName={2}";
		setMethod("POST");
		setRelativeUrl(UrlUtility.format(url, corporationId, accountType, accountName));
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("OldPassword").value(oldPassword);
		writer.name("NewPassword").value(newPassword);
		writer.endObject();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		ChangePasswordResult result = new ChangePasswordResult();
		result.code = json.optInt("Code");
		result.description = json.optString("Description");
		return result;
	}

	public class ChangePasswordResult
	{
		public int code;
		public String description;
	}
}
