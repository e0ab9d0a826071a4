/*
 * Declares what every per-language time formatter must supply: count phrases from minutes up to
 * years, month and weekday names, date patterns, and relative texts such as minutes ago, hours
 * ago, yesterday and days ago. It also covers the DC and TT variants, which take a target date.
 * Every method returns a display string.
 */
package collaboration.infrastructure.time.Language;

import java.util.Date;

public abstract  class BaseTimeUtils {

    public abstract String getMinutes(int time, boolean aloneShow);

    public abstract String getHours(int time);

    public abstract String getDays(int time);

    public abstract String getMonths(int time);

    public abstract String getYears(int time);

    public abstract String getMonth(int time, boolean isSimple);

    /**
     * The shown subclasses compare week against the Calendar weekday constants and throw for any
     * other value.
     */
    public abstract String getWeek(int time, boolean isSimpleEn, boolean isXq);

    public abstract String getMD(Date date);

    public abstract String getMDHM(Date date);

    public abstract String getYMD(Date date);

    public abstract String getYMDHM(Date date);

    public abstract String getMinsAgo(long minutesDiff, Date targetDate);

    public abstract String getHoursAgo(long hoursDiff, Date targetDate);

    public abstract String getYday(long daysDiff, Date targetDate);

    public abstract String getDaysAgo(long daysDiff, Date targetDate);

    public abstract String get_DC_MDHM(int month, int day, Date targetDate );

    public abstract String get_DC_YMDHM(int month, int day, int year, Date targetDate);

    public abstract String get_TT_SlotHM(int hour, Date targetDate);

    public abstract String get_TT_YdayAM(int hour, Date targetDate);

    public abstract String get_TT_MDHM_AM(int hour, int month, int day, Date targetDate);

    public abstract String get_TT_WHM_AM(int hour, Date targetDate);

}
