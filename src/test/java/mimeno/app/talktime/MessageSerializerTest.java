package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.MessageRecallStatus;
import com.garmedor.talktime.entity.MessageType;
import com.garmedor.talktime.serializations.MessageFormat;
import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message written as JSON and read back, as a message waiting to be forwarded is kept; the
 * fields a format leaves out; the service's messages read in local time.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSerializerTest {

    private static MessageEntity message() {
        MessageEntity message = new MessageEntity();
        message.Id = Guid.parse("5f0c2a7e-0006-4a10-8b20-00000000f002");
        message.TalkId = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e001");
        message.CreatorUserId = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a001");
        message.Type = MessageType.System;
        message.RecallStatus = MessageRecallStatus.Recall;
        message.Text = "Yes, \"until\" noon [smile]";
        message.AttachmentsJson = "{\"Attachments\":[{\"Id\":\"5f0c2a7e00064a108b2000000000f301\",\"Mime\":\"image/jpeg\"}]}";
        message.MetadataJson = "{\"MimeType\":\"application/collaboration.at\"}";
        message.CreatedDate = DateTimeUtility.covertStringToDate("2030-05-12 08:05:00.123");
        message.broadcast = true;
        return message;
    }

    @Test
    public void aMessageReadsBackWhole() throws Exception {
        MessageEntity original = message();
        JsonWriter writer = new JsonWriter();
        MessageSerializer.SerializeMessage(writer, original, new MessageFormat());
        MessageEntity copy = MessageSerializer.DeserializeMessage(new JSONObject(writer.close()));
        assertEquals(original.Id, copy.Id);
        assertEquals(original.TalkId, copy.TalkId);
        assertEquals(original.CreatorUserId, copy.CreatorUserId);
        assertEquals(MessageType.System, copy.Type);
        assertEquals(MessageRecallStatus.Recall, copy.RecallStatus);
        assertEquals(original.Text, copy.Text);
        assertEquals(original.AttachmentsJson, copy.AttachmentsJson);
        assertEquals(original.MetadataJson, copy.MetadataJson);
        assertEquals(original.CreatedDate, copy.CreatedDate);
        assertEquals(true, copy.broadcast);
    }

    @Test
    public void aFormatWritesOnlyItsFieldsAndAMessageWithoutIdDoesNotRead() throws Exception {
        MessageFormat format = new MessageFormat();
        format.id = false;
        format.createdDate = false;
        JsonWriter writer = new JsonWriter();
        MessageSerializer.SerializeMessage(writer, message(), format);
        JSONObject json = new JSONObject(writer.close());
        assertFalse(json.has("Id"));
        assertFalse(json.has("CreatedDate"));
        assertEquals("Yes, \"until\" noon [smile]", json.getString("Text"));
        try {
            MessageSerializer.DeserializeMessage(json);
            fail("a message without its id was read");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theServicesMessagesReadInLocalTimeAndUnknownKindsAsUnknown() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            JSONArray array = new JSONArray("[{\"Id\":\"5f0c2a7e00064a108b2000000000f001\",\"TalkId\":\"5f0c2a7e00054a108b2000000000e001\","
                    + "\"CreatorUserId\":\"5f0c2a7e00014a108b2000000000a002\",\"Type\":7,\"CreatedDate\":\"2030-05-12 08:00:00.000\",\"Text\":null}]");
            ArrayList<MessageEntity> messages = MessageSerializer.DeserializeServiceMessages(array);
            assertEquals("2030-05-12 10:00:00.000", DateTimeUtility.getDateTimeString(messages.get(0).CreatedDate));
            assertEquals(MessageType.UnKnown, messages.get(0).Type);
            assertEquals("", messages.get(0).Text);
            assertEquals("", messages.get(0).AttachmentsJson);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
