/*
 * Creates a corporation from an O365 authorization code. The account type, the name and the system
 * language id go in the query string, and the auth code goes in a one-field JSON body. The reply
 * yields a code, a description and a corporation id.
 */
package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.utilities.AppProfileUtils;

import org.json.JSONObject;

public class O365CreateCorporation extends HttpInvokeItem {

    /**
     * A plain class with its own code and description fields rather than the shared standard
     * output, and it keeps the corporation id as a string.
     */
    public class Result {
        public int code;
        public String description;
        public String corporationId;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public O365CreateCorporation(int accountType, String authName, String authCode) {

        String relativeUrl = "/O365Corporations/Create?accountType={0}&accountName={1}&lcId={2}";
        // The language id is read once, when the item is constructed.
        relativeUrl = UrlUtility.format(relativeUrl, accountType, authName, AppProfileUtils.getSystemLanguageId());
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("O365AuthCode").value(authCode);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);

        Result result = new Result();
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");
        result.corporationId = jsonObject.optString("CorporationId");
        return result;
    }
}
