/*
 * Describes a POST request that creates a sign-up account and turns the JSON reply into a
 * CreateSignUpAccountResult. The constructor fixes the method, path and body. getOutput casts the
 * stored result object back to the type that deserializeResult builds.
 */
package mimeno.app.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CreateSignUpAccount extends HttpInvokeItem {

    public CreateSignUpAccount(JsonWriter jsonWriter) {
        final String relativeUrl = "/SignUpApi/SignUpAccounts/Create";
        super.setMethod("POST");
        super.setRelativeUrl(relativeUrl);
        // The string returned by close() becomes the request body, so every field has to be
        // written to the writer before the item is constructed.
        super.setRequestBody(jsonWriter.close());
    }

    public CreateSignUpAccountResult getOutput() {
        return (CreateSignUpAccountResult)getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        // new JSONObject throws only when the body is not a JSON object. The opt getters below
        // turn a missing key into 0, an empty string or false instead of throwing.
        JSONObject o = new JSONObject(responseBody);
        CreateSignUpAccountResult result = new CreateSignUpAccountResult();
        result.code = o.optInt("Code");
        result.description = o.optString("Description");
        result.SignUpAccountId = o.optString("SignUpAccountId");
        result.signUpAccountStatus = SignUpAccountStatus.valueOf(o.optInt("SignUpAccountStatus"));
        result.IsSharedDomain = o.optBoolean("IsSharedDomain");
        result.webMailPortalUrl = o.optString("WebMailPortalUrl");

        return result;
    }

    public class CreateSignUpAccountResult{

        public int code;
        public String description;
        public String SignUpAccountId;
        public SignUpAccountStatus signUpAccountStatus;
        public boolean IsSharedDomain;
        public String webMailPortalUrl;
    }
}
