/*
 * Builds the sign-in request for an account in a corporation, and parses the reply into a user id,
 * an access token and service tokens. The request carries either a plain password or an
 * authorization code wrapped in nested JSON. Both constructors post to the same URL, keyed by
 * corporation and account type, and only the Password field differs. deserializeResult fills
 * either the Office Graph token group or the Files token group, and it records which one in
 * isGraphOrFiles.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class Login extends HttpInvokeItem {

    /**
     * Adds the user id, the access token and two alternative token groups to the standard code and
     * description fields.
     */
    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {

        public Guid userId;
        public String accessToken;
        public String O365RootSiteAccessToken;
        public String O365RootSiteServiceUrl;
        public String O365FilesAccessToken;
        public String O365FilesResourceId;
        public String O365FilesServiceUrl;
        public String O365OfficeGraphAccessToken;
        public String O365OfficeGraphResourceId;
        public String O365OfficeGraphServiceUrl;
        public boolean isGraphOrFiles;

    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public Login(int accountType, String accountName, String pwd, Guid corporationId, Guid clientInstallationId, String LanguageId) {
        String relativeUrl = "Corporations/{0}/Accounts/{1}/SignIn";
        relativeUrl = UrlUtility.format(relativeUrl,
                corporationId,
                accountType);
        setRelativeUrl(relativeUrl);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AccountName").value(accountName);
        jsonWriter.name("Password").value(pwd);
        jsonWriter.name("ClientInstallationId").value(clientInstallationId);
        jsonWriter.name("LanguageId").value(LanguageId);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }
    /**
     * Overload for code-based sign-in. Here the Password field carries no password: it holds a
     * serialized JSON object with the auth code, a client id and an office-graph flag.
     */
    public Login(int accountType, String accountName, String authCode, Guid corporationId, Guid clientInstallationId, boolean isGlobal, String LanguageId) {
        String relativeUrl = "Corporations/{0}/Accounts/{1}/SignIn";
        relativeUrl = UrlUtility.format(relativeUrl,
                corporationId,
                accountType);
        setRelativeUrl(relativeUrl);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AccountName").value(accountName);

        JsonWriter pwdWriter = new JsonWriter();
        pwdWriter.beginObject();
        pwdWriter.name("AuthCode").value(authCode);
        String clientIdString;
        // Chooses between two fixed client-id strings on isGlobal; the chosen string goes into the
        // nested object.
        if (isGlobal) {
            clientIdString = "YOUR_O365_GLOBAL_CLIENT_ID";
        }
        else {
            clientIdString = "YOUR_O365_CHINA_CLIENT_ID";
        }
        pwdWriter.name("ClientId").value(clientIdString);
        pwdWriter.name("UseOfficeGraph").value(true);
        pwdWriter.endObject();
        String pwd = pwdWriter.close();

        // pwd is already JSON text, and it is written as a string value, so the server receives
        // JSON text inside a string field rather than a nested object.
        jsonWriter.name("Password").value(pwd);
        jsonWriter.name("ClientInstallationId").value(clientInstallationId);
        jsonWriter.name("LanguageId").value(LanguageId);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);
        Login.Result result = new Login.Result();
        // optLong and optString return 0 and an empty string for absent keys, so a reply that
        // lacks them still yields a Result.
        result.code = jsonObject.optLong("Code");
        result.description = jsonObject.optString("Description");
        result.userId = JsonUtility.optGuid(jsonObject, "UserId");
        result.accessToken = jsonObject.optString("AccessToken");
        result.O365RootSiteAccessToken = jsonObject.optString("O365RootSiteAccessToken");
        result.O365RootSiteServiceUrl = jsonObject.optString("O365RootSiteServiceUrl");
        // The presence of the graph access-token key alone decides the branch. For example, a
        // reply that has O365OfficeGraphAccessToken and no Files keys sets the three graph fields
        // and sets isGraphOrFiles to true, while the Files fields stay null.
        if (jsonObject.has("O365OfficeGraphAccessToken"))
        {
            result.O365OfficeGraphAccessToken = jsonObject.optString("O365OfficeGraphAccessToken");
            result.O365OfficeGraphResourceId = jsonObject.optString("O365OfficeGraphResourceId");
            result.O365OfficeGraphServiceUrl = jsonObject.optString("O365OfficeGraphServiceUrl");
            result.isGraphOrFiles = true;
        }
        else
        {
            result.O365FilesAccessToken = jsonObject.optString("O365FilesAccessToken");
            result.O365FilesResourceId = jsonObject.optString("O365FilesResourceId");
            result.O365FilesServiceUrl = jsonObject.optString("O365FilesServiceUrl");
            result.isGraphOrFiles = false;
        }

        return result;
    }
}
