package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up, among the signed-in user's contacts, the app's own contact (CreateMossContacts makes
 * it). The result is null when the user has none.
 */
public class GetMossContacts extends HttpInvokeItem {

    public class Result {
        public String id;
    }

    public GetMossContacts() {
        setRelativeUrl("me/contacts?$filter=displayName%20eq%20'" + CreateMossContacts.CONTACT_NAME + "'");
        setMethod("GET");
        setIsO365(true);
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        JSONArray contacts = json.optJSONArray("value");
        if (contacts == null) {
            return null;
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact != null && CreateMossContacts.CONTACT_NAME.equals(contact.optString("displayName"))) {
                Result result = new Result();
                result.id = contact.optString("id");
                return result;
            }
        }
        return null;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
