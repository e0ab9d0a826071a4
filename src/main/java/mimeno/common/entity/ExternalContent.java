/*
 * Converts content items between objects and JSON. serialize writes a JSON array with one object
 * per item through serializeExternalContent and emits only the keys whose Format flag is true.
 * deserialize reads an object or an array back and reads all four keys. Type is stored as an
 * integer through ExternalContentType.
 */
package mimeno.common.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalContent {

    /**
     * Every flag defaults to true, so a fresh Format writes every key.
     */
    public static class Format {
        public boolean type = true;
        public boolean imageId = true;
        public boolean url = true;
        public boolean text = true;
    }

    public ExternalContentType type;
    public Guid imageId;
    public String url;
    public String text;

    public static void serializeExternalContent(JsonWriter writer, ExternalContent externalContent, ExternalContent.Format externalContentFormat) {

        writer.beginObject();
        // Keys are written in the order ImageId, Type, Text, Url; with type and url set to false,
        // only ImageId and Text appear.
        if (externalContentFormat.imageId)
            writer.name("ImageId").value(externalContent.imageId);
        if (externalContentFormat.type)
            writer.name("Type").value(ExternalContentType.toInt(externalContent.type));
        if (externalContentFormat.text)
            writer.name("Text").value(externalContent.text);
        if (externalContentFormat.url)
            writer.name("Url").value(externalContent.url);
        writer.endObject();
    }

    public static void serialize(JsonWriter writer, List<ExternalContent> externalContents, Format externalContentFormat) {

        writer.beginArray();
        // externalContents must be non-null; an empty list writes an empty array.
        for (ExternalContent externalContent : externalContents) {
            serializeExternalContent(writer, externalContent, externalContentFormat);
        }
        writer.endArray();
    }

    public static ExternalContent deserialize(JSONObject jo) {

        ExternalContent externalContent = new ExternalContent();
        // optInt yields 0 when Type is missing, and 0 maps to Web; any other number makes valueOf
        // throw.
        externalContent.type = ExternalContentType.valueOf(jo.optInt("Type"));
        externalContent.imageId = JsonUtility.optGuid(jo, "ImageId");
        // A missing Text or Url key gives an empty string.
        externalContent.text = jo.optString("Text");
        externalContent.url = jo.optString("Url");
        return externalContent;
    }

    public static List<ExternalContent> deserialize(JSONArray ja) {

        List<ExternalContent> externalContents = new ArrayList<ExternalContent>();
        for (int index = 0; index < ja.length(); index ++) {
            externalContents.add(ExternalContent.deserialize(ja.optJSONObject(index)));
        }
        return externalContents;
    }
}
