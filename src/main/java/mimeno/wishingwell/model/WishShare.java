/*
 * Records that a wish is shared from a source user to a target user, with a share level, a
 * permissions string and a creation time, and carries this as a Parcelable. The only constructor
 * reads from a Parcel, so instances come from unparceling and setters then change them. The level
 * travels as its integer code and is rebuilt through WishShareLevel.valueOf.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class WishShare implements Parcelable {
    private Guid SourceUserId;
    private Guid TargetUserId;

    private WishShareLevel Level;
    private String Permissions;
    private Date CreatedTime;

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public WishShare(Parcel in) {
        SourceUserId = (Guid) in.readSerializable();
        TargetUserId = (Guid) in.readSerializable();
        Level = WishShareLevel.valueOf(in.readInt());
        Permissions = in.readString();
        CreatedTime = (Date) in.readSerializable();
    }

    public Guid getSourceUserId() {
        return SourceUserId;
    }

    public void setSourceUserId(Guid sourceUserId) {
        SourceUserId = sourceUserId;
    }

    public Guid getTargetUserId() {
        return TargetUserId;
    }

    public void setTargetUserId(Guid targetUserId) {
        TargetUserId = targetUserId;
    }


    public WishShareLevel getLevel() {
        return Level;
    }

    public void setLevel(WishShareLevel level) {
        Level = level;
    }

    public String getPermissions() {
        return Permissions;
    }

    public void setPermissions(String permissions) {
        Permissions = permissions;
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
        dest.writeSerializable(SourceUserId);
        dest.writeSerializable(TargetUserId);
        // Calls toInt on the level directly, so Level must be set before parceling.
        dest.writeInt(Level.toInt());
        dest.writeString(Permissions);
        dest.writeSerializable(CreatedTime);
    }

    public static final Creator<WishShare> CREATOR = new Creator<WishShare>() {
        @Override
        public WishShare createFromParcel(Parcel in) {
            return new WishShare(in);
        }

        @Override
        public WishShare[] newArray(int size) {
            return new WishShare[size];
        }
    };
}
