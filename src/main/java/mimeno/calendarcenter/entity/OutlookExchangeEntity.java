/*
 * Holds one calendar event as a title, location, content text, begin and end Dates and a full-day
 * flag, and renders them as HH:mm and month-day display strings in the default time zone. Full-day
 * events show the fixed times 00:00 and 23:59. The class is Parcelable: dates are written as epoch
 * milliseconds with -1 standing for null, and the Parcel constructor reads the fields in the order
 * they were written.
 */
package mimeno.calendarcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OutlookExchangeEntity extends CalendarCenterBase implements Parcelable {

    private String id;
    private String title;
    private String location;
    private String content;
    private Date beginTime;
    private Date endTime;
    private boolean isFullDay;

    public OutlookExchangeEntity() {
    }

    /**
     * Passes the fields in the constructor's order, end time before begin time. The Date objects
     * are shared, not copied, so calling setTime on one also changes the clone.
     */
    public OutlookExchangeEntity cloneInstance() {
        return new OutlookExchangeEntity(this.id,this.endTime,this.beginTime,this.content,this.location,this.title,this.isFullDay);
    }

    /**
     * The argument order puts endTime before beginTime, so swapping them at a call site still
     * compiles but reverses the event.
     */
    public OutlookExchangeEntity(String id, Date endTime, Date beginTime, String content, String location, String title, boolean isFullDay) {
        this.id = id;
        this.endTime = endTime;
        this.beginTime = beginTime;
        this.content = content;
        this.location = location;
        this.title = title;
        this.isFullDay = isFullDay;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(boolean isFullDay) {
        this.isFullDay = isFullDay;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.location);
        dest.writeString(this.content);
        // A null Date is encoded as -1 and the reader maps -1 back to null, so a Date exactly one
        // millisecond before the epoch also comes back as null.
        dest.writeLong(beginTime != null ? beginTime.getTime() : -1);
        dest.writeLong(endTime != null ? endTime.getTime() : -1);
        dest.writeByte(this.isFullDay ? (byte) 1 : (byte) 0);
    }

    protected OutlookExchangeEntity(Parcel in) {

        this.id = in.readString();
        this.title = in.readString();
        this.location = in.readString();
        this.content = in.readString();

        long tmpBeginTime = in.readLong();
        this.beginTime = tmpBeginTime == -1 ? null : new Date(tmpBeginTime);

        long tmpEndTime = in.readLong();
        this.endTime = tmpEndTime == -1 ? null : new Date(tmpEndTime);

        this.isFullDay = in.readByte() != 0;
    }

    public static final Parcelable.Creator<OutlookExchangeEntity> CREATOR = new Parcelable.Creator<OutlookExchangeEntity>() {
        @Override
        public OutlookExchangeEntity createFromParcel(Parcel source) {
            return new OutlookExchangeEntity(source);
        }

        @Override
        public OutlookExchangeEntity[] newArray(int size) {
            return new OutlookExchangeEntity[size];
        }
    };


    /**
     * Returns "" when there is no begin time, even for full-day events. Otherwise a full-day event
     * gives "00:00" and any other event gives its begin time as HH:mm.
     */
    public String getStartTimeByFormat() {
        String result = "";
        if (beginTime != null) {
            if (isFullDay) {
                result = "00:00";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                result = simpleDateFormat.format(this.beginTime);
            }
        }
        return result;
    }

    /**
     * Returns null rather than "" when beginTime is missing; for example, a begin time at epoch 0
     * in a UTC default zone gives 01月01日.
     */
    public String getStartDateByFormat() {
        String result = null;
        if (beginTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
            result = simpleDateFormat.format(this.beginTime);
        }
        return result;
    }

    /**
     * Formats endTime even for full-day events, whereas CalendarEntity shows the start date in
     * that case; a null end time gives "".
     */
    public String getEndDateByFormat() {
        String result = "";

        if (endTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
            result = simpleDateFormat.format(this.endTime);
        }

        return result;
    }

    /**
     * Full-day events return "23:59" even when endTime is null; only non-full-day events read
     * endTime.
     */
    public String getEndTimeByFormat() {
        String result = "";
        if (isFullDay) {
            result = "23:59";
        } else if (endTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            result = simpleDateFormat.format(this.endTime);
        }
        return result;
    }

}
