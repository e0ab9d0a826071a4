/*
 * Sends a GET to Accounts/Detect with the account name in the query string and reads Code,
 * AccountDetectionResult and JS from the JSON reply into a Result.
 */
package mimeno.common.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class DetectAccount extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public DetectAccount(String accountName) {
		String pattern = "Accounts/Detect?accountName={0}";
		String url = UrlUtility.format(pattern, accountName);
		this.setRelativeUrl(url);
		this.setMethod("GET");

	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		Result result = new Result();
		result.code = json.optInt("Code");
		result.AccountDetectionResult = json.optString("AccountDetectionResult");
		result.JS = json.optString("JS");
		return result;
	}

	public static class Result extends HttpInvokeItemStandardOutput {
		/**
		 * This long field hides any code inherited from HttpInvokeItemStandardOutput.
		 * deserializeResult overwrites it with optInt, so a missing Code gives 0; -1000 remains
		 * only on an unfilled Result.
		 */
		public long code = -1000;
		public String AccountDetectionResult;
		public String JS;

	}

}
