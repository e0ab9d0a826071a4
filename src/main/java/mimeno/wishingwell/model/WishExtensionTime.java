/*
 * Represents one time slot of a wish as a start instant, a length in seconds and a full-day flag,
 * and builds lists of such slots from the "TimeSlots" array of a JSON object. The other methods
 * turn those three values into display text: the start date and clock time through
 * SimpleDateFormat, the weekday through Calendar, and durations in hours from the seconds.
 * Full-day slots show only the date or a one-day label, while timed slots add the start time or an
 * hour count. The static aggregation methods add up the hours of a whole list. Every formatting
 * method reads beginTime directly, so it must be set before any of them is called.
 */
package mimeno.wishingwell.model;

import android.common.DateTimeUtility;
import android.content.Context;

import mimeno.wishingwell.R;

import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishExtensionTime {

    /**
     * Start instant, read by getEndTime and by every formatting method; it is filled by
     * parseWishExtensionTime or setBeginTime.
     */
    private Date beginTime;
    /**
     * Slot length in seconds, taken from the JSON "Length" field; no public setter exists, so only
     * parseWishExtensionTime fills it.
     */
    private long lengthSeconds;
    /**
     * When true, the display methods show only the date or the one-day label instead of a start
     * time and an hour count.
     */
    private boolean isFullDay;

    //每小时有3600秒
    private final long SECONDS_PER_HOUR =3600;
    public Date getBeginTime() {
        return beginTime;
    }
    private final String STANDARD_YEAR_MONTH_DAY = "yyyy-MM-dd";

    private final String STANDARD_TIME = "HH:mm";

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * End is start plus the length in milliseconds; the long literal 1000l keeps the product in
     * long arithmetic. For example, a 09:00 start with 5400 seconds ends at 10:30.
     */
    public Date getEndTime() {
        return new Date(beginTime.getTime() + lengthSeconds * 1000l);
    }

    public long getTimeLengthSeconds() {
        return lengthSeconds;
    }

    public boolean isFullDay() {
        return isFullDay;
    }

    public void setFullDay(boolean isFullDay) {
        this.isFullDay = isFullDay;
    }

    /**
     * Turns each entry of the "TimeSlots" array into a new slot and keeps the array order. A
     * missing array gives an empty list rather than null. Missing "Length" or "IsFullDay" fields
     * fall back to the org.json defaults 0 and false.
     */
    public static List<WishExtensionTime> parseWishExtensionTime(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("TimeSlots");
        List<WishExtensionTime> lists = new ArrayList<WishExtensionTime>();
        if(jsonArray!=null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject slotJson = jsonArray.optJSONObject(i);
                WishExtensionTime wishExtensionTime = new WishExtensionTime();
                //获取日期
                wishExtensionTime.beginTime = DateTimeUtility.covertStringToDate(slotJson.optString("BeginTime"));
                wishExtensionTime.lengthSeconds = slotJson.optLong("Length");
                wishExtensionTime.isFullDay = slotJson.optBoolean("IsFullDay");
                lists.add(wishExtensionTime);
            }
        }
        return lists;
    }

    /**
     * Formats the start with the hyphenated year-month-day pattern.
     */
    public String getYearToDate() {
        return getYearToDate(STANDARD_YEAR_MONTH_DAY);
    }

    /**
     * Creates a new SimpleDateFormat on each call, using the default locale and time zone; any
     * SimpleDateFormat pattern works, such as the "yyyy/MM/dd" used for sharing.
     */
    public String getYearToDate(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(beginTime);
    }

    /**
     * Hours and minutes of the start on the 24-hour clock.
     */
    public String getStandardTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(STANDARD_TIME);
        return simpleDateFormat.format(beginTime);
    }

    /**
     * Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, in the default time zone;
     * MonthWeekNumTrans turns that number into the weekday text.
     */
    public String getWeek(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginTime);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return MonthWeekNumTrans.getWeek(dayOfWeek, false, true);
    }

    /*
     * 返回日期，年月日，时间（全天时只有年月日）。
     */
    public String getDateTimeString(Context context) {
        String time;
        // A timed slot fills the two placeholders of ww_detail_date_time with the hyphenated date
        // and the HH:mm start.
        if(isFullDay) {
            time = getYearToDate();
        }else {
            time = String.format(context.getString(R.string.ww_detail_date_time),getYearToDate(), getStandardTime());
        }
        return time;
    }

    /*
     * 返回分享用的日期，年月日，时长及开始时间。
     */
    public String getShareDateTimeString(Context context) {

        String time;
        if(isFullDay) {
            // A full-day slot puts only the slash-separated date into the all-day template.
            time = String.format(context.getString(R.string.ww_home_share_date_time_all_day), getYearToDate("yyyy/MM/dd"));
        }else {
            // A timed slot passes the slash date and the length in hours as a double (5400 seconds
            // gives 1.5) to the template, then appends the hour label and, in parentheses, the
            // start time followed by the begin label.
            time = String.format(context.getString(R.string.ww_detail_date_time),getYearToDate("yyyy/MM/dd"), getTimeLengthSeconds()/60.0/60.0) +context.getString(R.string.hour)+ "("+getStandardTime()+ context.getString(R.string.begin)+")" ;
        }
        return time;

    }

    /**
     * A full-day slot returns the one-day label whatever lengthSeconds holds; otherwise the float
     * hour count is followed by the hour label, so 7200 seconds gives "2.0" plus the label.
     */
    public String getDateDiffInHours(Context context) {
        return isFullDay ? context.getString(R.string.ww_detail_one_day) : getDurationInHours()+context.getString(R.string.ww_detail_hour);
    }

    /**
     * Converts seconds to hours as a float, so fractions survive: 5400 / 3600 = 1.5, where integer
     * division would give 1.
     */
    public float getDurationInHours() {
        return (float)this.lengthSeconds*1.0f/SECONDS_PER_HOUR;
    }

    /**
     * Returns the same text as getShareDateTimeString.
     */
    public String getShareDateTimeDescription(Context context){
        return  getShareDateTimeString(context);
    }



    /**
     * Adds getDurationInHours over the list and appends the hour label. Slots of 3600 and 5400
     * seconds give 2.5. A null or empty list gives "0.0" plus the label.
     */
    public static String getHoursOfAggregation(List<WishExtensionTime> wishExtensionTimes ,Context context) {
        float total = 0;
       if(wishExtensionTimes!=null){
           for(int i=0;i<wishExtensionTimes.size();i++) {
               WishExtensionTime slot=wishExtensionTimes.get(i);
               float hours=slot.getDurationInHours();
               total = total+hours;}
       }
        return total+context.getString(R.string.ww_detail_hour);
    }

    /**
     * Numeric form of the same sum; a null or empty list returns 0.
     */
    public static float getHoursOfAggregation(List<WishExtensionTime> wishExtensionTimes) {
        float total = 0;
        if(wishExtensionTimes!=null){
            for(int i=0;i<wishExtensionTimes.size();i++) {
                WishExtensionTime slot=wishExtensionTimes.get(i);
                float hours=slot.getDurationInHours();
                total = total+hours;}
        }
        return total;
    }

}
