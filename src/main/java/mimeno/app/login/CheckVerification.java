/*
 * Builds a POST that checks a phone verification code for a sign-up account, carrying both values
 * in the query string, and reads Code, Description and SignUpAccountId from the reply.
 */
package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CheckVerification extends HttpInvokeItem
{
	public CheckVerificationResult getOutput()
	{
		return (CheckVerificationResult) getResultObject();
	}

	public CheckVerification(String signUpAccountId, String verificationCode)
	{
		String url = "/SignUpApi/PhoneNumber/VerificationCode/Verify?signUpAccountId={0}&verificationCode={1}";
		setMethod("POST");
		// Id "s" and code "123" give
		// "/SignUpApi/PhoneNumber/VerificationCode/Verify?signUpAccountId=s&verificationCode=123".
		setRelativeUrl(UrlUtility.format(url, signUpAccountId, verificationCode));
		JsonWriter writer = new JsonWriter();
		// The body comes from a writer with nothing written, since all inputs travel in the URL.
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		CheckVerificationResult r = new CheckVerificationResult();
		r.code = json.optInt("Code");
		r.description = json.optString("Description");
		// A reply without SignUpAccountId yields "" here, never null.
		r.SignUpAccountId = json.optString("SignUpAccountId");
		return r;
	}

	public class CheckVerificationResult
	{
		public int code;
		public String description;
		public String SignUpAccountId;
	}
}
