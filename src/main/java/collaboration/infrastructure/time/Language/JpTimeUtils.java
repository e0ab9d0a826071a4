/*
 * Produces Japanese-language time texts for the BaseTimeUtils overrides: count phrases, weekday
 * names, formatted dates and relative phrases such as minutes or hours ago. Each method either
 * fills a string resource template with the numbers passed in, or formats the given Date with a
 * SimpleDateFormat pattern read from resources. Which method fits a given elapsed time is left to
 * the caller. Resources come from the application context held by CollaborationHeart, so that
 * context must exist before an instance is created.
 */
package collaboration.infrastructure.time.Language;

import android.content.res.Resources;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JpTimeUtils extends BaseTimeUtils {
    /**
     * Captured once when the instance is built; the date-pattern methods below instead fetch
     * Resources again from the app context on each call.
     */
    private Resources mResources = CollaborationHeart.getAppContext().getResources();

    @Override
    public String getMinutes(int mins, boolean aloneShow) {
        // aloneShow picks between two minute templates, both filled with mins; for example, mins 5
        // goes into x_mins_alone_jp when true and into x_mins_jp otherwise.
        if (aloneShow) {
            return mResources.getString(R.string.x_mins_alone_jp, mins);
        } else {
            return mResources.getString(R.string.x_mins_jp, mins);
        }
    }

    @Override
    public String getHours(int hours) {
        return mResources.getString(R.string.x_hours_jp, hours);
    }

    @Override
    public String getDays(int days) {
        return mResources.getString(R.string.x_days_jp, days);
    }

    @Override
    public String getMonths(int months) {
        return mResources.getString(R.string.x_months_jp, months);
    }

    @Override
    public String getYears(int years) {
        return mResources.getString(R.string.x_years_jp, years);
    }

    @Override
    public String getMonth(int month, boolean isSimple) {
        // Uses the same count template as getMonths, so isSimple does not change the text; month 3
        // gives the same string as getMonths(3).
        return mResources.getString(R.string.x_months_jp, month);
    }

    /**
     * @param w day of week as in {@link Calendar#DAY_OF_WEEK}
     */
    @Override
    public String getWeek(int w, boolean isSimple, boolean isXq) {
        // w must be one of the seven Calendar day constants, SUNDAY (1) to SATURDAY (7). For
        // example, w 2 is Calendar.MONDAY and yields monday_jp_simple when isSimple is true, else
        // monday_jp. Only w and isSimple choose the result.
        String week = null;
        if (Calendar.MONDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.monday_jp_simple);
            } else {
                week = mResources.getString(R.string.monday_jp);
            }
        } else if (Calendar.TUESDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.tuesday_jp_simple);
            } else {
                week = mResources.getString(R.string.tuesday_jp);
            }
        } else if (Calendar.WEDNESDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.wednesday_jp_simple);
            } else {
                week = mResources.getString(R.string.wednesday_jp);
            }
        } else if (Calendar.THURSDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.thursday_jp_simple);
            } else {
                week = mResources.getString(R.string.thursday_jp);
            }
        } else if (Calendar.FRIDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.friday_jp_simple);
            } else {
                week = mResources.getString(R.string.friday_jp);
            }
        } else if (Calendar.SATURDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.saturday_jp_simple);
            } else {
                week = mResources.getString(R.string.saturday_jp);
            }
        } else if (Calendar.SUNDAY == w) {
            if (isSimple) {
                week = mResources.getString(R.string.sunday_jp_simple);
            } else {
                week = mResources.getString(R.string.sunday_jp);
            }
        } else {
            // Any value outside 1..7, such as 0 or 8, is rejected rather than mapped to a default
            // name.
            throw new IllegalArgumentException("Date error int getWeek()");
        }

        return week;
    }

    @Override
    public String getMD(Date date) {
        // A fresh SimpleDateFormat is built on each call from a resource pattern in the default
        // locale, so no formatter instance is shared between calls or threads.
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.md_type_jp_format_jp));
        return sdf.format(date);
    }

    @Override
    public String getMDHM(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.mdhm_social_type_jp_format_jp));
        return sdf.format(date);
    }

    @Override
    public String getYMD(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.ymd_news_type_format_jp));
        return sdf.format(date);
    }

    @Override
    public String getYMDHM(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.ymdhm_news_type_format_jp));
        return sdf.format(date);
    }

    @Override
    public String getMinsAgo(long minutesDiff, Date targetDate) {
        // Only minutesDiff fills the template; targetDate does not change the text.
        return mResources.getString(R.string.x_min_ago_talk_type_jp,
                minutesDiff);
    }

    /**
     * suit for News Type of TimeText
     */
    @Override
    public String getHoursAgo(long hoursDiff, Date targetDate) {
        return mResources.getString(R.string.x_hour_ago_news_type_jp, hoursDiff);
    }

    @Override
    public String getYday(long daysDiff, Date targetDate) {
        // HH is the 24-hour clock, so 2:05 pm comes out as 14:05. Only this time of day is put
        // into the yesterday template; daysDiff does not enter the string.
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        String hmString = sdfHM.format(targetDate);
        return mResources.getString(R.string.yes_social_type_jp, hmString);
    }

    @Override
    public String getDaysAgo(long daysDiff, Date targetDate) {
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        sdfHM.format(targetDate);
        MonthWeekNumTrans
                .getWeek(targetDate, true, false);
        // The returned text is built from daysDiff alone; for example, 3 fills
        // days_ago_social_type_jp with 3.
        return mResources.getString(R.string.days_ago_social_type_jp, daysDiff);
    }

    /**
     * suit for Date Confirm Type of TimeText
     */
    @Override
    public String get_DC_MDHM(int targetMonth, int targetDayofMonth,
                              Date targetDate) {
        // The month and day arguments are not read; month, day and time all come from formatting
        // targetDate with the resource pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.dc_talk_type_jp_format_jp));
        return sdf.format(targetDate);
    }

    /**
     * suit for Date Confirm Type of TimeText
     */
    @Override
    public String get_DC_YMDHM(int targetMonth, int targetDayofMonth, int targetYear,
                               Date targetDate) {
        // As with get_DC_MDHM, only targetDate is formatted; the year, month and day arguments do
        // not enter the result.
        SimpleDateFormat sdf = new SimpleDateFormat(CollaborationHeart
                .getAppContext().getResources()
                .getString(R.string.dc_foot_type_format_jp));
        return sdf.format(targetDate);
    }

    /**
     * suit for Talk Type of TimeText
     *
     * @param targetHour calendar.get(Calendar.HOUR_OF_DAY)
     */
    @Override
    public String get_TT_SlotHM(int targetHour, Date targetDate) {
        // targetHour is expected on the 0-23 scale of Calendar.HOUR_OF_DAY so that getTimeSlot can
        // pick the slot. The template receives the slot text first and the 24-hour time second,
        // such as 09:30.
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        String hmString24 = sdfHM.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return mResources.getString(R.string.slot_hm_ago_talk_type_jp,
                timeSlotString, hmString24);
    }

    /**
     * @param targetHour calendar.get(Calendar.HOUR_OF_DAY)
     */
    @Override
    public String get_TT_YdayAM(int targetHour, Date targetDate) {
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        String hmString24 = sdfHM.format(targetDate);
        // Takes the same two arguments as get_TT_SlotHM but fills the yesterday template: the slot
        // comes from targetHour and the clock time from targetDate, so both should describe the
        // same moment.
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return mResources.getString(R.string.yday_slot_hm_talk_type_jp,
                timeSlotString, hmString24);
    }

    /**
     * @param targetHour calendar.get(Calendar.HOUR_OF_DAY)
     */
    @Override
    public String get_TT_MDHM_AM(int targetHour, int targetMonth, int targetDayofMonth,
                                  Date targetDate) {
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        String hmString24 = sdfHM.format(targetDate);
        String hdcnFormatString = mResources
                .getString(R.string.md_talk_type_jp_format_jp);
        // month/day part first
        SimpleDateFormat sdfHDCN = new SimpleDateFormat(hdcnFormatString);
        String mdResultStr = sdfHDCN.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        // The template relies on this argument order: formatted month/day, then the time-slot
        // text, then HH:mm.
        return mResources.getString(R.string.mdhm_slot_talk_type_jp,
                mdResultStr, timeSlotString, hmString24);
    }

    /**
     * @param targetHour calendar.get(Calendar.HOUR_OF_DAY)
     */
    @Override
    public String get_TT_WHM_AM(int targetHour, Date targetDate) {
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");
        String hmString24 = sdfHM.format(targetDate);
        // The weekday text is taken from MonthWeekNumTrans for targetDate with the flags true and
        // false, not from this class's getWeek.
        String weekStr = MonthWeekNumTrans.getWeek(
                targetDate, true, false);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return mResources.getString(R.string.week_slot_hm_talk_type_jp,
                weekStr, timeSlotString, hmString24);
    }
}
