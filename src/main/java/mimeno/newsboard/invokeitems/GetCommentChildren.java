/*
 * Fetches one comment together with a page of its children. The query asks for the parent as well,
 * so the reply is a single JSON object, and Comment.deserialize attaches the page from its
 * "Children" array.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.newsboard.models.Comment;

import org.json.JSONObject;

public class GetCommentChildren extends HttpInvokeItem {

    public GetCommentChildren(Guid commentId, int start, int count) {
        String url = "Comments/{0}/Children?includingParent=true&start={1}&count={2}";
        // start and count are passed to UrlUtility.format as ints, while
        // GetCategoryNewsListInvokeItem converts them to strings first.
        url = UrlUtility.format(url, commentId, start, count);
        setRelativeUrl(url);
    }

    public Comment getOutput() {
        return (Comment) getResultObject();
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        JSONObject jsonObject = JsonUtility.parseJsonObject(response);
        return Comment.deserialize(jsonObject);
    }
}
