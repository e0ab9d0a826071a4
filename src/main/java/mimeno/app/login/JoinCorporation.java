/*
 * Posts a request that joins a sign-up account to a corporation, carrying both ids in the URL. The
 * reply is parsed into a JoinCorporationResult, which getOutput returns by casting the stored
 * result object.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class JoinCorporation extends HttpInvokeItem {

    public JoinCorporation(Guid corporationId,String signUpAccountId) {
        final String relativeUrl = "/SignUpApi/Corporations/{0}/Join?signUpAccountId={1}";
        super.setMethod("POST");
        // corporationId fills {0} in the path, and signUpAccountId fills {1} in the query string.
        super.setRelativeUrl(UrlUtility.format(relativeUrl,corporationId,signUpAccountId));
        JsonWriter jsonWriter = new JsonWriter();
        // Nothing is written before close, so the POST body is whatever an untouched writer
        // produces.
        super.setRequestBody(jsonWriter.close());
    }

    public JoinCorporationResult getOutput() {
        return (JoinCorporationResult)getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject o = new JSONObject(responseBody);
        JoinCorporationResult result = new JoinCorporationResult();
        // All six fields use opt getters. An absent key gives 0, an empty string or false rather
        // than an exception, so a code of 0 also results when the Code key is missing.
        result.code = o.optInt("Code");
        result.description = o.optString("Description");
        result.SignUpAccountId = o.optString("SignUpAccountId");
        result.AccountType = o.optInt("AccountType");
        result.AccountName = o.optString("AccountName");
        result.HasAdministrators = o.optBoolean("HasAdministrators");
        return result;
    }

    public class JoinCorporationResult{

        public int code;
        public String description;
        public String SignUpAccountId;
        public int AccountType;
        public String AccountName;
        public boolean HasAdministrators;
    }
}
