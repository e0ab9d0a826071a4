/*
 * Builds a POST that checks a verification code for an account during a password change. The body
 * comes prewritten in the caller's JsonWriter and is closed here; the reply's Code and Description
 * fill the result.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class ChangePasswordVerifyVerificationCode extends HttpInvokeItem
{
	public ChangePasswordVerifyVerificationCodeResult getOutput()
	{
		return (ChangePasswordVerifyVerificationCodeResult) getResultObject();
	}

	/**
	 * writer must be fully written before construction, because the constructor closes it to get
	 * the body.
	 */
	public ChangePasswordVerifyVerificationCode(JsonWriter writer ,Guid corporationId ,int accountType , String accountName)
	{
      String url = "/Corporations/{0}/Accounts/{1}/VerifyVerificationCode?accountName={2}"; 
      this.setMethod("POST");
      // Corporation C, type 1 and name "n" give
      // "/Corporations/C/Accounts/1/VerifyVerificationCode?accountName=n"; slot {1} holds the
      // account type.
      this.setRelativeUrl(UrlUtility.format(url, corporationId , accountType , accountName ));
      this.setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		ChangePasswordVerifyVerificationCodeResult result = new ChangePasswordVerifyVerificationCodeResult();
		result.code = json.optInt("Code");
		// optString turns a missing Description into "".
		result.description = json.optString("Description");
		return result;
	}
	
	public class ChangePasswordVerifyVerificationCodeResult
	{
		public int code;
		public String description;
	}
}
