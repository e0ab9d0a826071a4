package mimeno.app.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Starts the verification of a mail account: the address, password and user name go in the POST
 * body with account type 1.
 */
public class StartVerification extends HttpInvokeItem
{
	public StartVerificationResult getOutput()
	{
		return (StartVerificationResult) getResultObject();
	}

	public StartVerification(String accountName, String password, String userName)
	{
		setRelativeUrl("/SignUpApi/SignUpAccounts/StartVerification");
		setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("AccountType").value(1L);
		writer.name("AccountName").value(accountName);
		writer.name("AccountPassword").value(password);
		writer.name("UserName").value(userName);
		writer.endObject();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		StartVerificationResult r = new StartVerificationResult();
		r.code = json.optInt("Code");
		r.description = json.optString("Description");
		r.SignUpAccountId = json.optString("SignUpAccountId");
		r.signUpAccountStatus = SignUpAccountStatus.valueOf(json.optInt("SignUpAccountStatus"));
		r.IsSharedDomain = json.optBoolean("IsSharedDomain");
		r.webMailPortalUrl = json.optString("WebMailPortalUrl");
		return r;
	}

	public class StartVerificationResult
	{
		public int code;
		public String description;
		public String SignUpAccountId;
		public SignUpAccountStatus signUpAccountStatus;
		public boolean IsSharedDomain;
		public String webMailPortalUrl;
	}
}
