/*
 * Parcelable record of one appointment invitation that keeps old and new values of the name,
 * description, address, begin time and end time side by side, with the new full-day flag. An
 * instance is built from a server JSON object by deserializeObject or restored from a Parcel, and
 * writeToParcel and the Parcel constructor must handle the fields in the same order. Equality and
 * hashing use only id and appointmentId.
 */
package mimeno.calendarcenter.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Plain getters and setters expose every field; none of them validates or converts its value.
 */
public class AppointmentInvitation implements Parcelable {
    private Guid id;
    private Guid userId;
    private Guid appointmentId;
    /**
     * Filled from the JSON key "ResponseStatus", not a key matching the field name.
     */
    private int appointmentInvitationResponseStatus;
    private int kind;
    private String appointmentOldName;
    private String appointmentNewName;

    private String appointmentOldDescription;
    private String appointmentNewDescription;

    private String appointmentOldAddress;
    private String appointmentNewAddress;

    /**
     * Times stay strings exactly as received; nothing here parses or checks their format.
     */
    private String appointmentOldBeginTime;
    private String appointmentNewBeginTime;

    private String appointmentOldEndTime;
    private String appointmentNewEndTime;

    /**
     * The only boolean field; it travels through a Parcel as one byte written last.
     */
    private boolean appointmentNewIsFullDay;
    private String createdTime;
    private String lastModifiedTime;

    /**
     * Unlike the other strings, this stays null when the JSON has no "Text" key.
     */
    private String text;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format: the Parcel constructor reads the same sequence,
        // so adding, removing or reordering a field must change both places together.
        dest.writeSerializable(this.id);
        dest.writeSerializable(this.userId);
        dest.writeSerializable(this.appointmentId);
        dest.writeInt(this.appointmentInvitationResponseStatus);
        dest.writeInt(this.kind);
        dest.writeString(this.appointmentOldName);
        dest.writeString(this.appointmentNewName);
        dest.writeString(this.appointmentOldDescription);
        dest.writeString(this.appointmentNewDescription);
        dest.writeString(this.appointmentOldAddress);
        dest.writeString(this.appointmentNewAddress);
        dest.writeString(this.appointmentOldBeginTime);
        dest.writeString(this.appointmentNewBeginTime);
        dest.writeString(this.appointmentOldEndTime);
        dest.writeString(this.appointmentNewEndTime);
        dest.writeString(this.createdTime);
        dest.writeString(this.lastModifiedTime);
        dest.writeString(this.text);
        // Written as 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(this.appointmentNewIsFullDay ? (byte) 1 : (byte) 0);
    }

    public AppointmentInvitation() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; swapping two readString calls
     * would silently swap the two values, since all of them are strings.
     */
    protected AppointmentInvitation(Parcel in) {
        this.id = (Guid) in.readSerializable();
        this.userId = (Guid) in.readSerializable();
        this.appointmentId = (Guid) in.readSerializable();
        this.appointmentInvitationResponseStatus = in.readInt();
        this.kind = in.readInt();
        this.appointmentOldName = in.readString();
        this.appointmentNewName = in.readString();
        this.appointmentOldDescription = in.readString();
        this.appointmentNewDescription = in.readString();
        this.appointmentOldAddress = in.readString();
        this.appointmentNewAddress = in.readString();
        this.appointmentOldBeginTime = in.readString();
        this.appointmentNewBeginTime = in.readString();
        this.appointmentOldEndTime = in.readString();
        this.appointmentNewEndTime = in.readString();
        this.createdTime = in.readString();
        this.lastModifiedTime = in.readString();
        this.text = in.readString();
        this.appointmentNewIsFullDay = in.readByte() != 0;
    }

    /**
     * Required by Parcelable so Android can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AppointmentInvitation> CREATOR = new Creator<AppointmentInvitation>() {
        @Override
        public AppointmentInvitation createFromParcel(Parcel source) {
            return new AppointmentInvitation(source);
        }

        @Override
        public AppointmentInvitation[] newArray(int size) {
            return new AppointmentInvitation[size];
        }
    };

    /**
     * Maps server JSON keys onto a new instance. Missing int keys give 0, missing strings give ""
     * and a missing "AppointmentNewIsFullDay" gives false; for example an object holding only
     * "Kind": 64 yields kind 64, response status 0 and every name "". The Guid fields depend on
     * JsonUtility.optGuid.
     */
    public static AppointmentInvitation deserializeObject(JSONObject jsonObject) {
        AppointmentInvitation entity = new AppointmentInvitation();
        entity.setId(JsonUtility.optGuid(jsonObject, "Id"));
        entity.setUserId(JsonUtility.optGuid(jsonObject, "UserId"));
        entity.setAppointmentId(JsonUtility.optGuid(jsonObject, "AppointmentId"));
        entity.setAppointmentInvitationResponseStatus(jsonObject.optInt("ResponseStatus"));
        entity.setKind(jsonObject.optInt("Kind"));
        entity.setAppointmentOldName(jsonObject.optString("AppointmentOldName"));
        entity.setAppointmentNewName(jsonObject.optString("AppointmentNewName"));
        entity.setAppointmentOldDescription(jsonObject.optString("AppointmentOldDescription"));
        entity.setAppointmentNewDescription(jsonObject.optString("AppointmentNewDescription"));
        entity.setAppointmentOldAddress(jsonObject.optString("AppointmentOldAddress"));
        entity.setAppointmentNewAddress(jsonObject.optString("AppointmentNewAddress"));
        entity.setAppointmentOldBeginTime(jsonObject.optString("AppointmentOldBeginTime"));
        entity.setAppointmentNewBeginTime(jsonObject.optString("AppointmentNewBeginTime"));
        entity.setAppointmentOldEndTime(jsonObject.optString("AppointmentOldEndTime"));
        entity.setAppointmentNewEndTime(jsonObject.optString("AppointmentNewEndTime"));
        entity.setCreatedTime(jsonObject.optString("CreatedTime"));
        entity.setLastModifiedTime(jsonObject.optString("LastModifiedTime"));
        entity.setAppointmentNewIsFullDay(jsonObject.optBoolean("AppointmentNewIsFullDay"));
        // The has check keeps text null when the key is absent, so callers can tell missing text
        // from text that is present.
        if (jsonObject.has("Text")) {
            entity.setText(jsonObject.optString("Text"));
        }
        return entity;
    }

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public Guid getUserId() {
        return userId;
    }

    public void setUserId(Guid userId) {
        this.userId = userId;
    }

    public Guid getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Guid appointmentId) {
        this.appointmentId = appointmentId;
    }

    public int getAppointmentInvitationResponseStatus() {
        return appointmentInvitationResponseStatus;
    }

    public void setAppointmentInvitationResponseStatus(int appointmentInvitationResponseStatus) {
        this.appointmentInvitationResponseStatus = appointmentInvitationResponseStatus;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getAppointmentOldName() {
        return appointmentOldName;
    }

    public void setAppointmentOldName(String appointmentOldName) {
        this.appointmentOldName = appointmentOldName;
    }

    public String getAppointmentNewName() {
        return appointmentNewName;
    }

    public void setAppointmentNewName(String appointmentNewName) {
        this.appointmentNewName = appointmentNewName;
    }

    public String getAppointmentOldDescription() {
        return appointmentOldDescription;
    }

    public void setAppointmentOldDescription(String appointmentOldDescription) {
        this.appointmentOldDescription = appointmentOldDescription;
    }

    public String getAppointmentNewDescription() {
        return appointmentNewDescription;
    }

    public void setAppointmentNewDescription(String appointmentNewDescription) {
        this.appointmentNewDescription = appointmentNewDescription;
    }

    public String getAppointmentOldAddress() {
        return appointmentOldAddress;
    }

    public void setAppointmentOldAddress(String appointmentOldAddress) {
        this.appointmentOldAddress = appointmentOldAddress;
    }

    public String getAppointmentNewAddress() {
        return appointmentNewAddress;
    }

    public void setAppointmentNewAddress(String appointmentNewAddress) {
        this.appointmentNewAddress = appointmentNewAddress;
    }

    public String getAppointmentOldBeginTime() {
        return appointmentOldBeginTime;
    }

    public void setAppointmentOldBeginTime(String appointmentOldBeginTime) {
        this.appointmentOldBeginTime = appointmentOldBeginTime;
    }

    public String getAppointmentNewBeginTime() {
        return appointmentNewBeginTime;
    }

    public void setAppointmentNewBeginTime(String appointmentNewBeginTime) {
        this.appointmentNewBeginTime = appointmentNewBeginTime;
    }

    public String getAppointmentOldEndTime() {
        return appointmentOldEndTime;
    }

    public void setAppointmentOldEndTime(String appointmentOldEndTime) {
        this.appointmentOldEndTime = appointmentOldEndTime;
    }

    public String getAppointmentNewEndTime() {
        return appointmentNewEndTime;
    }

    public void setAppointmentNewEndTime(String appointmentNewEndTime) {
        this.appointmentNewEndTime = appointmentNewEndTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isAppointmentNewIsFullDay() {
        return appointmentNewIsFullDay;
    }

    public void setAppointmentNewIsFullDay(boolean appointmentNewIsFullDay) {
        this.appointmentNewIsFullDay = appointmentNewIsFullDay;
    }

    /**
     * Two invitations are equal when they are the same class and both id and appointmentId match,
     * with null matching null; every other field is ignored, so two invitations with the same ids
     * but different text compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppointmentInvitation that = (AppointmentInvitation) o;
        // Each negated clause is true when the two values are both null or equal.
        return !(getId() != null ? !getId().equals(that.getId()) : that.getId() != null) && !(getAppointmentId() != null ? !getAppointmentId().equals(that.getAppointmentId()) : that.getAppointmentId() != null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, with null counted as 0: an id hash of 2 and an
        // appointmentId hash of 5 give 31 * 2 + 5 = 67.
        int result = getId() != null ? getId().hashCode() : 0;
        return 31 * result + (getAppointmentId() != null ? getAppointmentId().hashCode() : 0);
    }
}
