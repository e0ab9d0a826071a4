/*
 * Builds a GET request for corporation details keyed by a sign-up account id. The reply is parsed
 * into a GetRegisterCorporationResult, which getOutput casts back from the stored result object.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.common.entity.RegisterCorporation;

import org.json.JSONObject;

public class GetRegisterCorporation extends HttpInvokeItem {

    public GetRegisterCorporation(Guid signUpAccountId) {
        final String relativeUrl = "Corporations/{0}";
        super.setMethod("GET");
        // UrlUtility.format puts the account id into the {0} slot of the path.
        super.setRelativeUrl(UrlUtility.format(relativeUrl,signUpAccountId));
    }

    public GetRegisterCorporationResult getOutput() {
        return (GetRegisterCorporationResult)getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject o = new JSONObject(responseBody);
        GetRegisterCorporationResult result = new GetRegisterCorporationResult();
        result.code = o.optInt("Code");
        result.description = o.optString("Description");

        // Only a zero code reads the payload. For any other code, SignUpAccountId and corporation
        // stay null, so callers should check code first. The has checks also leave a field null
        // when its key is absent, even when the code is 0.
        if(result.code == 0) {
            if(o.has("SignUpAccountId"))
                result.SignUpAccountId = o.optString("SignUpAccountId");
            if(o.has("Corporation"))
                result.corporation = RegisterCorporation.deserialize(o.getJSONObject("Corporation"));
        }

        return result;
    }

    public class GetRegisterCorporationResult{
        public int code;
        public String description;
        public String SignUpAccountId;
        public RegisterCorporation corporation;
    }
}
