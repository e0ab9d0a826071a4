/*
 * Fetches one page of a user's comments from Users/{userId}/UserComments, with start and count as
 * query parameters. Comment.deserialize parses the JSON array response into the ArrayList that
 * getOutput returns.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.momentgarden.module.Comment;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetUserComments extends HttpInvokeItem {
	public ArrayList<Comment> getOutput() {
        return (ArrayList<Comment>) this.getResultObject();
    }
	
	public GetUserComments(Guid userId, int start, int count) {
		final String pattern = "Users/{0}/UserComments?start={1}&count={2}";
		// Example: start 20 and count 10 give "Users/<id>/UserComments?start=20&count=10".
		String url = UrlUtility.format(pattern, userId, start, count);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONArray json = new JSONArray(responseBody);
		return Comment.deserialize(json);
	}
}
