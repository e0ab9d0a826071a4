/*
 * Clears a user's comments by POSTing an empty body to Users/{userId}/UserComments/Clear.
 * deserializeResult reads only the numeric Code from the response into a ClearCommentResult, which
 * getOutput returns.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class ClearComment extends HttpInvokeItem {

	public ClearCommentResult getOutput() {
        return (ClearCommentResult) this.getResultObject();
    }
	
	public ClearComment(Guid userId) {
		final String pattern = "Users/{0}/UserComments/Clear";
		String url = UrlUtility.format(pattern, userId);
		this.setMethod("POST");
		this.setRelativeUrl(url);
		this.setRequestBody("");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		ClearCommentResult result = new ClearCommentResult();
		// optInt yields 0 when Code is missing or not numeric, so such a response cannot be told
		// apart from code 0.
		result.code = json.optInt("Code");
		return result;
	}
	
	/**
	 * Declared static, so it can be created without an enclosing ClearComment.
	 */
	public static class ClearCommentResult {
		public int code;
	}
	
}
