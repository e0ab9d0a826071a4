/*
 * Parcelable record of one participant in an appointment: who they are, their role, their response
 * status, the response text and time, and when the record was created. An instance is built from
 * server JSON by deserializeObject or restored from a Parcel, and the write and read sides must
 * keep the same field order.
 */
package mimeno.calendarcenter.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * No equals or hashCode is defined, so two instances compare by identity even when all their
 * fields match.
 */
public class AppointmentParticipants implements Parcelable {
    private Guid userId;                 // 参会人用户Id
    private Guid appointmentId;          // 会议Id
    /**
     * Read from the JSON key "Role"; a missing key gives 0.
     */
    private int role;
    private int responseStatus;
    private String responseText;
    /**
     * Kept as the string received; it is not parsed here.
     */
    private String responseTime;

    /**
     * Filled from the JSON key "CreatedTime", which does not match this field's name.
     */
    private String createTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the reads in the Parcel constructor exactly.
        dest.writeSerializable(this.userId);
        dest.writeSerializable(this.appointmentId);
        dest.writeInt(this.role);
        dest.writeInt(this.responseStatus);
        dest.writeString(this.responseText);
        dest.writeString(this.responseTime);
        dest.writeString(this.createTime);
    }

    public AppointmentParticipants() {
    }

    /**
     * Reads in the same order writeToParcel wrote; the three strings in particular would swap
     * silently if either side were reordered.
     */
    protected AppointmentParticipants(Parcel in) {
        this.userId = (Guid) in.readSerializable();
        this.appointmentId = (Guid) in.readSerializable();
        this.role = in.readInt();
        this.responseStatus = in.readInt();
        this.responseText = in.readString();
        this.responseTime = in.readString();
        this.createTime = in.readString();
    }

    public static final Creator<AppointmentParticipants> CREATOR = new Creator<AppointmentParticipants>() {
        @Override
        public AppointmentParticipants createFromParcel(Parcel source) {
            return new AppointmentParticipants(source);
        }

        @Override
        public AppointmentParticipants[] newArray(int size) {
            return new AppointmentParticipants[size];
        }
    };

    /**
     * Missing keys give 0 for the ints and "" for the strings, so an absent response text reads as
     * "" rather than null.
     */
    public static AppointmentParticipants deserializeObject(JSONObject jsonObject) {
        AppointmentParticipants entity = new AppointmentParticipants();
        entity.setUserId(JsonUtility.optGuid(jsonObject, "UserId"));
        entity.setAppointmentId(JsonUtility.optGuid(jsonObject, "AppointmentId"));
        entity.setRole(jsonObject.optInt("Role"));
        entity.setResponseStatus(jsonObject.optInt("ResponseStatus"));
        entity.setResponseText(jsonObject.optString("ResponseText"));
        entity.setResponseTime(jsonObject.optString("ResponseTime"));
        entity.setCreateTime(jsonObject.optString("CreatedTime"));

        return entity;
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

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Guids are printed through their own toString, and each string is wrapped in single
        // quotes so an empty value shows as ''.
        return "AppointmentParticipants{" +
                "userId=" + userId +
                ", appointmentId=" + appointmentId +
                ", role=" + role +
                ", responseStatus=" + responseStatus +
                ", responseText='" + responseText + '\'' +
                ", responseTime='" + responseTime + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
