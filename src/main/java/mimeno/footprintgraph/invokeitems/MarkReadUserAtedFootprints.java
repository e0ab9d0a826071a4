/*
 * Sends a POST that marks a user's Ated footprints as read, either all of them or one footprint by
 * id, and reads back only Code and Description.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class MarkReadUserAtedFootprints extends HttpInvokeItem {
	public Result getOutput() {
		return (Result)super.getResultObject();
	}
	
	public MarkReadUserAtedFootprints(Guid userId) {
		super.setRelativeUrl(UrlUtility.format("/Users/{0}/Ated/MarkRead", userId));
		super.setMethod("POST");
	}
	
	/**
	 * This form targets a single footprint under the AtedFootprints path instead of the user's
	 * whole Ated set.
	 */
	public MarkReadUserAtedFootprints(Guid userId,Guid footprintId) {
		super.setRelativeUrl(UrlUtility.format("/Users/{0}/AtedFootprints/{1}/MarkRead", userId,footprintId));
		super.setMethod("POST");
	}


	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject jobj = new JSONObject(resultString);
		Result result = new Result();
		// Missing fields default to 0 and an empty string, through optInt and optString.
		result.code = jobj.optInt("Code");
		result.description = jobj.optString("Description");
		return result;
	}

	public class Result {
	     public int code;
         public String description;
	}
}
