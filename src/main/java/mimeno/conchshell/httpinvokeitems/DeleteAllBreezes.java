/*
 * Sends a POST with an empty body that deletes all of a user's breezes of one type. It parses the
 * JSON reply into the nested Result, which holds the code, the description and, on success, the
 * unread count.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class DeleteAllBreezes extends HttpInvokeItem {

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public DeleteAllBreezes(Guid userId, long breezeType) {
        String requestUriFormat = "Users/{0}/Breezes/DeleteAll?breezeType={1}";
        String requestUri = UrlUtility.format(requestUriFormat,
                userId,
                breezeType
        );

        setRelativeUrl(requestUri);

        String method = "POST";
        setMethod(method);

        String body = "";
        setRequestBody(body);
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        Result result = new Result();
        // optInt and optString fall back to 0 and an empty string when a key is missing, so a
        // reply without Code reads as code 0.
        result.code = json.optInt("Code");
        result.description = json.optString("Description");
        // UnreadCount is read only when Code is 0; otherwise it keeps its default of 0.
        if (result.code == 0) {
            result.unreadCount = json.optInt("UnreadCount");
        }
        return result;
    }

    /**
     * Non-static inner class, so each Result is tied to the DeleteAllBreezes instance that created
     * it.
     */
    public class Result {
        public long code = 0;
        public String description = "";
        public int unreadCount;
    }
}
