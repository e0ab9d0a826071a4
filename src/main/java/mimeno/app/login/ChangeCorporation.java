/*
 * Builds a POST, with no body set, asking the sign-up service to change the corporation of one
 * sign-up account; the reply's Code and Description fill the result.
 */
package mimeno.app.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class ChangeCorporation extends HttpInvokeItem
{
	public ChangeCorporationResult getOutput()
	{
		return (ChangeCorporationResult) getResultObject();
	}

	public ChangeCorporation(String signUpAccountId)
	{
		String url = "/SignUpApi/SignUpAccounts/{0}/ChangeCorporation";
		// Id "abc" gives "/SignUpApi/SignUpAccounts/abc/ChangeCorporation".
		setRelativeUrl(UrlUtility.format(url, signUpAccountId));
		setMethod("POST");
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{

		JSONObject changeCorporationJSON = new JSONObject(data);
		ChangeCorporationResult r = new ChangeCorporationResult();
		r.code = changeCorporationJSON.optInt("Code");
		// optString yields "" when the key is missing, so Description is never null.
		r.Description = changeCorporationJSON.optString("Description");
		return r;
	}

	public class ChangeCorporationResult
	{
		public int code;
		public String Description;
	}

}
