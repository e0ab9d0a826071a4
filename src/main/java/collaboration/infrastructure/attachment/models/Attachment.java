package collaboration.infrastructure.attachment.models;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A file, record, location, business card or Skype meeting sent with a message, task log, moment
 * or wish. On the wire it is one object of an "Attachments" array:
 * {"Attachments":[{"Id":..,"Name":..,"Mime":..,"Size":..,"Duration":..,"Width":..,"Height":..}]},
 * with "Address", "Latitude", "Longitude" for a location, "BusinessCard" for a card, "MeetingUrl"
 * and "JoinConferenceUrl" for a meeting, and "CreatorUserId", "CreatedTime" where the server keeps
 * them. The view fields and the listener are the screen's own, never serialized.
 */
public class Attachment {

    public Guid id = Guid.empty;
    public String name = "";
    public String mimeType = "";
    public AttachmentType type = AttachmentType.UNKNOWN;
    public long size;
    /**
     * Seconds, for records and other media.
     */
    public float duration;
    public int width;
    public int height;

    public Guid CreatorUserId = Guid.empty;
    public Date CreatedDate;

    public String address;
    public double latitude;
    public double longitude;
    public String BusinessCard;
    public String meetingUrl;
    public String joinConferenceUrl;

    public Guid MessageId;
    /**
     * The task log entry the attachment came with, in the list of a task's attachments.
     */
    public com.garmedor.taskforce.entity.TaskLog taskLog;

    public DownloadStatus status = DownloadStatus.NOTDOWNLOAD;
    public AttachmentStatus attachmentStatus = AttachmentStatus.NONE;
    public AttachmentStatusListener listener;

    public ProgressBar progressBar;
    public TextView progressText;
    public TextView fileStatus;
    public View multimediaDownGroup;
    public Object viewHolder;
    public int position;
    public int isEndType;

    /**
     * Makes sure the directory an attachment screen downloads into exists.
     */
    public static void initialize(String attachmentDirectory) {
        if (TextUtils.isEmpty(attachmentDirectory)) {
            return;
        }
        File directory = new File(attachmentDirectory);
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.error("Attachment", "Failed to create attachment directory " + attachmentDirectory);
        }
    }

    /**
     * Reads the "Attachments" array of json; null when json is null, an empty list when it holds no
     * array. Entries that are not objects are skipped.
     */
    public static ArrayList<Attachment> deserialize(JSONObject json) {
        if (json == null) {
            return null;
        }
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        JSONArray array = json.optJSONArray("Attachments");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    attachments.add(deserializeAttachment(item));
                }
            }
        }
        return attachments;
    }

    public static Attachment deserializeAttachment(JSONObject json) {
        Attachment attachment = new Attachment();
        attachment.id = JsonUtility.optGuid(json, "Id");
        attachment.name = json.optString("Name");
        attachment.mimeType = json.optString("Mime");
        attachment.type = AttachmentType.fromMimeType(attachment.mimeType);
        attachment.size = json.optLong("Size");
        attachment.duration = (float) json.optDouble("Duration", 0);
        attachment.width = json.optInt("Width");
        attachment.height = json.optInt("Height");
        if (json.has("CreatorUserId")) {
            attachment.CreatorUserId = JsonUtility.optGuid(json, "CreatorUserId");
        }
        String createdTime = json.optString("CreatedTime");
        if (!TextUtils.isEmpty(createdTime)) {
            attachment.CreatedDate = DateTimeUtility.covertStringToDate(createdTime);
        }
        if (json.has("Address")) {
            attachment.address = json.optString("Address");
        }
        attachment.latitude = json.optDouble("Latitude", 0);
        attachment.longitude = json.optDouble("Longitude", 0);
        if (json.has("BusinessCard")) {
            attachment.BusinessCard = json.optString("BusinessCard");
        }
        if (json.has("MeetingUrl")) {
            attachment.meetingUrl = json.optString("MeetingUrl");
        }
        if (json.has("JoinConferenceUrl")) {
            attachment.joinConferenceUrl = json.optString("JoinConferenceUrl");
        }
        return attachment;
    }

    /**
     * Writes {"Attachments":[...]} in list order; optional fields only when set.
     */
    public static void serialize(JsonWriter writer, List<Attachment> attachments) {
        writer.beginObject();
        writer.name("Attachments");
        writer.beginArray();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                writer.beginObject();
                writer.name("Id").value(attachment.id == null ? Guid.empty : attachment.id);
                writer.name("Name").value(attachment.name == null ? "" : attachment.name);
                writer.name("Mime").value(attachment.mimeType == null ? "" : attachment.mimeType);
                writer.name("Size").value(attachment.size);
                writer.name("Duration").value((double) attachment.duration);
                writer.name("Width").value(attachment.width);
                writer.name("Height").value(attachment.height);
                if (!Guid.isNullOrEmpty(attachment.CreatorUserId)) {
                    writer.name("CreatorUserId").value(attachment.CreatorUserId);
                }
                if (attachment.CreatedDate != null) {
                    writer.name("CreatedTime").value(attachment.CreatedDate);
                }
                if (attachment.type == AttachmentType.LOCATION
                        || AttachmentType.fromMimeType(attachment.mimeType) == AttachmentType.LOCATION) {
                    writer.name("Address").value(attachment.address == null ? "" : attachment.address);
                    writer.name("Latitude").value(attachment.latitude);
                    writer.name("Longitude").value(attachment.longitude);
                }
                if (attachment.BusinessCard != null) {
                    writer.name("BusinessCard").value(attachment.BusinessCard);
                }
                if (attachment.meetingUrl != null) {
                    writer.name("MeetingUrl").value(attachment.meetingUrl);
                }
                if (attachment.joinConferenceUrl != null) {
                    writer.name("JoinConferenceUrl").value(attachment.joinConferenceUrl);
                }
                writer.endObject();
            }
        }
        writer.endArray();
        writer.endObject();
    }

    /**
     * The pixel size of an image file without decoding it: {width, height}, {0, 0} when the file
     * is not an image.
     */
    public static int[] getBitmapWidthAndHeight(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attachment)) {
            return false;
        }
        Attachment other = (Attachment) obj;
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
