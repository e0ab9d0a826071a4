package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Asks the server to text a verification code to a phone for a sign-up account. Both values go in
 * the query string, and the POST body is an empty writer's output.
 */
public class SendVerification extends HttpInvokeItem
{
	public SendVerificationResult getOutput()
	{
		return (SendVerificationResult) getResultObject();
	}

	public SendVerification(String phoneNumber, String signUpAccountId)
	{
		String url = "/SignUpApi/PhoneNumber/VerificationCode/Send?phoneNumber={0}&signUpAccountId={1}";
		setMethod("POST");
		setRelativeUrl(UrlUtility.format(url, phoneNumber, signUpAccountId));
		JsonWriter writer = new JsonWriter();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		SendVerificationResult r = new SendVerificationResult();
		r.code = json.optInt("Code");
		r.description = json.optString("Description");
		r.SignUpAccountId = json.optString("SignUpAccountId");
		return r;
	}

	public class SendVerificationResult
	{
		public int code;
		public String description;
		public String SignUpAccountId;
	}
}
