/*
 * Fetches a page of moments from Users/{userId}/FriendWithInSelfMoments, with paging by start and
 * count plus a topN parameter. Moment.deserialize parses the JSON array response into the
 * ArrayList that getOutput returns.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.momentgarden.module.Moment;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetFriendWithSelfMoments extends HttpInvokeItem {

	public ArrayList<Moment> getOutput() {
        return (ArrayList<Moment>) this.getResultObject();
    }
	
	public GetFriendWithSelfMoments(Guid userId, int start, int count, int topN) {
		final String pattern = "Users/{0}/FriendWithInSelfMoments?start={1}&count={2}&topN={3}";
		// Example: start 0, count 20 and topN 3 give
		// "Users/<id>/FriendWithInSelfMoments?start=0&count=20&topN=3".
		String url = UrlUtility.format(pattern, userId, start, count, topN);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return Moment.deserialize(json);
	}

}
