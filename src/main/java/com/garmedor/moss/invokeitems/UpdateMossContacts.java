package com.garmedor.moss.invokeitems;

import android.common.DateTimeUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;

import java.util.Date;

import org.json.JSONObject;

/**
 * Stamps the app's own contact (by its id) with the time of this sign-in, in its notes, as
 * UpdateMossContactTask does.
 */
public class UpdateMossContacts extends HttpInvokeItem {

    public class Result {
        public String id;
    }

    public UpdateMossContacts(String contactId) {
        setRelativeUrl("me/contacts/" + contactId);
        setMethod("PATCH");
        setIsO365(true);
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("personalNotes").value(CollaborationHeart.getAppContext().getString(R.string.personal_notes_content,
                DateTimeUtility.getDateTimeString(new Date())));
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
