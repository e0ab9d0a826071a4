/*
 * Builds a POST that changes an account's password with a verification code. The caller supplies
 * the JSON body already written into a JsonWriter, which the constructor closes and sends; the
 * reply's Code and Description fill the result.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class ChangePasswordByVerificationCode extends HttpInvokeItem
{
	public ChangePasswordByVerificationCodeResult getOutput()
	{
		return (ChangePasswordByVerificationCodeResult) getResultObject();
	}

	/**
	 * writer is closed here, so its contents must be complete before this constructor runs.
	 */
	public ChangePasswordByVerificationCode(JsonWriter writer ,Guid corporationId ,int accountType , String accountName)
	{
      String url = "/Corporations/{0}/Accounts/{1}/ChangePasswordByVerificationCode?accountName={2}"; 
      this.setMethod("POST");
      // Corporation C, type 1 and name "n" give
      // "/Corporations/C/Accounts/1/ChangePasswordByVerificationCode?accountName=n"; slot {1}
      // holds the account type.
      this.setRelativeUrl(UrlUtility.format(url, corporationId , accountType , accountName ));
      this.setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		ChangePasswordByVerificationCodeResult result = new ChangePasswordByVerificationCodeResult();
		result.code = json.optInt("Code");
		// A missing Description becomes "" rather than null.
		result.description = json.optString("Description");
		return result;
	}
	
	public class ChangePasswordByVerificationCodeResult
	{
		public int code;
		public String description;
	}
}
