package mimeno.wishingwell.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of an enumString property of a template's metadata: the text shown and the value
 * stored. fastjson fills it from the template's "Options" array.
 */
public class MetaDataOption implements Parcelable {

    private String text = "";
    private String value = "";

    public MetaDataOption() {
    }

    public MetaDataOption(Parcel in) {
        text = in.readString();
        value = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(text);
        parcel.writeString(value);
    }

    public static final Creator<MetaDataOption> CREATOR = new Creator<MetaDataOption>() {
        @Override
        public MetaDataOption createFromParcel(Parcel parcel) {
            return new MetaDataOption(parcel);
        }

        @Override
        public MetaDataOption[] newArray(int size) {
            return new MetaDataOption[size];
        }
    };
}
