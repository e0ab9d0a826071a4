/*
 * Holds a product category: its id, parent id, raw product type code, position, one localization
 * and a list of localizations. The category can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * Id, Type, ParentId, Position, Localization, then Localizations. CREATOR is the factory that
 * Android calls to rebuild instances from that stream.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.enums.ProductType;

import java.util.List;

/**
 * 类目实体
 */

public class Category implements Parcelable {

    /**
     * Id
     */
    private Guid Id;
    /**
     * 产品类型
     */
    private int Type;
    /**
     * 父级id
     */
    private Guid ParentId;
    /**
     * 位置
     */
    private long Position;
    /**
     * 本地化名称
     */
    private CategoryLang Localization;
    /**
     * 本地化名称列表
     */
    private List<CategoryLang> Localizations;

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public ProductType getType() {
        // The raw int is converted on each call through ProductType.valueOf. The stored field
        // keeps whatever code setType received.
        return ProductType.valueOf(Type);
    }

    public void setType(int type) {
        Type = type;
    }

    public Guid getParentId() {
        return ParentId;
    }

    public void setParentId(Guid parentId) {
        ParentId = parentId;
    }

    public long getPosition() {
        return Position;
    }

    public void setPosition(long position) {
        Position = position;
    }

    public CategoryLang getLocalization() {
        return Localization;
    }

    public void setLocalization(CategoryLang localization) {
        Localization = localization;
    }

    public List<CategoryLang> getLocalizations() {
        return Localizations;
    }

    public void setLocalizations(List<CategoryLang> localizations) {
        Localizations = localizations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in Category(Parcel); adding a field means adding
        // it at the same point in both.
        dest.writeSerializable(this.Id);
        dest.writeInt(this.Type);
        dest.writeSerializable(this.ParentId);
        dest.writeLong(this.Position);
        // Nests the localization through its own writeToParcel; on reading, readParcelable needs
        // CategoryLang's class loader to find its CREATOR.
        dest.writeParcelable(this.Localization, 0);
        // Writes the list count, then each element. A null list is written as -1 and read back by
        // createTypedArrayList as null.
        dest.writeTypedList(this.Localizations);
    }

    public Category() {
    }

    protected Category(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.Type = in.readInt();
        this.ParentId = (Guid) in.readSerializable();
        this.Position = in.readLong();
        this.Localization = in.readParcelable(CategoryLang.class.getClassLoader());
        this.Localizations = in.createTypedArrayList(CategoryLang.CREATOR);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
