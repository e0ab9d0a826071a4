/*
 * Fetches whether joining one corporation needs approval and reads the reply into a Result holding
 * Code and the NeedApprovalForJoinCorporation flag, which getOutput casts back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class GetNeedApprovalForJoinCorporation extends HttpInvokeItem {

	public GetNeedApprovalForJoinCorporation(Guid corpId) {
		String pattern = "Settings/Client/{0}/NeedApprovalForJoinCorporation";
		String url = UrlUtility.format(pattern, corpId);
		setRelativeUrl(url);
		setMethod("GET");
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		Result result = new Result();
		JSONObject json = JsonUtility.parseJsonObject(responseBody);
		result.code = json.optInt("Code");
		// optBoolean yields false when the key is missing or not a boolean, so an error reply
		// reads as no approval needed unless code is checked first.
		result.NeedApprovalForJoinCorporation = json.optBoolean("NeedApprovalForJoinCorporation");
		return result;
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public boolean NeedApprovalForJoinCorporation;
		public int code;
	}
}
