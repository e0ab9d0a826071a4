/*
 * Models a news comment, which is parsed from server JSON, written as JSON for creation and passed
 * between Android components as a Parcelable. deserialize(JSONObject) builds the top-level comment
 * with deserializeCommonComment and attaches one level of reply-to comment and children, each
 * parsed without its own nested comments. serialize writes only the fields a new comment needs,
 * leaving out Id, CreatedDate and nested comments. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package mimeno.newsboard.models;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment implements Parcelable {

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    private Guid id;

    private Guid ownerId;

    private Guid newsId;

    private Guid replyToUserId;

    private Guid replyToCommentId;

    /**
     * These initial values apply to comments built locally before serialize, e.g. type Comment,
     * empty text and zero counts.
     */
    private CommentType type = CommentType.Comment;

    private String text = "";

    private long status = 0;

    private long depth = 0;

    private long childCount = 0;

    private long descendantCount = 0;

    private Date createdDate;

    /**
     * Starts as "{}", and serialize also sends "{}" whenever metadata is empty or null.
     */
    private String metadata = "{}";

    /**
     * Set only by deserialize from a nested "ReplyToComment" object, and that object carries only
     * the common fields, with no children or reply-to of its own.
     */
    private Comment replyToComment;

    /**
     * After JSON parsing this is null when the object had no "Children" key; after unparceling it
     * is never null, because the constructor always creates a list.
     */
    private List<Comment> children;

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public Guid getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Guid ownerId) {
        this.ownerId = ownerId;
    }

    public Guid getNewsId() {
        return newsId;
    }

    public void setNewsId(Guid newsId) {
        this.newsId = newsId;
    }

    public Guid getReplyToUserId() {
        return replyToUserId;
    }

    public void setReplyToUserId(Guid replyToUserId) {
        this.replyToUserId = replyToUserId;
    }

    public Guid getReplyToCommentId() {
        return replyToCommentId;
    }

    public void setReplyToCommentId(Guid replyToCommentId) {
        this.replyToCommentId = replyToCommentId;
    }

    public CommentType getType() {
        return type;
    }

    public void setType(CommentType type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getDepth() {
        return depth;
    }

    public void setDepth(long depth) {
        this.depth = depth;
    }

    public long getChildCount() {
        return childCount;
    }

    public void setChildCount(long childCount) {
        this.childCount = childCount;
    }

    public long getDescendantCount() {
        return descendantCount;
    }

    public void setDescendantCount(long descendantCount) {
        this.descendantCount = descendantCount;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Comment getReplyToComment() {
        return replyToComment;
    }

    public void setReplyToComment(Comment replyToComment) {
        this.replyToComment = replyToComment;
    }

    public List<Comment> getChildren() {
        return children;
    }

    public void setChildren(List<Comment> children) {
        this.children = children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.id);
        dest.writeSerializable(this.ownerId);
        dest.writeSerializable(this.newsId);
        dest.writeSerializable(this.replyToUserId);
        dest.writeSerializable(this.replyToCommentId);
        // type is written as its wire code (0 or 16), with -1 marking null; the reader maps it
        // back with CommentType.valueOf(int).
        dest.writeInt(this.type == null ? -1 : CommentType.toInt(this.type));
        dest.writeString(this.text);
        dest.writeLong(this.status);
        dest.writeLong(this.depth);
        dest.writeLong(this.childCount);
        dest.writeLong(this.descendantCount);
        // The date is stored as epoch milliseconds, with -1 marking a null date, and the reader
        // checks for that same -1.
        dest.writeLong(this.createdDate != null ? this.createdDate.getTime() : -1);
        dest.writeString(this.metadata);
        // The reply-to comment is written nested through its own writeToParcel, and the children
        // follow as a list.
        dest.writeParcelable(this.replyToComment, flags);
        dest.writeList(this.children);
    }

    public Comment() {
    }

    /**
     * The fields must be read in exactly the order writeToParcel wrote them, or every later field
     * reads the wrong bytes.
     */
    private Comment(Parcel in) {
        this.id = (Guid) in.readSerializable();
        this.ownerId = (Guid) in.readSerializable();
        this.newsId = (Guid) in.readSerializable();
        this.replyToUserId = (Guid) in.readSerializable();
        this.replyToCommentId = (Guid) in.readSerializable();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : CommentType.valueOf(tmpType);
        this.text = in.readString();
        this.status = in.readLong();
        this.depth = in.readLong();
        this.childCount = in.readLong();
        this.descendantCount = in.readLong();
        long tmpCreatedDate = in.readLong();
        this.createdDate = tmpCreatedDate == -1 ? null : new Date(tmpCreatedDate);
        this.metadata = in.readString();
        // Comment's own class loader is passed so that the nested reply-to comment and the
        // children can be rebuilt as Comment objects.
        this.replyToComment = in.readParcelable(Comment.class.getClassLoader());
        this.children = new ArrayList<>();
        in.readList(this.children, Comment.class.getClassLoader());
    }

    /**
     * Fills in the top-level fields first, then one level of reply-to comment and children; for
     * example a reply whose child has its own "Children" keeps only that child's common fields.
     */
    public static Comment deserialize(JSONObject jsonObject) {
        Comment comment = deserializeCommonComment(jsonObject);
        Comment replyToComment = deserializeReplyToComment(jsonObject);
        comment.setReplyToComment(replyToComment);
        List<Comment> children = deserializeChildren(jsonObject);
        comment.setChildren(children);
        return comment;
    }

    /**
     * Returns null when "Children" is absent but an empty list when it is present and not an
     * array; e.g. "Children": null passes has(), optJSONArray gives null, length becomes 0 and the
     * result is [].
     */
    private static List<Comment> deserializeChildren(JSONObject jsonObject) {
        List<Comment> result = null;
        if (jsonObject.has("Children")) {
            result = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray("Children");
            int length = jsonArray != null ? jsonArray.length() : 0;
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                Comment comment = deserializeCommonComment(obj);
                result.add(comment);
            }
        }

        return result;
    }

    /**
     * Copies the flat fields with opt getters, so absent numbers become 0. A missing Type gives 0,
     * which means Comment, while any Type other than 0 or 16 throws NotSupportedException from
     * CommentType.valueOf and aborts the whole parse.
     */
    private static Comment deserializeCommonComment(JSONObject obj) {
        Comment comment = new Comment();
        comment.setId(JsonUtility.optGuid(obj, "Id"));
        comment.setOwnerId(JsonUtility.optGuid(obj, "OwnerId"));
        comment.setNewsId(JsonUtility.optGuid(obj, "NewsId"));
        comment.setReplyToUserId(JsonUtility.optGuid(obj, "ReplyToUserId"));
        comment.setReplyToCommentId(JsonUtility.optGuid(obj, "ReplyToCommentId"));
        comment.setType(CommentType.valueOf(obj.optInt("Type")));
        comment.setText(obj.optString("Text"));
        comment.setStatus(obj.optLong("Status"));
        comment.setDepth(obj.optLong("Depth"));
        comment.setChildCount(obj.optLong("ChildCount"));
        comment.setDescendantCount(obj.optLong("DescendantCount"));
        // An absent CreatedDate reaches the converter as an empty string.
        comment.setCreatedDate(DateTimeUtility.covertStringToDate(obj.optString("CreatedDate")));
        // A missing Metadata key gives "" here, not the "{}" a new Comment starts with.
        comment.setMetadata(obj.optString("Metadata"));
        return comment;
    }

    /**
     * Returns null when "ReplyToComment" is absent, JSON null or not an object.
     */
    private static Comment deserializeReplyToComment(JSONObject jsonObject) {
        JSONObject obj = jsonObject.optJSONObject("ReplyToComment");
        return obj != null ? deserializeCommonComment(obj) : null;
    }

    /**
     * Each element goes through the full deserialize, so comments in the array carry their
     * reply-to comment and children.
     */
    public static ArrayList<Comment> deserialize(JSONArray jsonArray) {
        ArrayList<Comment> comments = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject obj = jsonArray.optJSONObject(i);
            Comment comment = deserialize(obj);
            comments.add(comment);
        }

        return comments;
    }

    /**
     * Writes name/value pairs into an object the caller has already opened; a null comment writes
     * nothing, so CreateComment would send an empty object. Id and CreatedDate are not written.
     */
    public static void serialize(JsonWriter writer, Comment comment) {
        if (comment != null) {
            Guid ownerId = comment.getOwnerId();
            // A null or empty Guid is sent as Guid.empty, so every id key is always present in the
            // body.
            writer.name("OwnerId").value(Guid.isNullOrEmpty(ownerId) ? Guid.empty : ownerId);

            Guid newsId = comment.getNewsId();
            writer.name("NewsId").value(Guid.isNullOrEmpty(newsId) ? Guid.empty : newsId);

            Guid replyToUserId = comment.getReplyToUserId();
            writer.name("ReplyToUserId").value(Guid.isNullOrEmpty(replyToUserId) ? Guid.empty : replyToUserId);

            Guid replyToCommentId = comment.getReplyToCommentId();
            writer.name("ReplyToCommentId").value(Guid.isNullOrEmpty(replyToCommentId) ? Guid.empty : replyToCommentId);

            // The type goes out as its wire code, e.g. Like is written as 16.
            writer.name("Type").value(CommentType.toInt(comment.getType()));

            writer.name("Text").value(comment.getText());

            writer.name("Status").value(comment.getStatus());

            writer.name("Depth").value(comment.getDepth());

            writer.name("ChildCount").value(comment.getChildCount());

            writer.name("DescendantCount").value(comment.getDescendantCount());

            String metaData = comment.getMetadata();
            // Null or empty metadata is sent as "{}".
            writer.name("Metadata").value(TextUtils.isEmpty(metaData) ? "{}" : metaData);
        }
    }
}
