/*
 * Parcelable dialog content made of a title, body text and a nested ButtonText. Fields are written
 * and read in the order title, text, buttonText, and the nested object is restored through
 * ButtonText's class loader.
 */
package mimeno.common.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WelcomeDialogText
        implements Parcelable {

    public String title;
    public String text;
    public ButtonText buttonText;

    public WelcomeDialogText() {

    }

    public WelcomeDialogText(Parcel in) {
        title = in.readString();
        text = in.readString();
        buttonText = in.readParcelable(ButtonText.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty title or text is written as an empty string, so a copy read back from
        // the parcel never holds null for either.
        dest.writeString(TextUtils.isEmpty(this.title) ? "" : this.title);
        dest.writeString(TextUtils.isEmpty(this.text) ? "" : this.text);
        // A null buttonText is written as null and reads back as null.
        dest.writeParcelable(this.buttonText, flags);
    }

    public static final Creator<WelcomeDialogText> CREATOR
            = new Creator<WelcomeDialogText>() {
        @Override
        public WelcomeDialogText createFromParcel(Parcel source) {
            return new WelcomeDialogText(source);
        }

        @Override
        public WelcomeDialogText[] newArray(int size) {
            return new WelcomeDialogText[size];
        }
    };
}
