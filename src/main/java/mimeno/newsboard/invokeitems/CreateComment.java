/*
 * Builds a POST request to the comment-creation endpoint, with a body that is one JSON object
 * filled by Comment.serialize. It parses the reply into a Result that carries the code, the
 * description and the new comment's Guid. The constructor sets the URL, body and method, and
 * deserializeResult later turns the response text into the Result that getOutput casts back from
 * getResultObject.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.newsboard.models.Comment;

import org.json.JSONObject;

public class CreateComment extends HttpInvokeItem {
    public CreateComment(Comment comment) {
        setRelativeUrl("Comments/Create");

        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        Comment.serialize(writer, comment);
        writer.endObject();

        // close() yields the finished JSON text, so it is taken only after endObject has closed
        // the object.
        String requestBody = writer.close();
        setRequestBody(requestBody);
        setMethod("POST");
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        Result result = new Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(response);
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        // The Guid is read by JsonUtility.optGuid, so an absent CommentId gives whatever that
        // helper returns instead of an exception.
        result.CommentId = JsonUtility.optGuid(jsonObject, "CommentId");

        return result;
    }

    public class Result extends HttpInvokeItemStandardOutput {
        public Guid CommentId;
    }
}
