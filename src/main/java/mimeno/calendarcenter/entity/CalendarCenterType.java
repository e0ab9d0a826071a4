/*
 * Defines the five calendar-center type codes, 0 to 4, as static constants. The class is
 * Parcelable but has no instance fields, so a parceled instance carries no data.
 */
package mimeno.calendarcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarCenterType implements Parcelable {

    public final static int LOCAL_CALENDAR = 0;

    public final static int APPOINTMENT = 1;

    public final static int ITASK = 2;

    public final static int ICHECKPOINT = 3;

    public final static int OUTLOOK_EXCHANGE = 4;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing because there are no instance fields; the Parcel constructor reads nothing,
     * so both sides stay in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public CalendarCenterType() {
    }

    protected CalendarCenterType(Parcel in) {
    }

    public static final Creator<CalendarCenterType> CREATOR = new Creator<CalendarCenterType>() {
        @Override
        public CalendarCenterType createFromParcel(Parcel source) {
            return new CalendarCenterType(source);
        }

        @Override
        public CalendarCenterType[] newArray(int size) {
            return new CalendarCenterType[size];
        }
    };
}
