/*
 * Holds one calendar event as mostly raw string columns, with start and end instants stored as
 * decimal epoch-millisecond strings, and turns them into short time and month-day display strings.
 * The four ByFormat methods parse DTSTART or DTEND with Long.valueOf and format them in the
 * default time zone, using the fixed values 00:00 and 23:59 when ALL_DAY is 1. Instances can be
 * copied with cloneInstance and passed between Android components as a Parcelable, where
 * writeToParcel and the Parcel constructor handle the fields in the same order. Equality and
 * hashing depend only on the start and end strings.
 */
package mimeno.calendarcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarEntity extends CalendarCenterBase implements Parcelable {
    private long CALENDAR_ID;
    private String ACCOUNT_TYPE_LOCAL;
    private String ORGANIZER;
    private String TITLE;
    private String EVENT_LOCATION;
    private String DESCRIPTION;
    /**
     * The format methods trim this string and parse it as a decimal count of milliseconds since
     * the epoch. Surrounding whitespace is tolerated, but any other non-digit text makes
     * Long.valueOf throw NumberFormatException.
     */
    private String DTSTART;
    private String DTEND;
    private String DURATION;

    private String eventTimeZone;
    private String rrule;
    private String rdate;
    private String exrule;
    private String exdate;
    /**
     * The format methods treat only the value 1 as all-day; any other value, including 0, formats
     * the real start and end instants.
     */
    private int ALL_DAY;

    private boolean isDelete;
    private int status;

    private static long DAY_TIME = 24 * 60 * 60 * 1000;

    public CalendarEntity() {
    }

    /**
     * Assigns every field from its argument and passes the type and sort date to
     * CalendarCenterBase. Nothing is checked or parsed here, so bad DTSTART or DTEND text only
     * surfaces when a format method runs.
     */
    public CalendarEntity(int calendarCenterType, Date sortDate, long CALENDAR_ID, String ACCOUNT_TYPE_LOCAL, String ORGANIZER, String TITLE, String EVENT_LOCATION, String DESCRIPTION, String DTSTART, String DTEND, String DURATION, int ALL_DAY, String rrule, String rdate, String exrule, String exdate, String eventTimeZone, boolean isDelete, int status) {
        super(calendarCenterType, sortDate);
        this.CALENDAR_ID = CALENDAR_ID;
        this.ACCOUNT_TYPE_LOCAL = ACCOUNT_TYPE_LOCAL;
        this.ORGANIZER = ORGANIZER;
        this.TITLE = TITLE;
        this.EVENT_LOCATION = EVENT_LOCATION;
        this.DESCRIPTION = DESCRIPTION;
        this.DTSTART = DTSTART;
        this.DTEND = DTEND;
        this.DURATION = DURATION;
        this.ALL_DAY = ALL_DAY;
        this.rrule = rrule;
        this.rdate = rdate;
        this.exrule = exrule;
        this.exdate = exdate;
        this.eventTimeZone = eventTimeZone;
        this.isDelete = isDelete;
        this.status = status;
    }

    /**
     * Builds a new instance through the full constructor with the same values; the strings are
     * immutable, but sortDate is passed by reference, so both instances share that Date object.
     */
    public CalendarEntity cloneInstance(){
        return new CalendarEntity(this.calendarCenterType,this.sortDate,this.CALENDAR_ID,this.ACCOUNT_TYPE_LOCAL,
                this.ORGANIZER,this.TITLE,this.EVENT_LOCATION,this.DESCRIPTION,this.DTSTART,this.DTEND,this.DURATION
        ,this.ALL_DAY,this.rrule,this.rdate,this.exrule,this.exdate,this.eventTimeZone,this.isDelete,status);
    }

    public String getACCOUNT_TYPE_LOCAL() {
        return ACCOUNT_TYPE_LOCAL;
    }

    public void setACCOUNT_TYPE_LOCAL(String ACCOUNT_TYPE_LOCAL) {
        this.ACCOUNT_TYPE_LOCAL = ACCOUNT_TYPE_LOCAL;
    }

    public String getDURATION() {
        return DURATION;
    }

    public void setDURATION(String DURATION) {
        this.DURATION = DURATION;
    }

    public long getCALENDAR_ID() {
        return CALENDAR_ID;
    }

    public void setCALENDAR_ID(long CALENDAR_ID) {
        this.CALENDAR_ID = CALENDAR_ID;
    }

    public String getORGANIZER() {
        return ORGANIZER;
    }

    public void setORGANIZER(String ORGANIZER) {
        this.ORGANIZER = ORGANIZER;
    }

    public String getTITLE() {
        return TITLE;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public String getEVENT_LOCATION() {
        return EVENT_LOCATION;
    }

    public void setEVENT_LOCATION(String EVENT_LOCATION) {
        this.EVENT_LOCATION = EVENT_LOCATION;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public String getDTSTART() {
        return DTSTART;
    }

    public void setDTSTART(String DTSTART) {
        this.DTSTART = DTSTART;
    }

    public String getDTEND() {
        return DTEND;
    }

    public void setDTEND(String DTEND) {
        this.DTEND = DTEND;
    }

    public int getALL_DAY() {
        return ALL_DAY;
    }

    public void setALL_DAY(int ALL_DAY) {
        this.ALL_DAY = ALL_DAY;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getRdate() {
        return rdate;
    }

    public void setRdate(String rdate) {
        this.rdate = rdate;
    }

    public String getExrule() {
        return exrule;
    }

    public void setExrule(String exrule) {
        this.exrule = exrule;
    }

    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }

    public void setEventTimeZone(String eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }



    /**
     * Returns "" when DTSTART is null or empty, and "00:00" for all-day events without parsing
     * DTSTART. Otherwise it formats the instant as 24-hour HH:mm in the default time zone; for
     * example, "3600000" gives 01:00 when that zone is UTC.
     */
    public String getStartTimeByFormat() {
        String result = "";
        if (!TextUtils.isEmpty(getDTSTART())) {
            if (1 == ALL_DAY) {
                result = "00:00";
            } else {
                long time = Long.valueOf(getDTSTART().trim());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                Date date = new Date(time);
                result = simpleDateFormat.format(date);
            }
        }
        return result;
    }

    /**
     * Unlike the other format methods, this returns null rather than "" when DTSTART is empty. The
     * pattern gives the two-digit month, 月, the two-digit day and 日, so "0" in a UTC default zone
     * gives 01月01日.
     */
    public String getStartDateByFormat() {
        String result = null;
        if (!TextUtils.isEmpty(getDTSTART())) {
            long time = Long.valueOf(getDTSTART().trim());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
            Date date = new Date(time);
            result = simpleDateFormat.format(date);
        }
        return result;
    }

    /**
     * For all-day events the end date shown is the start date, read from DTSTART without an empty
     * check, so DTSTART must hold a number in that case. Otherwise DTEND is formatted the same
     * way, and an empty DTEND gives "".
     */
    public String getEndDateByFormat() {
        String result = "";
        if (1 == ALL_DAY) {
            long time = Long.valueOf(getDTSTART().trim());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
            Date date = new Date(time);
            result = simpleDateFormat.format(date);
        } else if (!TextUtils.isEmpty(getDTEND())) {
            long time = Long.valueOf(getDTEND().trim());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
            Date date = new Date(time);
            result = simpleDateFormat.format(date);
        }

        return result;
    }

    /**
     * All-day events get the fixed "23:59" without reading DTEND, pairing with the "00:00" start;
     * other events get DTEND as HH:mm, or "" when DTEND is empty.
     */
    public String getEndTimeByFormat() {
        String result = "";
        if (1 == ALL_DAY) {
            result = "23:59";

        } else if (!TextUtils.isEmpty(getDTEND())) {
            Long time = Long.valueOf(getDTEND().trim());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = new Date(time);
            result = simpleDateFormat.format(date);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarEntity that = (CalendarEntity) o;

        // Two events are equal whenever their start and end strings match, whatever their title,
        // calendar or other fields. DTSTART and DTEND must be non-null on this instance, since
        // equals is called on them.
        if (!getDTSTART().equals(that.getDTSTART())) return false;
        return getDTEND().equals(that.getDTEND());

    }

    /**
     * Combines the same two strings that equals compares, using the usual multiplier 31, so equal
     * objects get equal hashes; start hash s and end hash e give 31*s + e, with int overflow
     * wrapping.
     */
    @Override
    public int hashCode() {
        int result = getDTSTART().hashCode();
        result = 31 * result + getDTEND().hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.CALENDAR_ID);
        dest.writeString(this.ACCOUNT_TYPE_LOCAL);
        dest.writeString(this.ORGANIZER);
        dest.writeString(this.TITLE);
        dest.writeString(this.EVENT_LOCATION);
        dest.writeString(this.DESCRIPTION);
        dest.writeString(this.DTSTART);
        dest.writeString(this.DTEND);
        dest.writeString(this.DURATION);
        dest.writeInt(this.ALL_DAY);
        dest.writeString(this.rrule);
        dest.writeString(this.rdate);
        dest.writeString(this.exrule);
        dest.writeString(this.exdate);
        dest.writeString(this.eventTimeZone);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.isDelete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.status);
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel; the Parcelable contract requires
     * this exact field name.
     */
    public static final Parcelable.Creator<CalendarEntity> CREATOR = new Parcelable.Creator<CalendarEntity>() {
        @Override
        public CalendarEntity createFromParcel(Parcel source) {
            return new CalendarEntity(source);
        }

        @Override
        public CalendarEntity[] newArray(int size) {
            return new CalendarEntity[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reading them in any other
     * order would put values into the wrong fields.
     */
    protected CalendarEntity(Parcel in) {

        this.CALENDAR_ID = in.readLong();
        this.ACCOUNT_TYPE_LOCAL = in.readString();
        this.ORGANIZER = in.readString();
        this.TITLE = in.readString();
        this.EVENT_LOCATION = in.readString();
        this.DESCRIPTION = in.readString();
        this.DTSTART = in.readString();
        this.DTEND = in.readString();
        this.DURATION = in.readString();
        this.ALL_DAY = in.readInt();
        this.rrule = in.readString();
        this.rdate = in.readString();
        this.exrule = in.readString();
        this.exdate = in.readString();
        this.eventTimeZone = in.readString();
        // Any nonzero byte reads back as true.
        this.isDelete = in.readByte() != 0;
        this.status = in.readInt();
    }
}
