/*
 * Creates a comment by POSTing the serialized Comment to Comments/Create. The response carries a
 * Code plus a Description. The Description is itself a JSON string that holds the new CommentId,
 * so it has to be parsed a second time.
 */
package mimeno.momentgarden.invokeitems.comment;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.momentgarden.module.Comment;

import org.json.JSONObject;

public class CreateComment extends HttpInvokeItem {

	public CreateCommentResult getOutput() {
        return (CreateCommentResult) this.getResultObject();
    }
	
	public CreateComment(Comment commentEntity) {
		String url = "Comments/Create";
		this.setMethod("POST");
		this.setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		// A fresh Format is passed unchanged, so which comment fields are written is decided
		// entirely by Format's defaults.
		Comment.Format commentFormat = new Comment.Format();
		Comment.serializeComment(jsonWriter, commentEntity, commentFormat);
		this.setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		CreateCommentResult result = new CreateCommentResult();
		result.code = json.optInt("Code");
		String description = json.optString("Description");
		// Description is JSON text inside a string, such as {"CommentId":"<guid>"}. If Description
		// is missing, optString returns "" and new JSONObject("") throws JSONException, so the
		// whole deserialization fails instead of returning the code.
		String id = new JSONObject(description).optString("CommentId");
		result.commentId = Guid.parse(id);
		return result;
	}
	
	/**
	 * A non-static inner class, which works here because it is only created inside an instance
	 * method of CreateComment.
	 */
	public class CreateCommentResult {
		public int code;
		public Guid commentId;
	}
	
}
