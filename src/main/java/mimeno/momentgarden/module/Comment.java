/*
 * Models one comment on a moment and converts it to and from JSON. Serialization goes through a
 * JsonWriter and writes only the fields a Format enables. Deserialization reads every field from
 * an org.json object, so the two sides do not cover the same fields. Both list methods delegate
 * item by item to the single-object methods, and the type travels as the integer code from
 * CommentType.
 */
package mimeno.momentgarden.module;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {
    public Guid id;
    public Guid ownerId;
    public Date createdDate;
    public Guid momentId;
    /**
     * These defaults hold only until deserialize, which overwrites both from the JSON.
     */
    public Guid replyToUserId = Guid.empty;
    public CommentType type = CommentType.Comment;
    public String text;
    public long status;
    public String metadata;
    /**
     * Serialization and deserialization never touch this field, so it is not part of the JSON in
     * either direction.
     */
    public TextView nameTextView;

    /**
     * Per-field switches for serializeComment. A default Format leaves out Id and CreatedDate and
     * writes the other seven fields.
     */
    public static class Format {
        public boolean id;
        public boolean ownerId;
        public boolean momentId;
        public boolean type;
        public boolean text;
        public boolean status;
        public boolean createdDate;
        public boolean metadata;
        public boolean replyToUserId;

        public Format() {
            this.id = false;
            this.ownerId = true;
            this.momentId = true;
            this.type = true;
            this.text = true;
            this.status = true;
            this.createdDate = false;
            this.metadata = true;
            this.replyToUserId = true;
        }


    }

    /**
     * Writes one object whose keys follow this fixed order and skips any field whose flag is
     * false. With a default Format the first key is OwnerId.
     */
    public static void serializeComment(JsonWriter jsonWriter, Comment comment, Format commentFormat) {
        jsonWriter.beginObject();
        if (commentFormat.id) jsonWriter.name("Id").value(comment.id);
        if (commentFormat.ownerId) jsonWriter.name("OwnerId").value(comment.ownerId);
        if (commentFormat.momentId) jsonWriter.name("MomentId").value(comment.momentId);
        if (commentFormat.type) jsonWriter.name("Type").value(CommentType.toInt(comment.type));
        if (commentFormat.text) jsonWriter.name("Text").value(comment.text);
        if (commentFormat.status) jsonWriter.name("Status").value(comment.status);
        // The date is turned into a string here rather than passed to the writer as a Date.
        if (commentFormat.createdDate)
            jsonWriter.name("CreatedDate").value(DateTimeUtility.getDateTimeString(comment.createdDate));
        if (commentFormat.metadata) jsonWriter.name("Metadata").value(comment.metadata);
        if (commentFormat.replyToUserId)
            jsonWriter.name("ReplyToUserId").value(comment.replyToUserId);

        jsonWriter.endObject();
    }

    public static void serialize(JsonWriter jsonWriter, List<Comment> commentList, Format commentFormat) {
        jsonWriter.beginArray();
        for (Comment comment : commentList) {
            Comment.serializeComment(jsonWriter, comment, commentFormat);
        }
        jsonWriter.endArray();
    }

    /**
     * A missing Type reads as 0 and becomes CommentType.Comment. Any code other than 0 or 16
     * throws, and through the array overload that stops the whole list.
     */
    public static Comment deserialize(JSONObject commentJson) {
        Comment comment = new Comment();
        comment.id = JsonUtility.optGuid(commentJson, "Id");
        comment.createdDate = DateTimeUtility.covertStringToDate(commentJson.optString("CreatedDate"));
        comment.ownerId = JsonUtility.optGuid(commentJson, "OwnerId");
        comment.momentId = JsonUtility.optGuid(commentJson, "MomentId");
        comment.replyToUserId = JsonUtility.optGuid(commentJson, "ReplyToUserId");
        comment.type = CommentType.valueOf(commentJson.optInt("Type"));
        comment.text = commentJson.optString("Text");
        comment.status = commentJson.optLong("Status");
        comment.metadata = commentJson.optString("Metadata");
        return comment;
    }

    public static List<Comment> deserialize(JSONArray commentArrayJson) {
        List<Comment> commentList = new ArrayList<>();

        for (int i = 0; i < commentArrayJson.length(); ++i) {
            commentList.add(Comment.deserialize(commentArrayJson.optJSONObject(i)));
        }
        return commentList;
    }
}
