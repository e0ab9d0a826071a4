/*
 * Holds one product record: its id, a type code, icon, provider id, download count, the current
 * localization, a list of localizations and the provider. The type is stored as a raw int that
 * only setType writes, and it is converted to ProductType each time getType is called.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. Guids go
 * through Java serialization, while the nested ProductLang and Provider objects use their own
 * Parcelable code.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import mimeno.datacube.enums.ProductType;

import java.util.List;

public class Product implements Parcelable {
    /**
     * string(guid)
     * 主键,
     */
    private Guid Id;
    /**
     * enum
     * 类型
     */
    private int Type;
    /**
     * string(guid)
     * 图标
     */
    private Guid Icon;
    /**
     * string(guid)
     * 隶属的提供商Id
     */
    private Guid ProviderId;
    /**
     * long
     * 下载数
     */
    private long DownloadCount;
    /**
     * @see {[的 Class ProductLang]}.
     * 本地化的产品json说明
     */
    private ProductLang Localization;
    /**
     * @see {[的 Class ProductLang]}.
     * 多语言产品json说明列表
     */
    private List<ProductLang> Localizations;
    /**
     * @see {[的 Class Provider]}.
     * 提供商
     */
    private Provider Provider;

    public Product() {
    }

    public Guid getId() {
        return this.Id;
    }

    public void setId(Guid id) {
        this.Id = id;
    }

    /**
     * Converts on every call; for a code ProductType does not know, the result is whatever
     * ProductType.valueOf returns.
     */
    public ProductType getType() {
        return ProductType.valueOf(this.Type);
    }

    public void setType(final int type) {
        this.Type = type;
    }

    public Guid getIcon() {
        return this.Icon;
    }

    public void setIcon(Guid icon) {
        this.Icon = icon;
    }

    public Guid getProviderId() {
        return this.ProviderId;
    }

    public void setProviderId(Guid providerId) {
        this.ProviderId = providerId;
    }

    public long getDownloadCount() {
        return this.DownloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.DownloadCount = downloadCount;
    }

    public ProductLang getLocalization() {
        return this.Localization;
    }

    public void setLocalization(ProductLang localization) {
        this.Localization = localization;
    }

    public List<ProductLang> getLocalizations() {
        return this.Localizations;
    }

    public void setLocalizations(List<ProductLang> localizations) {
        this.Localizations = localizations;
    }

    public Provider getProvider() {
        return this.Provider;
    }

    public void setProvider(Provider provider) {
        this.Provider = provider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Guid fields are written with writeSerializable, so the constructor must read each with
     * readSerializable and a cast, in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.Id);
        dest.writeInt(this.Type);
        dest.writeSerializable(this.Icon);
        dest.writeSerializable(this.ProviderId);
        dest.writeLong(this.DownloadCount);
        dest.writeParcelable(this.Localization, 0);
        dest.writeTypedList(this.Localizations);
        dest.writeParcelable(this.Provider, 0);
    }

    /**
     * Reads every field in exactly the order writeToParcel writes it; a Localizations list written
     * as null comes back null.
     */
    protected Product(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.Type = in.readInt();
        this.Icon = (Guid) in.readSerializable();
        this.ProviderId = (Guid) in.readSerializable();
        this.DownloadCount = in.readLong();
        this.Localization = in.readParcelable(ProductLang.class.getClassLoader());
        this.Localizations = in.createTypedArrayList(ProductLang.CREATOR);
        this.Provider = in.readParcelable(Provider.class.getClassLoader());
    }

    /**
     * Rebuilds a Product through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
