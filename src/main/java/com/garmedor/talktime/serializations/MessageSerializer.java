package com.garmedor.talktime.serializations;

import android.common.DateTimeUtility;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message as JSON: {"Id","TalkId","CreatorUserId","Type","RecallStatus","Text",
 * "AttachmentsJson","MetadataJson","CreatedDate","Broadcast"}. The attachments and metadata travel
 * as JSON text; the date as "yyyy-MM-dd HH:mm:ss.SSS", read and written as it stands (the invoke
 * items turn the service's UTC times into local ones).
 */
public class MessageSerializer {

    /**
     * Writes the fields the format names; a missing text, attachment or metadata is written as "".
     */
    public static void SerializeMessage(JsonWriter writer, MessageEntity message, MessageFormat format) {
        writer.beginObject();
        if (format.id) {
            writer.name("Id").value(message.Id);
        }
        if (format.talkId) {
            writer.name("TalkId").value(message.TalkId);
        }
        if (format.creatorUserId) {
            writer.name("CreatorUserId").value(message.CreatorUserId);
        }
        if (format.type) {
            writer.name("Type").value((message.Type == null ? MessageType.Normal : message.Type).toInt());
        }
        if (format.recallStatus) {
            writer.name("RecallStatus").value((message.RecallStatus == null ? MessageRecallStatus.Normal : message.RecallStatus).toInt());
        }
        if (format.text) {
            writer.name("Text").value(message.Text == null ? "" : message.Text);
        }
        if (format.attachmentsJson) {
            writer.name("AttachmentsJson").value(message.AttachmentsJson == null ? "" : message.AttachmentsJson);
        }
        if (format.metadataJson) {
            writer.name("MetadataJson").value(message.MetadataJson == null ? "" : message.MetadataJson);
        }
        if (format.createdDate) {
            writer.name("CreatedDate").value(message.CreatedDate);
        }
        if (format.broadcast) {
            writer.name("Broadcast").value(message.broadcast);
        }
        writer.endObject();
    }

    /**
     * Reads a message; a missing text, attachment or metadata reads as "", a missing or unknown
     * type as in MessageType.valueOf. Throws when the id, talk or writer is missing.
     */
    public static MessageEntity DeserializeMessage(JSONObject json) throws JSONException {
        MessageEntity message = new MessageEntity();
        message.Id = JsonUtility.optGuid(json.getString("Id"));
        message.TalkId = JsonUtility.optGuid(json.getString("TalkId"));
        message.CreatorUserId = JsonUtility.optGuid(json.getString("CreatorUserId"));
        message.Type = MessageType.valueOf(json.optInt("Type", MessageType.Normal.toInt()));
        message.RecallStatus = MessageRecallStatus.valueOf(json.optInt("RecallStatus"));
        message.Text = optText(json, "Text");
        message.AttachmentsJson = optText(json, "AttachmentsJson");
        message.MetadataJson = optText(json, "MetadataJson");
        message.CreatedDate = DateTimeUtility.covertStringToDate(optText(json, "CreatedDate"));
        message.broadcast = json.optBoolean("Broadcast");
        return message;
    }

    /**
     * Reads the messages of a JSON array in its order, with their dates turned from the service's
     * UTC into local time; an empty list for a null array.
     */
    public static ArrayList<MessageEntity> DeserializeServiceMessages(JSONArray array) throws JSONException {
        ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                MessageEntity message = DeserializeMessage(array.getJSONObject(i));
                message.CreatedDate = DateTimeUtility.convertUtcToLocal(message.CreatedDate);
                messages.add(message);
            }
        }
        return messages;
    }

    private static String optText(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name);
    }
}
