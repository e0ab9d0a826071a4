package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wish as seen by one user, with its folder, archive flag and unread log count. Guid fields
 * default to Guid.empty.
 */
public class UserWish implements Parcelable {

    private Guid UserId = Guid.empty;

    public Guid getUserId() {
        return UserId;
    }

    public void setUserId(Guid userId) {
        UserId = userId;
    }

    public Guid getWishId() {
        return WishId;
    }

    public void setWishId(Guid wishId) {
        WishId = wishId;
    }

    public long getUnreadLogCount() {
        return UnreadLogCount;
    }

    public void setUnreadLogCount(long unreadLogCount) {
        UnreadLogCount = unreadLogCount;
    }

    public Guid getFolderId() {
        return FolderId;
    }

    public void setFolderId(Guid folderId) {
        FolderId = folderId;
    }

    public mimeno.wishingwell.model.Wish getWish() {
        return Wish;
    }

    public void setWish(mimeno.wishingwell.model.Wish wish) {
        Wish = wish;
    }

    /**
     * Wraps the given wish. The other fields keep their defaults.
     */
    public UserWish(Wish wish) {
        this.Wish = wish;
    }

    public boolean isArchived() {
        return IsArchived;
    }

    public void setIsArchived(boolean isArchived) {
        this.IsArchived = isArchived;
    }

    private Guid WishId = Guid.empty;
    private long UnreadLogCount = 0;
    private boolean IsArchived = false;
    private Guid FolderId = Guid.empty;
    private Wish Wish = new Wish();

    public  UserWish(){
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.UserId);
        parcel.writeSerializable(this.WishId);
        parcel.writeLong(this.UnreadLogCount);
        parcel.writeSerializable(this.FolderId);
        // The boolean is stored as 1 or 0. The reader treats only 1 as true.
        parcel.writeInt(this.IsArchived?1:0);
        parcel.writeParcelable(this.Wish,flags);
    }

    public static final Creator<UserWish> CREATOR = new Creator<UserWish>() {
        @Override
        public UserWish createFromParcel(Parcel parcel) {
            return new UserWish(parcel);
        }

        @Override
        public UserWish[] newArray(int i) {
            return new UserWish[i];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them. Both sides must change together.
     */
    public UserWish(Parcel in) {
        this.UserId=(Guid) in.readSerializable();
        this.WishId=(Guid)in.readSerializable();
        this.UnreadLogCount=in.readLong();
        this.FolderId=(Guid)in.readSerializable();
        this.IsArchived=in.readInt()==1?true:false;
        // The Wish class loader is needed to create the nested Parcelable.
        this.Wish=in.readParcelable(Wish.class.getClassLoader());
    }
}
