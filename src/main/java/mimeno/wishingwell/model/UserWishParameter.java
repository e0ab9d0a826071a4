/*
 * Carries the filters and paging for a wish-list query: statuses, roles, folder, sort order,
 * due-time range, start offset, page size, archived flag and keywords. It parcels them between
 * Android components. Every field has a default, so a new instance can be sent after setting only
 * what matters. writeToParcel and the Parcel constructor must handle fields in the same order,
 * since the parcel holds only values.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserWishParameter implements Parcelable{
    private List<WishStatus> wishStatuses = new ArrayList<WishStatus>();
    private List<WishParticipantRole> wishRoles = new ArrayList<WishParticipantRole>();
    /**
     * Defaults are an empty folder id, ascending due time, offset 0, page size 999, not archived
     * and empty keywords. Both due-time bounds default to null.
     */
    private Guid folderId = Guid.empty;
    private WishSort wishSort = WishSort.DueTimeAscending;
    private Date beginDueTime = null;
    private Date endDueTime = null;
    private int start = 0;
    private int count = 999;
    private boolean isArchived=false;
    private String keywords="";


    public List<WishStatus> getWishStatuses() {
        return wishStatuses;
    }

    public void setWishStatuses(List<WishStatus> wishStatuses) {
        this.wishStatuses = wishStatuses;
    }

    public List<WishParticipantRole> getWishRoles() {
        return wishRoles;
    }

    public void setWishRoles(List<WishParticipantRole> wishRoles) {
        this.wishRoles = wishRoles;
    }

    public WishSort getWishSort() {
        return wishSort;
    }

    public void setWishSort(WishSort wishSort) {
        this.wishSort = wishSort;
    }

    public Date getBeginDueTime() {
        return beginDueTime;
    }

    public void setBeginDueTime(Date beginDueTime) {
        this.beginDueTime = beginDueTime;
    }

    public Date getEndDueTime() {
        return endDueTime;
    }

    public void setEndDueTime(Date endDueTime) {
        this.endDueTime = endDueTime;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setIsArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public Guid getFolderId() {
        return folderId;
    }

    public void setFolderId(Guid folderId) {
        this.folderId = folderId;
    }

    public UserWishParameter(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(this.wishStatuses);
        parcel.writeList(this.wishRoles);
        parcel.writeSerializable(this.folderId);
        // The sort travels as its int code and is restored with WishSort.valueOf(int), so that
        // pair must map each constant to the same number. wishSort must be non-null when writing.
        parcel.writeInt(this.wishSort.toInt());
        // Dates go through Java serialization, which also carries a null bound, so an unset bound
        // comes back null.
        parcel.writeSerializable(this.beginDueTime);
        parcel.writeSerializable(this.endDueTime);
        parcel.writeInt(this.start);
        parcel.writeInt(this.count);
        // The flag travels as an int: 1 for true and 0 for false. The reader treats only 1 as
        // true.
        parcel.writeInt(this.isArchived?1:0);
        parcel.writeString(this.keywords);
    }

    public static final Creator<UserWishParameter> CREATOR = new Creator<UserWishParameter>() {
        @Override
        public UserWishParameter createFromParcel(Parcel parcel) {
            return new UserWishParameter(parcel);
        }

        @Override
        public UserWishParameter[] newArray(int i) {
            return new UserWishParameter[i];
        }
    };

    /**
     * The lists are read into the empty ArrayLists created by the field initializers, so those
     * initializers must stay. The class loaders let readList rebuild the enum values.
     */
    public UserWishParameter(Parcel in) {
        in.readList(this.wishStatuses, WishStatus.class.getClassLoader());//记得添加这个classloader
        in.readList(this.wishRoles, WishParticipantRole.class.getClassLoader());
        this.folderId=(Guid) in.readSerializable();
        this.wishSort=WishSort.valueOf(in.readInt());
        this.beginDueTime=(Date) in.readSerializable();
        this.endDueTime=(Date) in.readSerializable();
        this.start=in.readInt();
        this.count=in.readInt();
        this.isArchived=in.readInt()==1?true:false;
        this.keywords=in.readString();
    }
}
