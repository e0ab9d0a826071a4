/*
 * Holds one language's text for a product: name, subtitle, keywords, description and an image JSON
 * string. It is keyed by its own id and a numeric language id. Product keeps one as its current
 * localization and a list of them, and parcels them through this class's CREATOR. The Parcel code
 * writes and reads the same seven fields in the same order.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

public class ProductLang implements Parcelable {
    /**
     * string(guid)
     * 主键
     */
    private Guid Id;
    /**
     * long
     * 语言主键
     */
    private long LanguageId;
    /**
     * string
     * 应用名称
     */
    private String Name;
    /**
     * string
     * 副标题
     */
    private String Subname;
    /**
     * string
     * 关键字
     */
    private String Keywords;
    /**
     * string
     * 描述
     */
    private String Description;
    /**
     * string
     * 图片json
     */
    private String ImagesJson;

    public ProductLang() {
    }

    public Guid getId() {
        return this.Id;
    }

    public void setId(Guid id) {
        this.Id = id;
    }

    public long getLanguageId() {
        return this.LanguageId;
    }

    public void setLanguageId(long languageId) {
        this.LanguageId = languageId;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getSubname() {
        return this.Subname;
    }

    public void setSubname(String subname) {
        this.Subname = subname;
    }

    public String getKeywords() {
        return this.Keywords;
    }

    public void setKeywords(String keywords) {
        this.Keywords = keywords;
    }

    public String getDescription() {
        return this.Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public String getImagesJson() {
        return this.ImagesJson;
    }

    public void setImagesJson(String imagesJson) {
        this.ImagesJson = imagesJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Id is written with writeSerializable and the strings with writeString, which also carries
     * null values; the constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.Id);
        dest.writeLong(this.LanguageId);
        dest.writeString(this.Name);
        dest.writeString(this.Subname);
        dest.writeString(this.Keywords);
        dest.writeString(this.Description);
        dest.writeString(this.ImagesJson);
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, or the string fields
     * would land in the wrong members.
     */
    protected ProductLang(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.LanguageId = in.readLong();
        this.Name = in.readString();
        this.Subname = in.readString();
        this.Keywords = in.readString();
        this.Description = in.readString();
        this.ImagesJson = in.readString();
    }

    /**
     * Product's Parcel constructor passes this creator to createTypedArrayList to rebuild its list
     * of localizations.
     */
    public static final Parcelable.Creator<ProductLang> CREATOR = new Parcelable.Creator<ProductLang>() {
        @Override
        public ProductLang createFromParcel(Parcel source) {
            return new ProductLang(source);
        }

        @Override
        public ProductLang[] newArray(int size) {
            return new ProductLang[size];
        }
    };
}
