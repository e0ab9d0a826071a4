/*
 * Loads one moment from Moments/{momentId}. deserializeResult reads Code, Description and the
 * moment itself, all from the same top-level response object, into a GetMomentResult that
 * getOutput returns.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.momentgarden.module.Moment;

import org.json.JSONObject;

public class GetMoment extends HttpInvokeItem {

	public GetMomentResult getOutput() {
        return (GetMomentResult) this.getResultObject();
    }
	
	public GetMoment(Guid momentId) {
		// start=0 and count=9999 are fixed, so callers cannot page this request.
		final String pattern = "Moments/{0}?start=0&count=9999";
		String url = UrlUtility.format(pattern, momentId);
		this.setRelativeUrl(url);
	}
	
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		GetMomentResult result = new GetMomentResult();
		result.code = json.optInt("Code");
		result.description = json.optString("Description");
		// The moment is parsed from the whole response object, not from a nested key, and it is
		// parsed whatever the Code is.
		result.moment = Moment.deserialize(json);
		return result;
	}
	
	public class GetMomentResult {
		public int code;
		public String description;
		public Moment moment;
	}

}
