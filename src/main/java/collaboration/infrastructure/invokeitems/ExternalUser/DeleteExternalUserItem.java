/*
 * Builds a POST request that deletes one external user of a user. Both users are addressed by Guid
 * in the relative URL, and the request body is empty. After the call, deserializeResult turns the
 * JSON reply into a Result, which getOutput hands back.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class DeleteExternalUserItem extends HttpInvokeItem {
    /**
     * Casts the stored result object, so it is valid only once deserializeResult has produced a
     * Result.
     */
    public Result getOutput() {
        return (Result) getResultObject();
    }

    public DeleteExternalUserItem(Guid userId, Guid externalUserId) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUsers/{1}/Delete",
                userId.toString(), externalUserId.toString());
        this.setRelativeUrl(url);

        // init method
        this.setMethod("POST");

        // empty request body
        this.setRequestBody("");
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        // optLong and optString fall back to 0 and an empty string when Code or Description is
        // missing, so a bare {} reply reads as code 0.
        JSONObject root = new JSONObject(text);

        Result result = new Result();
        // code
        result.code = root.optLong("Code");
        // description
        result.description = root.optString("Description");

        return result;
    }

    public class Result extends HttpInvokeItemStandardOutput {
        // code
        public long code = 0;

        // description
        public String description;
    }
}
