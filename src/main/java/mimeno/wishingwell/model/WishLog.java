/*
 * Holds one log entry of a wish: ids, a type, text, attachment JSON strings, the creation time and
 * a local send state. It travels between Android components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and the type
 * crosses as its integer code. The decoded attachment field is not put into the parcel;
 * deserializeAttachment rebuilds an attachment from AttachmentsJson when that field is null.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WishLog implements Parcelable {
    private Guid Id;
    private Guid WishId;
    private Guid CreatorUserId;
    private WishLogType Type;
    private String Text;
    private String AttachmentsJson;
    private String AttachmentsPreviewJson;
    private Date CreatedTime;

    private Attachment attachment;

    /**
     * Local delivery state, one of the MESSAGE_SEND_STATE constants below.
     */
    private int sendState;

    /*日志消息发送状态，发送完成*/
    public static final int MESSAGE_SEND_STATE_SENT = 0;
    /*日志消息发送状态，发送中*/
    public static final int MESSAGE_SEND_STATE_SENDING = 1;
    /*日志消息发送状态，发送失败*/
    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;

    /**
     * Starts with type Unknown, empty text and attachment JSON, and the sent state; the ids,
     * AttachmentsPreviewJson and CreatedTime stay null.
     */
    public WishLog()
    {
        Type = WishLogType.Unknown;
        Text = "";
        AttachmentsJson ="";
        sendState = MESSAGE_SEND_STATE_SENT;
    }

    /**
     * Reads in the same order as writeToParcel, so changing one side without the other shifts
     * every later field. The type goes through WishLogType.valueOf, so an unrecognised code
     * becomes Unknown.
     */
    public WishLog(Parcel in) {

        Id = (Guid) in.readSerializable();
        WishId =(Guid) in.readSerializable();
        CreatorUserId =(Guid) in.readSerializable();
        Type = WishLogType.valueOf(in.readInt());
        Text = in.readString();
        AttachmentsJson = in.readString();
        AttachmentsPreviewJson = in.readString();
        CreatedTime = (Date) in.readSerializable();
        sendState = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeSerializable(WishId);
        dest.writeSerializable(CreatorUserId);
        // Writes the type as its integer code; Unknown writes -1, which reads back as Unknown.
        dest.writeInt(Type.toInt());
        dest.writeString(Text);
        dest.writeString(AttachmentsJson);
        dest.writeString(AttachmentsPreviewJson);
        dest.writeSerializable(CreatedTime);
        dest.writeInt(sendState);
    }
    
    /**
     * Parcelable factory; createFromParcel hands off to the Parcel constructor above.
     */
    public static final Creator<WishLog> CREATOR = new Creator<WishLog>() {
        @Override
        public WishLog createFromParcel(Parcel in) {
            return new WishLog(in);
        }

        @Override
        public WishLog[] newArray(int size) {
            return new WishLog[size];
        }
    };

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getWishId() {
        return WishId;
    }

    public void setWishId(Guid wishId) {
        WishId = wishId;
    }

    public Guid getCreatorUserId() {
        return CreatorUserId;
    }

    public void setCreatorUserId(Guid creatorUserId) {
        CreatorUserId = creatorUserId;
    }

    public WishLogType getType() {
        return Type;
    }

    public void setType(WishLogType type) {
        Type = type;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getAttachmentsJson() {
        return AttachmentsJson;
    }

    public void setAttachmentsJson(String attachmentsJson) {
        AttachmentsJson = attachmentsJson;
    }

    public String getAttachmentsPreviewJson() {
        return AttachmentsPreviewJson;
    }

    public void setAttachmentsPreviewJson(String attachmentsPreviewJson) {
        AttachmentsPreviewJson = attachmentsPreviewJson;
    }

    public Date getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        CreatedTime = createdTime;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
    
    public int getSendState() {
        return sendState;
    }
    
    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    /**
     * Returns the attachment already set, if any. Otherwise it parses AttachmentsJson and takes
     * the first attachment of the list. Empty JSON or an empty list gives null. The parsed result
     * is returned but not stored on the log, so each such call parses again.
     */
    public static  Attachment deserializeAttachment(WishLog wishLog){
        Attachment attachment = wishLog.getAttachment();
        if(attachment == null)
        {
            String attachmentsJson = wishLog.getAttachmentsJson();
            if(!TextUtils.isEmpty(attachmentsJson)){
                JSONObject attachmentJsonObj = JsonUtility.parseJsonObject(attachmentsJson);
                List<Attachment> list  = Attachment.deserialize(attachmentJsonObj);

                if(list != null && !list.isEmpty()){
                    attachment = list.get(0);
                }
            }
        }

        return attachment;
    }

}
