/*
 * Parcelable pair of button text and an action string. writeToParcel writes text and then action,
 * and the Parcel constructor reads them back in that same order, so the two must stay matched;
 * CREATOR rebuilds instances through that constructor.
 */
package mimeno.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ButtonText
        implements Parcelable {
    public String text;
    public String action;

    public ButtonText() {

    }

    public ButtonText(Parcel in) {
        text = in.readString();
        action = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.action);
    }

    public static final Creator<ButtonText> CREATOR
            = new Creator<ButtonText>() {
        @Override
        public ButtonText createFromParcel(Parcel source) {
            return new ButtonText(source);
        }

        @Override
        public ButtonText[] newArray(int size) {
            return new ButtonText[size];
        }
    };
}
