package collaboration.infrastructure.ui.contacts.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * Invites a phone contact that has no account yet: the service sends the invitation to the account
 * it set up for the contact (newUserId).
 */
public class Invite extends HttpInvokeItem {

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public Invite(Guid userId, Guid newUserId) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Contacts/{1}/Invite", userId, newUserId));
        setMethod("POST");
        setRequestBody("");
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        Result result = new Result();
        result.code = root.optInt("Code");
        result.description = root.optString("Description");
        return result;
    }

    public class Result extends HttpInvokeItemStandardOutput {
    }
}
