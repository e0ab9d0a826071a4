package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Sends the activation mail of a sign-up account again. The account id goes in the path and the
 * POST body is an empty writer's output.
 */
public class SendVerifyEmail extends HttpInvokeItem
{
	public SendVerifyEmailResult getOutput()
	{
		return (SendVerifyEmailResult) getResultObject();
	}

	public SendVerifyEmail(String signUpAccountId)
	{
		String url = "/SignUpApi/SignUpAccounts/{0}/SendVerificationEmail";
		setMethod("POST");
		setRelativeUrl(UrlUtility.format(url, signUpAccountId));
		JsonWriter writer = new JsonWriter();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		SendVerifyEmailResult r = new SendVerifyEmailResult();
		r.code = json.optInt("Code");
		r.Description = json.optString("Description");
		// The web mail page of the address's domain, where the user can open the mail.
		r.WebMailPortalUrl = json.optString("WebMailPortalUrl");
		return r;
	}

	public class SendVerifyEmailResult
	{
		public int code;
		public String Description;
		public String WebMailPortalUrl;
	}
}
