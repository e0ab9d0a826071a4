package mimeno.datacube.entity;

import android.common.Guid;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.R;

/**
 * 排序条件：按属性（PropertyId）或按创建时间（PropertyId 为空，PropertyName 为 CreatedTime）排序
 */
public class Sort implements Parcelable {

    private int type = -1;
    private Guid propertyId = Guid.empty;
    private String propertyName;
    private String sortName;
    private boolean isAscending;

    public Sort() {
    }

    /**
     * 按创建时间的排序：类型 0 为倒序，1 为正序，其它类型按属性排序，属性 id 为 propertyId
     */
    public static Sort getSort(int type, Context context, Guid propertyId) {
        Sort sort = new Sort();
        sort.setType(type);
        if (type == 0 || type == 1) {
            sort.setPropertyId(Guid.empty);
            sort.setPropertyName("CreatedTime");
            sort.setSortName(context.getString(R.string.dc_recent_update));
            sort.setIsAscending(type == 1);
        } else {
            sort.setPropertyId(propertyId == null ? Guid.empty : propertyId);
            sort.setPropertyName("");
            sort.setIsAscending(type == 2);
        }
        return sort;
    }

    public Sort copy() {
        Sort sort = new Sort();
        sort.type = this.type;
        sort.propertyId = this.propertyId;
        sort.propertyName = this.propertyName;
        sort.sortName = this.sortName;
        sort.isAscending = this.isAscending;
        return sort;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Guid getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Guid propertyId) {
        this.propertyId = propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setIsAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    /**
     * 同一个属性的排序视为相同，不比较方向
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sort)) return false;
        Sort sort = (Sort) o;
        return propertyId != null ? propertyId.equals(sort.propertyId) : sort.propertyId == null;
    }

    @Override
    public int hashCode() {
        return propertyId != null ? propertyId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeSerializable(this.propertyId);
        dest.writeString(this.propertyName);
        dest.writeString(this.sortName);
        dest.writeByte(this.isAscending ? (byte) 1 : (byte) 0);
    }

    protected Sort(Parcel in) {
        this.type = in.readInt();
        this.propertyId = (Guid) in.readSerializable();
        this.propertyName = in.readString();
        this.sortName = in.readString();
        this.isAscending = in.readByte() != 0;
    }

    public static final Creator<Sort> CREATOR = new Creator<Sort>() {
        public Sort createFromParcel(Parcel source) {
            return new Sort(source);
        }

        public Sort[] newArray(int size) {
            return new Sort[size];
        }
    };
}
