/*
 * Links one user to a wish with a role, a status, a position and the read and completion times. It
 * passes between Android components as a Parcelable. Role and status are written as integer codes
 * and rebuilt through the enums' valueOf(int), and the reading constructor follows writeToParcel's
 * field order. A new participant starts as Unread.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class WishParticipant implements Parcelable {
    private Guid WishId;
    private Guid UserId;
    private WishParticipantRole Role;
    /**
     * Defaults to Unread. writeToParcel also writes Unread when this has been set to null, so a
     * null status never crosses a parcel.
     */
    private WishParticipantStatus Status = WishParticipantStatus.Unread;
    private long Position;
    private Date ReadTime;
    private Date CompletedTime;

    /**
     * Leaves the ids, role and times null and the status Unread.
     */
    public WishParticipant() {

    }

    /**
     * Reads in writeToParcel order. An unrecognised role code becomes Observer, and an
     * unrecognised status code becomes Unread.
     */
    public WishParticipant(Parcel in) {
        WishId = (Guid) in.readSerializable();
        UserId =  (Guid) in.readSerializable();
        Role = WishParticipantRole.valueOf(in.readInt());
        Status = WishParticipantStatus.valueOf(in.readInt());
        Position = in.readLong();
        ReadTime = (Date) in.readSerializable();
        CompletedTime  = (Date) in.readSerializable();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(WishId);
        dest.writeSerializable(UserId);
        // Role has no null fallback, unlike Status, so it must be set before parceling.
        dest.writeInt(Role.toInt());
        dest.writeInt(Status == null ? WishParticipantStatus.Unread.toInt(): Status.toInt());
        dest.writeLong(Position);
        dest.writeSerializable(ReadTime);
        dest.writeSerializable(CompletedTime);
    }

    public static final Creator<WishParticipant> CREATOR = new Creator<WishParticipant>() {
        @Override
        public WishParticipant createFromParcel(Parcel in) {
            return new WishParticipant(in);
        }

        @Override
        public WishParticipant[] newArray(int size) {
            return new WishParticipant[size];
        }
    };


    public Guid getWishId() {
        return WishId;
    }

    public void setWishId(Guid wishId) {
        WishId = wishId;
    }

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public WishParticipantRole getRole() {
        return Role;
    }

    public void setRole(WishParticipantRole role) {
        Role = role;
    }

    public WishParticipantStatus getStatus() {
        return Status;
    }

    public void setStatus(WishParticipantStatus status) {
        Status = status;
    }

    public long getPosition() {
        return Position;
    }

    public void setPosition(long position) {
        Position = position;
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
}
