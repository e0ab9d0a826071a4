package android.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.common.DateTimeUtility;
import android.common.Guid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JsonWriterTest {

    @Test
    public void writtenTextIsReadBackByOrgJson() throws Exception {
        Guid id = Guid.newGuid();
        Date created = new Date(1400000000123L);
        String text = "quote \" backslash \\ line\nbreak tab\t\u0001 中文";

        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("Id").value(id);
        writer.name("Text").value(text);
        writer.name("Count").value(42L);
        writer.name("Ratio").value(2.5);
        writer.name("Done").value(true);
        writer.name("Created").value(created);
        writer.name("Missing").value((String) null);
        writer.name("Items").beginArray();
        writer.value(1L);
        writer.beginObject().name("Empty").beginArray().endArray().endObject();
        writer.value("last");
        writer.endArray();
        writer.endObject();

        JSONObject json = new JSONObject(writer.close());
        assertEquals(id, JsonUtility.optGuid(json, "Id"));
        assertEquals(text, json.getString("Text"));
        assertEquals(42L, json.getLong("Count"));
        assertEquals(2.5, json.getDouble("Ratio"), 0);
        assertTrue(json.getBoolean("Done"));
        assertEquals(created, DateTimeUtility.covertStringToDate(json.getString("Created")));
        assertTrue(json.isNull("Missing"));
        JSONArray items = json.getJSONArray("Items");
        assertEquals(3, items.length());
        assertEquals(1, items.getInt(0));
        assertEquals(0, items.getJSONObject(1).getJSONArray("Empty").length());
        assertEquals("last", items.getString(2));
        assertFalse(json.has("Other"));
    }

    @Test
    public void anUnclosedOrMisnestedDocumentIsRefused() {
        JsonWriter unclosed = new JsonWriter();
        unclosed.beginObject().name("A").value(1L);
        try {
            unclosed.close();
            fail("an unclosed object was returned as text");
        } catch (IllegalStateException expected) {
        }

        JsonWriter misnested = new JsonWriter();
        misnested.beginArray();
        try {
            misnested.endObject();
            fail("an array was closed as an object");
        } catch (IllegalStateException expected) {
        }

        JsonWriter nameless = new JsonWriter();
        nameless.beginObject();
        try {
            nameless.value("no name");
            fail("a value without a name was written in an object");
        } catch (IllegalStateException expected) {
        }
    }
}
