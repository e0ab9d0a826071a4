/*
 * Records one user's read and deletion state for one breeze and packs it into an Android Parcel,
 * which is how Breeze carries its list of readers. writeToParcel and the protected Parcel
 * constructor must keep the same field order, and CREATOR ties them to Parcel.readTypedList.
 * Booleans travel as single bytes and dates as epoch milliseconds, with -1 standing for a null
 * date.
 */
package mimeno.conchshell.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BreezeReadUser  implements Parcelable {

    private Guid UserId;

    private Guid breezeId;

    private boolean hasRead;

    private Date readTime;

    private boolean isDeleted;

    private Date deletedTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.UserId);
        dest.writeSerializable(this.breezeId);
        // Any nonzero byte reads back as true, so writing 1 and 0 round-trips the flag.
        dest.writeByte(this.hasRead ? (byte) 1 : (byte) 0);
        // A null date is written as -1; a read time of 1000 ms after the epoch is written as 1000
        // and restored as new Date(1000).
        dest.writeLong(this.readTime != null ? this.readTime.getTime() : -1);
        // Same encoding as hasRead: deleted gives 1, not deleted gives 0.
        dest.writeByte(!this.isDeleted ? (byte) 0 : (byte) 1);
        dest.writeLong(this.deletedTime != null ? this.deletedTime.getTime() : -1);
    }

    public BreezeReadUser() {
    }

    /**
     * Reads the six values in writeToParcel's order, turning each -1 long back into a null Date.
     */
    protected BreezeReadUser(Parcel in) {
        this.UserId = (Guid) in.readSerializable();
        this.breezeId = (Guid) in.readSerializable();
        this.hasRead = in.readByte() != 0;
        long tmpReadTime = in.readLong();
        this.readTime = tmpReadTime == -1 ? null : new Date(tmpReadTime);
        this.isDeleted = in.readByte() != 0;
        long tmpDeletedTime = in.readLong();
        this.deletedTime = tmpDeletedTime == -1 ? null : new Date(tmpDeletedTime);
    }

    /**
     * Breeze passes this to readTypedList to rebuild each reader entry.
     */
    public static final Parcelable.Creator<BreezeReadUser> CREATOR = new Parcelable.Creator<BreezeReadUser>() {
        @Override
        public BreezeReadUser createFromParcel(Parcel source) {
            return new BreezeReadUser(source);
        }

        @Override
        public BreezeReadUser[] newArray(int size) {
            return new BreezeReadUser[size];
        }
    };

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public boolean isHasRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(Date deletedTime) {
        this.deletedTime = deletedTime;
    }

    public Guid getBreezeId() {
        return breezeId;
    }

    public void setBreezeId(Guid breezeId) {
        this.breezeId = breezeId;
    }

    @Override
    public String toString() {
        // Lists every field for logging; null ids and dates print as the text null through string
        // concatenation.
        return "BreezeReadUser{" +
                "UserId=" + UserId +
                ", breezeId=" + breezeId +
                ", hasRead=" + hasRead +
                ", readTime=" + readTime +
                ", isDeleted=" + isDeleted +
                ", deletedTime=" + deletedTime +
                '}';
    }
}
