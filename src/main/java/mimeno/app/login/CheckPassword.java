/*
 * Builds a POST to the sign-up service that checks a password for a sign-up account; the reply's
 * Code and Description fill the result.
 */
package mimeno.app.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CheckPassword extends HttpInvokeItem
{
	public CheckPasswordResult getOutput()
	{
		return (CheckPasswordResult) getResultObject();
	}

	public CheckPassword(String signUpAccountId, String password)
	{
		String url = "/SignUpApi/SignUpAccounts/VerifyPassword";
		setRelativeUrl(url);
		setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		// For id "s" and password "p" the body is {"SignUpAccountId":"s","AccountPassword":"p"}.
		writer.name("SignUpAccountId").value(signUpAccountId);
		writer.name("AccountPassword").value(password);
		writer.endObject();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
        JSONObject checkPasswordJSON=new JSONObject(data);
		CheckPasswordResult r=new CheckPasswordResult();
        // optInt gives 0 when Code is missing, and optString gives "" when Description is missing.
        r.code=checkPasswordJSON.optInt("Code");
        r.Description=checkPasswordJSON.optString("Description");
		return r;
	}

	public class CheckPasswordResult
	{
		public int code;
		public String Description;
	}

}
