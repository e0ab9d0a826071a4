/*
 * Requests a password reset for an account, which the URL identifies by corporation, account type
 * and account name, and sends an empty POST body. The reply is parsed into the standard code and
 * description.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class ResetPasswordInvokeItem extends HttpInvokeItem {

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
        public String accessToken;
        public Guid userId;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public ResetPasswordInvokeItem(Guid corporationId, String accountName, int accountType) {
        String relativeUrl = "Corporations/{0}/Accounts/{1}/ResetPassword?accountName={2}";

        relativeUrl = UrlUtility.format(relativeUrl,
                corporationId,
                accountType,
                accountName);
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        setRequestBody("");
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);
        Result result = new Result();
        // Code is read with optLong, so an absent key gives 0, and Description defaults to an
        // empty string.
        result.code = jsonObject.optLong("Code");
        result.description = jsonObject.optString("Description");
        return result;
    }
}
