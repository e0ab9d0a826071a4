/*
 * Answers one external user request for a user with a POST to that request's Response endpoint.
 * The body carries the chosen status and an additional-information JSON string. The reply is
 * reduced to a code and a description in Result.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import org.json.JSONObject;

public class ResponseExternalUserRequestItem extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) getResultObject();
    }

    /**
     * status is written as a number under Status, and the user and request Guids fill the two URL
     * placeholders in order.
     */
    public ResponseExternalUserRequestItem(Guid userId, Guid externalUserRequestId, int status, String additionalInformationJson) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUserRequests/{1}/Response",
                userId.toString(), externalUserRequestId.toString());

        this.setRelativeUrl(url);

        // init method
        this.setMethod("POST");

        // request body
        JsonWriter jsonWriter = new JsonWriter();

        jsonWriter.beginObject();
        {
            // status
            jsonWriter.name("Status").value(status);

            // additional
            jsonWriter.name("AdditionalInformationJson").value(TextUtils.isEmpty(additionalInformationJson) ? "{}" : additionalInformationJson);
        }
        jsonWriter.endObject();

        // setup body
        this.setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        // Code falls back to 0 and Description to an empty string when missing, so a reply without
        // Code reads the same as success.
        JSONObject root = new JSONObject(text);

        Result result = new Result();
        // code
        result.code = root.optLong("Code");
        // description
        result.description = root.optString("Description");

        switch ((int) result.code) {
            default:
                break;
        }

        return result;
    }

    public class Result extends HttpInvokeItemStandardOutput {
        // code
        public long code = 0;

        // description
        public String description;

    }

}
