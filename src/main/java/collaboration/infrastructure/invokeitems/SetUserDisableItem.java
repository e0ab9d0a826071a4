/*
 * Posts a user's disabled flag to the user's UpdateStatus endpoint with an empty body and reads
 * the standard code and description back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class SetUserDisableItem extends HttpInvokeItem {

    public SetUserDisableItem(Guid userId, boolean isDisabledAccount) {

        String relativeUrl = "Users/{0}/UpdateStatus?disabled={1}";
        // The boolean goes into the query as UrlUtility.format renders it, so disabling and
        // re-enabling use the same endpoint with different disabled values.
        relativeUrl = UrlUtility.format(relativeUrl, userId, isDisabledAccount);
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        setRequestBody("");
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {

    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {

        Result result = new Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(content);
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        return result;
    }
}
