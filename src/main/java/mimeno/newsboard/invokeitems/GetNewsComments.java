/*
 * Requests a page of comments on one news item. The reply object's Code and Comments array are
 * copied into a Result, and each comment goes through Comment.deserialize, so its reply-to comment
 * and children are parsed too.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.newsboard.models.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNewsComments extends HttpInvokeItem {

    public GetNewsComments(Guid newsId, int start, int count) {
        String url = "NewsList/{0}/Comments?start={1}&count={2}";
        url = UrlUtility.format(url, newsId, start, count);
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        Result result = new Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(response);
        // Code is read with optLong here while the other requests use optInt, and Description is
        // not read at all.
        result.code = jsonObject.optLong("Code");

        JSONArray jsonArray = jsonObject.optJSONArray("Comments");
        // Each array element is parsed with the full Comment.deserialize, not just the common
        // fields.
        result.comments = Comment.deserialize(jsonArray);

        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public class Result extends HttpInvokeItemStandardOutput {
        public ArrayList<Comment> comments;
    }
}
