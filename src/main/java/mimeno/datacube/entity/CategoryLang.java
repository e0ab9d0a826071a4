/*
 * Holds one localized name of a category: an id, a numeric language id and the name text. It is
 * parcelled field by field in the order Id, LanguageId, Name. That order must match between
 * writeToParcel and the Parcel constructor, because Category nests these objects in its own
 * parcel.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 类目本地化信息实体
 */

public class CategoryLang implements Parcelable {

    /**
     * Id
     */
    private Guid Id;
    /**
     * 语言id
     */
    private long LanguageId;
    /**
     * 名称
     */
    private String Name;

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public long getLanguageId() {
        return LanguageId;
    }

    public void setLanguageId(long languageId) {
        LanguageId = languageId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Guid is written as a Serializable, and the constructor casts it back with
        // readSerializable.
        dest.writeSerializable(this.Id);
        dest.writeLong(this.LanguageId);
        dest.writeString(this.Name);
    }

    public CategoryLang() {
    }

    protected CategoryLang(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.LanguageId = in.readLong();
        this.Name = in.readString();
    }

    public static final Parcelable.Creator<CategoryLang> CREATOR = new Parcelable.Creator<CategoryLang>() {
        @Override
        public CategoryLang createFromParcel(Parcel source) {
            return new CategoryLang(source);
        }

        @Override
        public CategoryLang[] newArray(int size) {
            return new CategoryLang[size];
        }
    };
}
