package com.garmedor.yammer.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

/**
 * Posts a message with the given text to the signed-in user's Yammer network. The Yammer token
 * goes in the Authorization header the caller sets on the engine, not in the app's AccessToken.
 */
public class SendYammerMessage extends HttpInvokeItem {

    public SendYammerMessage(String text) {
        this.setMethod("POST");
        this.setRelativeUrl("messages.json");
        this.setNeedToken(false);
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("body").value(text);
        jsonWriter.endObject();
        this.setRequestBody(jsonWriter.close());
    }
}
