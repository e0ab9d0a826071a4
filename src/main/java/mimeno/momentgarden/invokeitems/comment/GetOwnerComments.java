/*
 * Requests all of a user's own comments from Users/{userId}/OwnerComments, with no paging
 * parameters. Comment.deserialize turns the JSON array response into the ArrayList that getOutput
 * returns.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.momentgarden.module.Comment;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetOwnerComments extends HttpInvokeItem {

	public ArrayList<Comment> getOutput() {
        return (ArrayList<Comment>) this.getResultObject();
    }
	
	public GetOwnerComments(Guid userId) {
		final String pattern = "Users/{0}/OwnerComments";
		String url = UrlUtility.format(pattern, userId);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// The body must be a top-level JSON array; an object or empty body makes the JSONArray
		// constructor throw.
		JSONArray json = new JSONArray(responseBody);
		return Comment.deserialize(json);
	}

}
