package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 模板商店产品的提供商
 */
public class Provider implements Parcelable {
    /**
     * string(guid)
     * 主键
     */
    private Guid Id;
    /**
     * string
     * 提供商名称
     */
    private String Name;

    public Provider() {
    }

    public Guid getId() {
        return this.Id;
    }

    public void setId(Guid id) {
        this.Id = id;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.Id);
        dest.writeString(this.Name);
    }

    protected Provider(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.Name = in.readString();
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel source) {
            return new Provider(source);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
