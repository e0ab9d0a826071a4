/*
 * Models a moment, with its media, location, nested comments and likes, and converts it to and
 * from JSON. serialize writes through a JsonWriter only the fields its Format enables. It recurses
 * into Comment.serialize for the two comment lists, each with its own Comment.Format. deserialize
 * reads the fields from an org.json object, parses the embedded external content, and builds both
 * lists through Comment.deserialize. The list overloads loop over the single-object methods.
 */
package mimeno.momentgarden.module;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.text.TextUtils;

import mimeno.common.entity.ExternalContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Moment {
    public Guid id;
    public Date commentsTimestamp;
    public Date likesTimestamp;
    public Date createdDate;
    public Guid ownerId;
    public Guid parentId;
    public MomentType type = MomentType.Moment;
    public String text;
    /**
     * Holds the image ids as a JSON array string. serialize writes it as a string value, and
     * convertImageListStringToList turns it into Guids.
     */
    public String imageList;
    public Guid thumbnailId;
    public Guid audio;
    public Guid video;
    public long status;
    public long longitude;
    public long latitude;
    public boolean isLocationDetected;
    public boolean visibility;
    public String metadata = "";
    public boolean commentsHasMore;
    public ExternalContent externalContent;
    public List<Comment> comments;
    public List<Comment> likes;
    public String attachmentsJson;
    /**
     * Only deserialize fills this field. serialize has no flag for it, so it never goes out.
     */
    public int popularValue;

    /**
     * Each array element is read as a string and parsed into a Guid, so a two-element array gives
     * a two-element list and an empty array gives an empty list.
     */
    public static ArrayList<Guid> convertImageListStringToList(String imageListString) {
        JSONArray imageArrayJson = JsonUtility.parseJsonArray(imageListString);
        ArrayList<Guid> imageList = new ArrayList<Guid>();
        for (int i = 0; i < imageArrayJson.length(); ++i) {
            imageList.add(Guid.parse(imageArrayJson.optString(i)));
        }
        return imageList;
    }

    /**
     * Scale of the stored longitude and latitude: degrees times this, e.g. 31.2305 is 3123050000.
     */
    public static final double LocationZoom = 1e8;

    /**
     * Every flag starts false and both nested formats start null, so a new Format makes serialize
     * write an empty object. Set only the fields to send.
     */
    public static class Format {
        public boolean id;
        public boolean commentsTimestamp;
        public boolean likesTimestamp;
        public boolean createdDate;
        public boolean ownerId;
        public boolean parentId;
        public boolean type;
        public boolean text;
        public boolean imageList;
        public boolean thumbnailId;
        public boolean audio;
        public boolean video;
        public boolean status;
        public boolean longitude;
        public boolean latitude;
        public boolean isLocationDetected;
        public boolean visibility;
        public boolean metadata;
        public boolean commentsHasMore;
        /**
         * Null leaves out the Comments key; otherwise each comment is written with this format.
         */
        public Comment.Format commentFormat;
        /**
         * Same rule as commentFormat, applied to the Likes key.
         */
        public Comment.Format likeFormat;
        public boolean externalContent;
        public boolean attachmentsJson;
    }


    /**
     * Keys are written in this fixed order, and the nested comment and like arrays come last,
     * after the scalar fields.
     */
    public static void serialize(JsonWriter jsonWriter, Moment moment, Format momentFormat) {
        jsonWriter.beginObject();
        if (momentFormat.id) jsonWriter.name("Id").value(moment.id);
        if (momentFormat.ownerId) jsonWriter.name("OwnerId").value(moment.ownerId);
        if (momentFormat.parentId) jsonWriter.name("ParentId").value(moment.parentId);
        if (momentFormat.type) jsonWriter.name("Type").value(MomentType.toInt(moment.type));
        if (momentFormat.text) jsonWriter.name("Text").value(moment.text);
        if (momentFormat.imageList) jsonWriter.name("ImageList").value(moment.imageList);
        if (momentFormat.thumbnailId) jsonWriter.name("ThumbnailId").value(moment.thumbnailId);
        if (momentFormat.audio) jsonWriter.name("Audio").value(moment.audio);
        if (momentFormat.video) jsonWriter.name("Video").value(moment.video);
        if (momentFormat.status) jsonWriter.name("Status").value(moment.status);
        // The long fields already hold degrees times LocationZoom, so they are written as they
        // are and deserialize reads them back unchanged.
        if (momentFormat.longitude)
            jsonWriter.name("Longitude").value(moment.longitude);
        if (momentFormat.latitude)
            jsonWriter.name("Latitude").value(moment.latitude);
        if (momentFormat.isLocationDetected)
            jsonWriter.name("IsLocationDetected").value(moment.isLocationDetected);
        if (momentFormat.visibility) jsonWriter.name("Visibility").value(moment.visibility);
        if (momentFormat.commentsTimestamp)
            jsonWriter.name("CommentsTimestamp").value(moment.commentsTimestamp);
        if (momentFormat.likesTimestamp)
            jsonWriter.name("LikesTimestamp").value(moment.likesTimestamp);
        if (momentFormat.createdDate)
            jsonWriter.name("CreatedDate").value(moment.createdDate);
        if (momentFormat.externalContent) {
            // The external content is built in its own writer, and its closed text is stored as a
            // string value. The JSON therefore holds it as an escaped string, not a nested object.
            // deserialize matches this by reading it with optString and parsing it again.
            JsonWriter externalContentJsonWriter = new JsonWriter();
            ExternalContent.Format externalContentFormat = new ExternalContent.Format();
            ExternalContent.serializeExternalContent(externalContentJsonWriter, moment.externalContent, externalContentFormat);
            jsonWriter.name("ExternalContent").value(externalContentJsonWriter.close());
        }
        if (momentFormat.metadata) jsonWriter.name("Metadata").value(moment.metadata);
        if (momentFormat.commentsHasMore)
            jsonWriter.name("CommentsHasMore").value(moment.commentsHasMore);
        if (momentFormat.attachmentsJson)
            jsonWriter.name("AttachmentsJson").value(moment.attachmentsJson);

        // Both the format and the list must be non-null. A moment whose comments were never loaded
        // writes no Comments key even when commentFormat is set.
        if (momentFormat.commentFormat != null && moment.comments != null) {
            jsonWriter.name("Comments");
            Comment.serialize(jsonWriter, moment.comments, momentFormat.commentFormat);
        }

        if (momentFormat.likeFormat != null && moment.likes != null) {
            jsonWriter.name("Likes");
            Comment.serialize(jsonWriter, moment.likes, momentFormat.likeFormat);
        }

        jsonWriter.endObject();
    }

    public static void serialize(JsonWriter jsonWriter, List<Moment> momentList, Format momentFormat) {
        jsonWriter.beginArray();
        for (Moment moment : momentList) {
            Moment.serialize(jsonWriter, moment, momentFormat);
        }
        jsonWriter.endArray();
    }


    /**
     * Reads every scalar field regardless of which flags were used to write it. Absent keys fall
     * back to the org.json opt defaults, such as 0 for Type, which maps to MomentType.Moment, and
     * false for the booleans.
     */
    public static Moment deserialize(JSONObject commentJson) {
        Moment moment = new Moment();
        moment.id = JsonUtility.optGuid(commentJson, "Id");
        moment.commentsTimestamp = DateTimeUtility.covertStringToDate(commentJson.optString("CommentsTimestamp"));
        moment.likesTimestamp = DateTimeUtility.covertStringToDate(commentJson.optString("LikesTimestamp"));
        moment.createdDate = DateTimeUtility.covertStringToDate(commentJson.optString("CreatedDate"));
        moment.ownerId = JsonUtility.optGuid(commentJson, "OwnerId");
        moment.parentId = JsonUtility.optGuid(commentJson, "ParentId");
        moment.type = MomentType.valueOf(commentJson.optInt("Type"));
        moment.text = commentJson.optString("Text");
        moment.imageList = commentJson.optString("ImageList");
        moment.thumbnailId = JsonUtility.optGuid(commentJson, "ThumbnailId");
        moment.audio = JsonUtility.optGuid(commentJson, "Audio");
        moment.video = JsonUtility.optGuid(commentJson, "Video");
        moment.status = commentJson.optLong("Status");
        moment.longitude = commentJson.optLong("Longitude");
        moment.latitude = commentJson.optLong("Latitude");
        moment.isLocationDetected = commentJson.optBoolean("IsLocationDetected");
        moment.visibility = commentJson.optBoolean("Visibility");
        moment.metadata = commentJson.optString("Metadata");
        moment.attachmentsJson = commentJson.optString("AttachmentsJson");
        moment.popularValue = commentJson.optInt("PopularValue");

        // Parse failures are logged and swallowed, leaving externalContent null so the rest of the
        // moment still loads. A missing or empty value also leaves it null.
        if (commentJson.has("ExternalContent")) {
            String externalContentString = commentJson.optString("ExternalContent");
            if(!TextUtils.isEmpty(externalContentString)) {
                try {
                    JSONObject externalContentJson = JsonUtility.parseJsonObject(externalContentString);
                    moment.externalContent = ExternalContent.deserialize(externalContentJson);
                } catch (Exception ex) {
                    Logger.error("Moment", "Failed to parse externalContent : " + externalContentString, ex);
                }
            }
        }

        // Without a Comments array the field stays null rather than becoming an empty list, and
        // serialize then treats it as nothing to write.
        JSONArray commentArrayJson = commentJson.optJSONArray("Comments");
        if (commentArrayJson != null) {
            moment.comments = Comment.deserialize(commentArrayJson);
        }

        // Likes use the same Comment model and parser as comments.
        JSONArray likeArrayJson = commentJson.optJSONArray("Likes");
        if (likeArrayJson != null) {
            moment.likes = Comment.deserialize(likeArrayJson);
        }

        return moment;
    }

    /**
     * An element with an unknown Type makes MomentType.valueOf throw, so one bad item fails the
     * whole array rather than being skipped.
     */
    public static List<Moment> deserialize(JSONArray momentArrayJson) {
        List<Moment> momentList = new ArrayList<>();

        for (int i = 0; i < momentArrayJson.length(); ++i) {
            momentList.add(Moment.deserialize(momentArrayJson.optJSONObject(i)));
        }
        return momentList;
    }
}
