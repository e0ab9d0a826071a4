/*
 * Represents one user's place in a report template: the template and user ids, integer role and
 * status codes that the getters turn into enums, a sort position, a display name, a selection
 * flag, and read and completion times. writeToParcel and the Parcel constructor use one field
 * order, and ReportTemplate relies on this format when it writes and reads its participant list as
 * a typed list. clone builds a new object through the setters.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.enums.ReportTemplateParticipantStatus;

import java.util.Date;

/**
 * A user's membership in a template. Equality is by user id alone, so two entries with different
 * roles for one user compare equal. hashCode is derived from the user id as well, so hash-based
 * collections treat them as duplicates.
 */
public class ReportTemplateParticipant implements Parcelable {
    private Guid ReportTemplateId;
    private Guid UserId;
    /**
     * Raw role code. ReportTemplate compares getRole() against the reporter and viewer roles to
     * decide what a user may do.
     */
    private int Role;
    private int Status;
    private long Position;
    private String UserName;
    /**
     * Parcelled and copied by clone, but no method here reads it.
     */
    private boolean IsSelect;
    private Date ReadTime;
    private Date CompletedTime;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public boolean isSelect() {
        return IsSelect;
    }

    public void setSelect(boolean select) {
        IsSelect = select;
    }


    public Guid getReportTemplateId() {
        return ReportTemplateId;
    }

    public void setReportTemplateId(Guid reportTemplateId) {
        this.ReportTemplateId = reportTemplateId;
    }

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        this.UserId = userId;
    }

    public ReportTemplateParticipantRole getRole() {
        return ReportTemplateParticipantRole.valueOf(Role);
    }
    public void setRole(int role) {

        this.Role = role;
    }
    public ReportTemplateParticipantStatus getStatus() {
        return ReportTemplateParticipantStatus.valueOf(Status);
    }
    public void setStatus(int status) {
        this.Status = status;
    }
    public long getPosition() {
        return Position;
    }
    public void setPosition(long position) {
        this.Position = position;
    }

    public Date getReadTime() {
        return ReadTime;
    }

    public void setReadTime(Date readTime) {
        ReadTime = readTime;
    }

    public Date getCompletedTime() {
        return CompletedTime;
    }

    public void setCompletedTime(Date completedTime) {
        CompletedTime = completedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(ReportTemplateId);
        dest.writeSerializable(UserId);
        dest.writeInt(Role);
        dest.writeInt(Status);
        dest.writeLong(Position);
        dest.writeByte((byte) (IsSelect ? 1 : 0));
        dest.writeString(UserName);
        // A null Date is written as -1.
        dest.writeLong(ReadTime != null ? ReadTime.getTime() : -1L);
        dest.writeLong(CompletedTime != null ? CompletedTime.getTime() : -1L);
    }

    public ReportTemplateParticipant() {
    }

    /**
     * Reads back in write order, turning each -1 time into null.
     */
    protected ReportTemplateParticipant(Parcel in) {
        ReportTemplateId = (Guid) in.readSerializable();
        UserId = (Guid) in.readSerializable();
        Role = in.readInt();
        Status = in.readInt();
        Position = in.readLong();
        IsSelect = in.readByte() != 0;
        UserName = in.readString();
        long tmpReadTime = in.readLong();
        ReadTime = tmpReadTime == -1 ? null : new Date(tmpReadTime);
        long tmpCompletedTime = in.readLong();
        CompletedTime = tmpCompletedTime == -1 ? null : new Date(tmpCompletedTime);
    }

    public static final Creator<ReportTemplateParticipant> CREATOR = new Creator<ReportTemplateParticipant>() {
        @Override
        public ReportTemplateParticipant createFromParcel(Parcel source) {
            return new ReportTemplateParticipant(source);
        }

        @Override
        public ReportTemplateParticipant[] newArray(int size) {
            return new ReportTemplateParticipant[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Any object that is not a participant, including null, gives false. This object's UserId
        // must be non-null because equals is called on it; the other side's id may be null, since
        // it is only passed as the argument.
        boolean result = false;
        if(o instanceof ReportTemplateParticipant){
            Guid oid = ((ReportTemplateParticipant)o).getUserId();
            result = this.getUserId().equals(oid);
        }
        return result;

    }

    @Override
    public int hashCode() {
        // Uses the same user id as equals, so equal participants hash alike; a null id hashes to
        // 0.
        return UserId != null ? UserId.hashCode() : 0;
    }

    @Override
    public ReportTemplateParticipant clone(){
        ReportTemplateParticipant cloneUser = new ReportTemplateParticipant();
        cloneUser.setSelect(this.IsSelect);
        cloneUser.setReportTemplateId(ReportTemplateId);
        cloneUser.setUserId(UserId);
        cloneUser.setRole(Role);
        cloneUser.setStatus(Status);
        cloneUser.setPosition(Position);
        cloneUser.setReadTime(ReadTime);
        cloneUser.setUserName(UserName);
        cloneUser.setCompletedTime(CompletedTime);
        return cloneUser;
    }
}
