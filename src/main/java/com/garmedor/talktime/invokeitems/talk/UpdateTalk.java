package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.TalkType;

/**
 * Renames a talk: sends {"Name","Type"}; the service answers the standard {"Code","Description"}.
 */
public class UpdateTalk extends HttpInvokeItem {

    public UpdateTalk(Guid talkId, String name, TalkType talkType) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Update", talkId));
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("Name").value(name);
        writer.name("Type").value(talkType.toInt());
        writer.endObject();
        setRequestBody(writer.close());
    }
}
