/*
 * Asks for the number of new moments for a user at Users/{userId}/NewMomentCount, using
 * HttpInvokeItem's default method. The response's Count becomes the result's count, which
 * getOutput returns.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class GetNewMomentCount extends HttpInvokeItem {

	public GetNewMomentCountsResult getOutput() {
        return (GetNewMomentCountsResult) this.getResultObject();
    }
	
	public GetNewMomentCount(Guid userId) {
		final String pattern = "Users/{0}/NewMomentCount";
		this.setRelativeUrl(UrlUtility.format(pattern, userId));
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		GetNewMomentCountsResult result = new GetNewMomentCountsResult();
		// A missing or non-numeric Count yields 0 through optInt.
		result.count = json.optInt("Count");
		return result;
	}
	
	public class GetNewMomentCountsResult {
		public int count;
	}

}
