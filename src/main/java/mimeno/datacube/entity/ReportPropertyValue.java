/*
 * Holds one value that a report stores for a template property, in generic slots: two longs, two
 * strings and a Guid. The property type is kept as a string and mapped through
 * ReportPropertyType.stringToValue when read. The object also carries UI state in an Android View
 * and a haveInputData flag; the flag is parcelled but the View is not. L0 can hold a time shifted
 * by get1900_1970: setL0TimeLocalToUTC adds the shift and getL0TimeUTCToLocal subtracts it.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import mimeno.datacube.enums.ReportPropertyType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportPropertyValue implements Parcelable,Cloneable{
    /**
     * clone copies only this reference, so a clone points at the same View.
     */
    private View view;
    private boolean haveInputData = false;

    private Guid ReportId;
    private Guid PropertyId;
    private String Type;
    private long L0;
    private long L1;
    private String MS0;
    private String US0;
    private Guid G0;


    public ReportPropertyValue() {
    }

    public ReportPropertyValue(Guid reportId, Guid propertyId, String type) {
        ReportId = reportId;
        PropertyId = propertyId;
        Type = type;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Guid getReportId() {
        return ReportId;
    }

    public void setReportId(Guid reportId) {
        ReportId = reportId;
    }

    public Guid getPropertyId() {
        return PropertyId;
    }

    public void setPropertyId(Guid propertyId) {
        PropertyId = propertyId;
    }

    public ReportPropertyType getType() {
        return ReportPropertyType.stringToValue(Type);
    }

    public void setType(String type) {
        Type = type;
    }

    public long getL0() {
        return L0;
    }

    public void setL0(long l0) {
        L0 = l0;
    }

    /**
     * Adds the 1900-to-1970 span, so a count of ms since 1970 is stored as ms since 1900, and
     * getL0TimeUTCToLocal undoes it. With UTC as the default zone the span is 25567 days, or
     * 2208988800000 ms, so an input of 0 is stored as 2208988800000.
     */
    public void setL0TimeLocalToUTC(long l0) {
        L0 = l0 + ReportPropertyValue.get1900_1970();
    }

    public long getL0TimeUTCToLocal() {
        return L0 - ReportPropertyValue.get1900_1970();
    }

    // Milliseconds between 1900-01-01 and 1970-01-01, both parsed in the default time zone.
    public static long get1900_1970() {
        // A new formatter is built and both strings are parsed on every call. If parse threw, the
        // Dates created just below would be used instead, and the result would not be this span.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date0 = new Date();
        Date date1 = new Date();
        try {
            date0 = formatter.parse("1900-01-01 00:00");
            date1 = formatter.parse("1970-01-01 00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1.getTime() - date0.getTime();
    }

    public long getL1() {
        return L1;
    }

    public void setL1(long l1) {
        L1 = l1;
    }

    /**
     * A null MS0, US0 or G0 reads as "" or Guid.empty here, but the Parcel and clone keep the raw
     * null.
     */
    public String getMS0() {
        return MS0 == null ? "" : MS0;
    }

    public void setMS0(String MS0) {
        this.MS0 = MS0;
    }

    public String getUS0() {
        return US0 == null ? "" : US0;
    }

    public void setUS0(String US0) {
        this.US0 = US0;
    }

    public Guid getG0() {
        return G0 == null ? Guid.empty : G0;
    }

    public void setG0(Guid g0) {
        G0 = g0;
    }

    public boolean isHaveInputData() {
        return haveInputData;
    }

    public void setHaveInputData(boolean haveInputData) {
        this.haveInputData = haveInputData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.ReportId);
        dest.writeSerializable(this.PropertyId);
        dest.writeString(this.Type);
        // haveInputData is written between Type and L0 while view is left out, and the constructor
        // reads in the same order.
        dest.writeByte(this.haveInputData ? (byte) 1 : (byte) 0);
        dest.writeLong(this.L0);
        dest.writeLong(this.L1);
        dest.writeString(this.MS0);
        dest.writeString(this.US0);
        dest.writeSerializable(this.G0);
    }

    protected ReportPropertyValue(Parcel in) {
        this.ReportId = (Guid) in.readSerializable();
        this.PropertyId = (Guid) in.readSerializable();
        this.Type = in.readString();
        this.haveInputData = in.readByte() != 0;
        this.L0 = in.readLong();
        this.L1 = in.readLong();
        this.MS0 = in.readString();
        this.US0 = in.readString();
        this.G0 = (Guid) in.readSerializable();
    }

    public static final Creator<ReportPropertyValue> CREATOR = new Creator<ReportPropertyValue>() {
        @Override
        public ReportPropertyValue createFromParcel(Parcel source) {
            return new ReportPropertyValue(source);
        }

        @Override
        public ReportPropertyValue[] newArray(int size) {
            return new ReportPropertyValue[size];
        }
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
