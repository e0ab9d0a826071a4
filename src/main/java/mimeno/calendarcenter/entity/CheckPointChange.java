/*
 * A Parcelable record of a checkpoint change: an int type code, the owner's Guid and the
 * CheckPoint itself. writeToParcel and the Parcel constructor use the same field order.
 */
package mimeno.calendarcenter.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import com.garmedor.taskforce.entity.CheckPoint;

public class CheckPointChange implements Parcelable {

    public int type;
    public Guid taskOwnerId;
    public CheckPoint checkPoint;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        // The Guid goes through Java serialization and is cast back on read, so Guid must be
        // Serializable; a null id reads back as null.
        dest.writeSerializable(this.taskOwnerId);
        dest.writeParcelable(this.checkPoint, 0);
    }

    public CheckPointChange() {
    }

    protected CheckPointChange(Parcel in) {
        this.type = in.readInt();
        this.taskOwnerId = (Guid) in.readSerializable();
        // Uses CheckPoint's class loader so the nested parcelable class can be found when reading.
        this.checkPoint = in.readParcelable(CheckPoint.class.getClassLoader());
    }

    public static final Parcelable.Creator<CheckPointChange> CREATOR = new Parcelable.Creator<CheckPointChange>() {
        @Override
        public CheckPointChange createFromParcel(Parcel source) {
            return new CheckPointChange(source);
        }

        @Override
        public CheckPointChange[] newArray(int size) {
            return new CheckPointChange[size];
        }
    };
}
