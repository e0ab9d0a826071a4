/*
 * Deletes one comment by POSTing an empty body to Comments/{commentId}/Delete. The response's Code
 * is copied into a DeleteCommentResult, which getOutput returns.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class DeleteComment extends HttpInvokeItem {
	public DeleteCommentResult getOutput() {
        return (DeleteCommentResult) this.getResultObject();
    }
	
	public DeleteComment(Guid commentId) {
		final String pattern = "Comments/{0}/Delete";
		String url = UrlUtility.format(pattern, commentId);
		this.setMethod("POST");
		this.setRelativeUrl(url);
		this.setRequestBody("");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		DeleteCommentResult result = new DeleteCommentResult();
		// A missing or non-numeric Code reads as 0 through optInt.
		result.code = json.optInt("Code");
		return result;
	}
	
	public class DeleteCommentResult {
		public int code;
	}
}
