/*
 * Holds one product download record: which product was downloaded, for which organization and
 * user, and when. It is sent through an Android Parcel. The Guid fields are serialized as they
 * are, and the date is packed into a long.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ProductDownload implements Parcelable {
    /**
     * string(guid)
     * 主键
     */
    private Guid Id;
    /**
     * string(guid)
     * 相关产品Id
     */
    private Guid ProductId;
    /**
     * string(guid)
     * 相关组织Id
     */
    private Guid CorporationId;
    /**
     * string(guid)
     * 下载用户Id
     */
    private Guid UserId;
    /**
     * datetime
     * 下载时间
     */
    private Date CreatedTime;

    public ProductDownload() {
    }

    public Guid getId() {
        return this.Id;
    }

    public void setId(Guid id) {
        this.Id = id;
    }

    public Guid getProductId() {
        return this.ProductId;
    }

    public void setProductId(Guid productId) {
        this.ProductId = productId;
    }

    public Guid getCorporationId() {
        return this.CorporationId;
    }

    public void setCorporationId(Guid corporationId) {
        this.CorporationId = corporationId;
    }

    public Guid getUserId() {
        return this.UserId;
    }

    public void setUserId(Guid userId) {
        this.UserId = userId;
    }

    public Date getCreatedTime() {
        return this.CreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.CreatedTime = createdTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; changing one side without the
     * other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.Id);
        dest.writeSerializable(this.ProductId);
        dest.writeSerializable(this.CorporationId);
        dest.writeSerializable(this.UserId);
        // A null date is written as -1, and the constructor maps -1 back to null, so a Date whose
        // getTime() is exactly -1 also reads back as null.
        dest.writeLong(this.CreatedTime != null ? this.CreatedTime.getTime() : -1);
    }

    /**
     * Mirrors writeToParcel: four serialized Guids, then the long timestamp, which is turned back
     * into a Date unless it is -1.
     */
    protected ProductDownload(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.ProductId = (Guid) in.readSerializable();
        this.CorporationId = (Guid) in.readSerializable();
        this.UserId = (Guid) in.readSerializable();
        long tmpCreatedTime = in.readLong();
        this.CreatedTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
    }

    /**
     * Rebuilds a ProductDownload through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ProductDownload> CREATOR = new Parcelable.Creator<ProductDownload>() {
        @Override
        public ProductDownload createFromParcel(Parcel source) {
            return new ProductDownload(source);
        }

        @Override
        public ProductDownload[] newArray(int size) {
            return new ProductDownload[size];
        }
    };
}
