/*
 * Carries attachment metadata for a log entry (id, MIME type, size, name, a properties string and
 * the owning WishLog) between components as a Parcelable. The only constructor shown reads from a
 * Parcel, so instances come from unparceling and setters then change them.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

public class WishLogAttachment implements Parcelable{
    private Guid Id;
    private String Mime;
    private long Size;
    private String Name;
    private String Properties;

    private WishLog WishLog;

    /**
     * Reads in the same order writeToParcel writes. The nested WishLog uses its own class loader
     * so that its CREATOR can be found.
     */
    public WishLogAttachment(Parcel in){
        Id = (Guid) in.readSerializable();
        Mime =in.readString();
        Size = in.readLong();
        Name = in.readString();
        Properties = in.readString();
        WishLog = in.readParcelable(WishLog.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeString(Mime);
        dest.writeLong(Size);
        dest.writeString(Name);
        dest.writeString(Properties);

        // The owning WishLog is written nested, through its own writeToParcel, as the last field,
        // so the constructor must also read it last.
        dest.writeParcelable(WishLog, flags);
    }

    public static final Creator<WishLogAttachment> CREATOR = new Creator<WishLogAttachment>() {
        @Override
        public WishLogAttachment createFromParcel(Parcel in) {
            return new WishLogAttachment(in);
        }

        @Override
        public WishLogAttachment[] newArray(int size) {
            return new WishLogAttachment[size];
        }
    };
    
    public Guid getId() {
        return Id;
    }
    
    public void setId(Guid id) {
        Id = id;
    }
    
    public String getMime() {
        return Mime;
    }
    
    public void setMime(String mime) {
        Mime = mime;
    }
    
    public long getSize() {
        return Size;
    }
    
    public void setSize(long size) {
        Size = size;
    }
    
    public String getName() {
        return Name;
    }
    
    public void setName(String name) {
        Name = name;
    }
    
    public WishLog getWishLog() {
        return WishLog;
    }
    
    public void setWishLog(WishLog wishLog) {
        WishLog = wishLog;
    }
}
