package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the people with these addresses read a file of the drive of the user with this account,
 * sending each an invitation.
 */
public class ShareFile extends HttpInvokeItem {

    public class Result {
        /** 0 when the service granted the reading, -1 when it granted nothing. */
        public int code;
    }

    public ShareFile(String accountName, String fileId, List<String> emails) {
        setRelativeUrl("users/" + accountName + "/drive/items/" + fileId + "/invite");
        setMethod("POST");
        setIsO365(true);
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("requireSignIn").value(true);
        writer.name("sendInvitation").value(true);
        writer.name("roles").beginArray().value("read").endArray();
        writer.name("recipients").beginArray();
        for (String email : emails) {
            writer.beginObject().name("email").value(email).endObject();
        }
        writer.endArray();
        writer.endObject();
        setRequestBody(writer.close());
    }

    /** The service answers the permissions it granted, one for each person. */
    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        JSONArray permissions = json.optJSONArray("value");
        Result result = new Result();
        result.code = permissions != null && permissions.length() > 0 ? 0 : -1;
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
