/*
 * Carries one log entry for a report between fastjson and Android Parcels. Unlike Report, every
 * getter except getType returns its field as stored, nulls included. The log type is kept as an
 * int that ReportLogType.valueOf converts on each read. writeToParcel and the Parcel constructor
 * share one field order.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.enums.ReportLogType;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class ReportLogs implements Parcelable {

    private Guid Id;
    private Guid ReportId;
    private Guid CreatorUserId;
    /**
     * Raw code; setType stores any int unchecked, and getType maps it through
     * ReportLogType.valueOf.
     */
    private int Type;
    private String Text;
    private String AttachmentsJson;
    private String AttachmentsPreviewJson;
    /**
     * Starts at construction time; the fastjson format writes it to the second.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date CreatedTime = new Date();

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getReportId() {
        return ReportId;
    }

    public void setReportId(Guid reportId) {
        ReportId = reportId;
    }

    public Guid getCreatorUserId() {
        return CreatorUserId;
    }

    public void setCreatorUserId(Guid creatorUserId) {
        CreatorUserId = creatorUserId;
    }

    public ReportLogType getType() {
        return ReportLogType.valueOf(Type);
    }

    public void setType(int type) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Guids are Java-serialized here and cast back to Guid in the constructor.
        dest.writeSerializable(this.Id);
        dest.writeSerializable(this.ReportId);
        dest.writeSerializable(this.CreatorUserId);
        dest.writeInt(this.Type);
        dest.writeString(this.Text);
        dest.writeString(this.AttachmentsJson);
        dest.writeString(this.AttachmentsPreviewJson);
        // A null time is sent as -1, which the constructor turns back into null.
        dest.writeLong(this.CreatedTime != null ? this.CreatedTime.getTime() : -1);
    }

    public ReportLogs() {
    }

    /**
     * Must read the fields in the order writeToParcel writes them. A null CreatedTime read here
     * replaces the field's new Date() initializer.
     */
    protected ReportLogs(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.ReportId = (Guid) in.readSerializable();
        this.CreatorUserId = (Guid) in.readSerializable();
        this.Type = in.readInt();
        this.Text = in.readString();
        this.AttachmentsJson = in.readString();
        this.AttachmentsPreviewJson = in.readString();
        long tmpCreatedTime = in.readLong();
        this.CreatedTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
    }

    /**
     * Used by Parcel readers to rebuild ReportLogs, either one at a time or as arrays.
     */
    public static final Parcelable.Creator<ReportLogs> CREATOR = new Parcelable.Creator<ReportLogs>() {
        @Override
        public ReportLogs createFromParcel(Parcel source) {
            return new ReportLogs(source);
        }

        @Override
        public ReportLogs[] newArray(int size) {
            return new ReportLogs[size];
        }
    };
}
