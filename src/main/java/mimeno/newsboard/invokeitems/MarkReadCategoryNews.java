/*
 * Marks a category's news as read for one user by POSTing an empty body to a path built from both
 * Guids. It then copies Code, Description and NotificationFlagCleared from the JSON reply into a
 * MarkReadResult.
 */
package mimeno.newsboard.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class MarkReadCategoryNews extends HttpInvokeItem {

    public MarkReadResult getOutput() {
        return (MarkReadResult) getResultObject();
    }

    public MarkReadCategoryNews(Guid userId, Guid categoryId) {
        String url = "/Users/{0}/Categories/{1}/MarkRead";
        setRelativeUrl(UrlUtility.format(url, userId, categoryId));

        setMethod("POST");
        // An explicit empty string is set as the body of this POST.
        setRequestBody("");
    }

    @Override
    protected Object deserializeResult(String response) throws Exception {
        MarkReadResult markReadResult = new MarkReadResult();
        JSONObject jsonObject = new JSONObject(response);
        markReadResult.code = jsonObject.optInt("Code");
        markReadResult.description = jsonObject.optString("Description");
        // optBoolean returns false when the key is absent, the same as the field's initial value.
        markReadResult.NotificationFlagCleared = jsonObject.optBoolean("NotificationFlagCleared");

        return markReadResult;
    }

    public class MarkReadResult extends HttpInvokeItemStandardOutput {
        public boolean NotificationFlagCleared = false;
    }
}
