package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Completes a sign-up account (verification code, account, name, password and any corporation to
 * create) from a prebuilt JSON body. The writer is closed here, so the caller must finish writing
 * every field first.
 */
public class UpdateSignUpAccount extends HttpInvokeItem
{
	public UpdateSignUpAccountResult getOutput()
	{
		return (UpdateSignUpAccountResult) getResultObject();
	}

	public UpdateSignUpAccount(JsonWriter writer, String signUpAccountId)
	{
		String url = "/SignUpApi/SignUpAccounts/{0}/Update";
		setMethod("POST");
		setRelativeUrl(UrlUtility.format(url, signUpAccountId));
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		UpdateSignUpAccountResult r = new UpdateSignUpAccountResult();
		r.code = json.optInt("Code");
		r.description = json.optString("Description");
		r.SignUpAccountId = json.optString("SignUpAccountId");
		return r;
	}

	public class UpdateSignUpAccountResult
	{
		public int code;
		public String description;
		public String SignUpAccountId;
	}
}
