package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Saves the profile (name, mail, mobile, portrait, title) of an account made by a WeChat sign-up.
 * The caller's writer is closed here.
 */
public class UpdateWechatSignUpAccount extends HttpInvokeItem
{
	public UpdateWechatSignUpAccountResult getOutput()
	{
		return (UpdateWechatSignUpAccountResult) getResultObject();
	}

	public UpdateWechatSignUpAccount(JsonWriter writer, Guid corporationId, String accountId)
	{
		String url = "Corporations/{0}/WechatAccounts/{1}/Update";
		setMethod("POST");
		setRelativeUrl(UrlUtility.format(url, corporationId, accountId));
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		UpdateWechatSignUpAccountResult r = new UpdateWechatSignUpAccountResult();
		r.code = json.optInt("Code");
		r.description = json.optString("Description");
		return r;
	}

	public class UpdateWechatSignUpAccountResult
	{
		public int code;
		public String description;
	}
}
