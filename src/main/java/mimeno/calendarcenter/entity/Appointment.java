package mimeno.calendarcenter.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One appointment as the calendar service keeps it: its times are UTC strings, the end of a full
 * day appointment is the midnight after its last day, and status holds an AppointmentStatus value.
 * The participants include the creator.
 */
public class Appointment implements Parcelable {
    private Guid id;
    private Guid createUserId;
    private String name;
    private String address;
    private String description;
    private String beginTime;
    private String endTime;
    private boolean isFullDay;
    private int status;
    private List<AppointmentParticipants> appointmentParticipants = new ArrayList<AppointmentParticipants>();

    public Appointment() {
    }

    protected Appointment(Parcel in) {
        this.id = (Guid) in.readSerializable();
        this.createUserId = (Guid) in.readSerializable();
        this.name = in.readString();
        this.address = in.readString();
        this.description = in.readString();
        this.beginTime = in.readString();
        this.endTime = in.readString();
        this.isFullDay = in.readByte() != 0;
        this.status = in.readInt();
        this.appointmentParticipants = in.createTypedArrayList(AppointmentParticipants.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.id);
        dest.writeSerializable(this.createUserId);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.description);
        dest.writeString(this.beginTime);
        dest.writeString(this.endTime);
        dest.writeByte(this.isFullDay ? (byte) 1 : (byte) 0);
        dest.writeInt(this.status);
        dest.writeTypedList(this.appointmentParticipants);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Missing strings read as "", so the edit screen can compare them with its inputs.
     */
    public static Appointment deserializeObject(JSONObject jsonObject) {
        Appointment entity = new Appointment();
        entity.setId(JsonUtility.optGuid(jsonObject, "Id"));
        entity.setCreateUserId(JsonUtility.optGuid(jsonObject, "CreateUserId"));
        entity.setName(jsonObject.isNull("Name") ? "" : jsonObject.optString("Name"));
        entity.setAddress(jsonObject.isNull("Address") ? "" : jsonObject.optString("Address"));
        entity.setDescription(jsonObject.isNull("Description") ? "" : jsonObject.optString("Description"));
        entity.setBeginTime(jsonObject.optString("BeginTime"));
        entity.setEndTime(jsonObject.optString("EndTime"));
        entity.setIsFullDay(jsonObject.optBoolean("IsFullDay"));
        entity.setStatus(jsonObject.optInt("Status"));
        JSONArray participants = jsonObject.optJSONArray("AppointmentParticipants");
        if (participants != null) {
            for (int i = 0; i < participants.length(); i++) {
                entity.appointmentParticipants.add(AppointmentParticipants.deserializeObject(participants.optJSONObject(i)));
            }
        }
        return entity;
    }

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public Guid getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Guid createUserId) {
        this.createUserId = createUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(boolean isFullDay) {
        this.isFullDay = isFullDay;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<AppointmentParticipants> getAppointmentParticipants() {
        return appointmentParticipants;
    }

    public void setAppointmentParticipants(List<AppointmentParticipants> appointmentParticipants) {
        this.appointmentParticipants = appointmentParticipants;
    }
}
