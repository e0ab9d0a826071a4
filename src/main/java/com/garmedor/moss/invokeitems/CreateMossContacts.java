package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * Adds the app's own contact to the signed-in user's contacts; the result holds its id.
 */
public class CreateMossContacts extends HttpInvokeItem {

    /** The contact's name, by which GetMossContacts finds it again. */
    public static final String CONTACT_NAME = "Xiaofei";

    public class Result {
        public String id;
    }

    public CreateMossContacts() {
        setRelativeUrl("me/contacts");
        setMethod("POST");
        setIsO365(true);
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("givenName").value(CONTACT_NAME);
        writer.name("displayName").value(CONTACT_NAME);
        writer.endObject();
        setRequestBody(writer.close());
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        Result result = new Result();
        result.id = json.optString("id");
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
