/*
 * Sends a new external user request from one user to a target user in a target corporation with a
 * POST. The body lists the target ids, a request type and an additional-information JSON string.
 * The reply gives back a code, a description and the id of the request.
 */
package collaboration.infrastructure.invokeitems.ExternalUser;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import org.json.JSONObject;

public class SendExternalUserRequestItem extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) getResultObject();
    }

    /**
     * targetCorporationId and targetUserId are dereferenced with toString, so they must not be
     * null; type is written as a plain number under Type.
     */
    public SendExternalUserRequestItem(Guid userId, Guid targetCorporationId, Guid targetUserId, int type, String additionalInformationJson) {
        // init url
        String url = UrlUtility.format("Users/{0}/ExternalUserRequests/Send",
                userId.toString());

        this.setRelativeUrl(url);

        // init method
        this.setMethod("POST");

        // request body
        JsonWriter jsonWriter = new JsonWriter();

        // Fields are written in this order: TargetCorporationId, TargetUserId, Type,
        // AdditionalInformationJson. A null or empty additionalInformationJson is replaced by
        // "{}".
        jsonWriter.beginObject();
        {
            // target corporation id
            jsonWriter.name("TargetCorporationId").value(targetCorporationId.toString());

            // target user id
            jsonWriter.name("TargetUserId").value(targetUserId.toString());

            // type
            jsonWriter.name("Type").value(type);

            // additional
            jsonWriter.name("AdditionalInformationJson").value(TextUtils.isEmpty(additionalInformationJson) ? "{}" : additionalInformationJson);
        }
        jsonWriter.endObject();

        // setup body
        this.setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String text) throws Exception {
        JSONObject root = new JSONObject(text);

        // TargetUserExternalRequestId is read for every code, not only for success, so callers
        // should check code before relying on it.
        Result result = new Result();
        // code
        result.code = root.optLong("Code");
        // description
        result.description = root.optString("Description");
        // external user request id
        result.targetUserExternalRequestId = JsonUtility.optGuid(root, "TargetUserExternalRequestId");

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

        // external user request id
        public Guid targetUserExternalRequestId;
    }

}
