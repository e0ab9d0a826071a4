/*
 * Links a category to a product, with the product's position in that category and a creation time,
 * and can be passed between Android components as a Parcelable. The two ids go out as Serializable
 * values and the position as a long. The creation time is flattened to epoch milliseconds, with a
 * sentinel marking a null date. Reads in the Parcel constructor must follow the write order
 * exactly.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 关系表实体
 */

public class CategoryProduct implements Parcelable {
    private Guid CategoryId;
    private Guid ProductId;
    private long Position;

    private Date CreatedTime;


    public Guid getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(Guid categoryId) {
        CategoryId = categoryId;
    }

    public Guid getProductId() {
        return ProductId;
    }

    public void setProductId(Guid productId) {
        ProductId = productId;
    }

    public long getPosition() {
        return Position;
    }

    public void setPosition(long position) {
        Position = position;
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
        dest.writeSerializable(this.CategoryId);
        dest.writeSerializable(this.ProductId);
        dest.writeLong(this.Position);
        // A null date is written as -1. Any date whose epoch milliseconds are exactly -1 would
        // therefore come back as null.
        dest.writeLong(this.CreatedTime != null ? this.CreatedTime.getTime() : -1);
    }

    public CategoryProduct() {
    }

    protected CategoryProduct(Parcel in) {
        this.CategoryId = (Guid) in.readSerializable();
        this.ProductId = (Guid) in.readSerializable();
        this.Position = in.readLong();
        long tmpCreatedTime = in.readLong();
        // Reverses the sentinel: -1 gives null, and any other value becomes a Date at that many
        // milliseconds.
        this.CreatedTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
    }

    public static final Parcelable.Creator<CategoryProduct> CREATOR = new Parcelable.Creator<CategoryProduct>() {
        @Override
        public CategoryProduct createFromParcel(Parcel source) {
            return new CategoryProduct(source);
        }

        @Override
        public CategoryProduct[] newArray(int size) {
            return new CategoryProduct[size];
        }
    };
}
