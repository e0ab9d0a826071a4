package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;
import com.garmedor.talktime.entity.MessageEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the attachments of a message into another talk, for forwarding it there. Sends
 * {"SourceTalkId","AttachmentIds":[..]}; the service answers {"Code","Description",
 * "AddedAttachmentIds":[..]}, the copies' ids in the same order.
 */
public class CopyAttachment extends HttpInvokeItem {

    public CopyAttachment(Guid talkId, MessageEntity message) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Messages/Attachments/Copy", talkId));
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("SourceTalkId").value(message.TalkId);
        writer.name("AttachmentIds");
        writer.beginArray();
        if (!TextUtils.isEmpty(message.AttachmentsJson)) {
            ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
            for (Attachment attachment : attachments) {
                writer.value(attachment.id);
            }
        }
        writer.endArray();
        writer.endObject();
        setRequestBody(writer.close());
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        Result result = new Result();
        result.code = json.optInt("Code");
        result.description = json.optString("Description");
        JSONArray ids = json.optJSONArray("AddedAttachmentIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                result.addedAttachmentIds.add(JsonUtility.optGuid(ids.optString(i)));
            }
        }
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public ArrayList<Guid> addedAttachmentIds = new ArrayList<Guid>();
    }
}
