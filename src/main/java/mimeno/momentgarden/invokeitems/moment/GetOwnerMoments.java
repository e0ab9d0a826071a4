/*
 * Fetches one page of a user's own moments from Users/{userId}/OwnerMoments, with start and count
 * as query parameters. Moment.deserialize turns the JSON array response into the ArrayList that
 * getOutput returns.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.momentgarden.module.Moment;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetOwnerMoments extends HttpInvokeItem {

	public ArrayList<Moment> getOutput() {
        return (ArrayList<Moment>) this.getResultObject();
    }
	
	public GetOwnerMoments(Guid userId, int start, int count) {
		final String pattern = "Users/{0}/OwnerMoments?start={1}&count={2}";
		// Example: start 10 and count 10 give "Users/<id>/OwnerMoments?start=10&count=10".
		String url = UrlUtility.format(pattern, userId, start, count);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return Moment.deserialize(json);
	}

}
