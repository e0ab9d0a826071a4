/*
 * Posts a caller-built JSON object to a user's Preferences/Extend endpoint. The reply is parsed
 * only for validity, and no result value is produced.
 */
package mimeno.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class PostUserPreferencesExtendInvokeItem extends HttpInvokeItem {
    public PostUserPreferencesExtendInvokeItem(Guid userId, JSONObject jsonObject) {
        String pattern = "Users/{0}/Preferences/Extend";
        String url = UrlUtility.format(pattern, userId);
        this.setRelativeUrl(url);
        this.setMethod("POST");
        // The body is the JSON text of the object as passed; a null jsonObject throws
        // NullPointerException here.
        this.setRequestBody(jsonObject.toString());
    }

    @Override
    protected Object deserializeResult(String body) throws Exception {
        // Parsed only to reject a malformed response.
        new JSONObject(body);
        // null is returned for every valid reply, so the class offers no getOutput.
        return null;
    }
}
