/*
 * Produces Chinese-language renderings of durations, weekdays, calendar dates and relative times
 * by filling localized string resources. Every method looks up the app's Resources through
 * CollaborationHeart.getAppContext() at call time, so the application context must exist before
 * any call. Counts are passed as format arguments to resource strings. Date output comes from a
 * fresh SimpleDateFormat whose pattern is read from a resource or is the fixed 24-hour "HH:mm".
 * The talk-style methods combine a time-slot label from MonthWeekNumTrans.getTimeSlot with the
 * clock text, so the wording for each part of the day is decided by that helper rather than here.
 */
package collaboration.infrastructure.time.Language;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Each override returns a finished display string and no state is kept between calls, so one
 * instance can serve any number of callers.
 */
public class CnTimeUtils extends BaseTimeUtils {

    /**
     * Chinese uses one form for every quantity, so any mins value, including 0 or 1, fills the
     * single x_mins_cn resource.
     */
    @Override
    public String getMinutes(final int mins, final boolean aloneShow) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_mins_cn, mins);
    }

    /**
     * Same single-form pattern as getMinutes: hours is passed straight through as the only format
     * argument.
     */
    @Override
    public String getHours(final int hours) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_hours_cn, hours);
    }

    @Override
    public String getDays(final int days) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_days_cn, days);
    }

    /**
     * Months, like days and years, use one resource for every count, with no singular branch.
     */
    @Override
    public String getMonths(final int months) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_months_cn, months);
    }

    @Override
    public String getYears(final int years) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_years_cn, years);
    }

    /**
     * Formats month with the same x_months_cn resource that getMonths uses, so a month number and
     * a count of months render identically, and isSimple selects no shorter form.
     */
    @Override
    public String getMonth(final int month, boolean isSimple) {
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_months_cn, month);
    }
    /**
     *
     * @param week week day,1 is Sunday,2 is Monday...7 is Saturday
     * change it to CN lang
     */
    @Override
    public String getWeek(final int week, boolean isSimple, boolean isXq) {
        // week is matched against the java.util.Calendar constants, where SUNDAY is 1 and SATURDAY
        // is 7. For example, week 4 equals Calendar.WEDNESDAY and, with isXq true, yields the
        // wednesday_cn_xq string. isXq chooses between the _xq and plain resource for each day,
        // and isSimple is not consulted.
        String result;
        if (Calendar.MONDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.monday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.monday_cn);
            }
        } else if (Calendar.TUESDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.tuesday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.tuesday_cn);
            }
        } else if (Calendar.WEDNESDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.wednesday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.wednesday_cn);
            }
        } else if (Calendar.THURSDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.thursday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.thursday_cn);
            }
        } else if (Calendar.FRIDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.friday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.friday_cn);
            }
        } else if (Calendar.SATURDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.saturday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.saturday_cn);
            }
        } else if (Calendar.SUNDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.sunday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.sunday_cn);
            }
        } else {
            // Any value outside 1..7, such as 0 or 8, reaches this branch and throws instead of
            // returning a string, so callers must pass a Calendar.DAY_OF_WEEK value.
            throw new IllegalArgumentException("Date error int getWeek()");
        }
        return result;
    }

    /**
     *
     * @param date Date
     * @return abbreviation Month day
     */
    @Override
    public String getMD(Date date) {
        // A new SimpleDateFormat is built on each call from the md_type_cn_format_cn pattern.
        // SimpleDateFormat is not thread-safe, so not sharing one keeps concurrent callers apart.
        // It formats in the default time zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources()
                .getString(R.string.md_type_cn_format_cn));
        return simpleDateFormat.format(date);
    }

    /**
     *
     * @param date Date
     * @return abbreviation month day hour minute
     */
    @Override
    public String getMDHM(Date date) {
        // Same per-call formatter approach; the resource pattern alone decides which of month,
        // day, hour and minute appear and in what order.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources()
                .getString(R.string.mdhm_social_type_cn_format_cn));
        return simpleDateFormat.format(date);
    }

    /**
     *
     * @param date Date
     * @return abbreviation year Month day
     */
    @Override
    public String getYMD(Date date) {
        // Year-month-day text comes entirely from the news-style pattern resource, so field order
        // and separators change only by editing that resource.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources()
                .getString(R.string.ymd_news_type_format_cn));
        return simpleDateFormat.format(date);
    }

    /**
     *
     * @param date Date
     * @return year month day hour minute
     */
    @Override
    public String getYMDHM(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources()
                .getString(R.string.ymdhm_news_type_format_cn));
        return simpleDateFormat.format(date);
    }

    /**
     *
     * @param mins minutes diff
     * @return minutes x minutes ago
     */
    @Override
    public String getMinsAgo(final long mins, final Date targetDate) {
        // The minute difference is the sole format argument for x_min_ago_talk_type_cn.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_min_ago_talk_type_cn, mins);
    }

    /**
     *
     * @param hours hour diff
     * @return hour x hour ago
     */
    @Override
    public String getHoursAgo(final long hours, final Date targetDate) {
        // Hours go into the news-style resource with no special case for 1, matching the
        // single-form rule used throughout this class.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_hour_ago_news_type_cn, hours);
    }

    /**
     *
     * @param day day diff
     * @return yesterday with hour and minute
     */
    @Override
    public String getYday(final long day, final Date targetDate) {
        // HH is the 24-hour field, so 2:05 PM becomes "14:05", which is then inserted into
        // yes_social_type_cn.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(targetDate);
        return CollaborationHeart.getAppContext().getResources().getString(
                R.string.yes_social_type_cn, hmString);
    }

    /**
     * @param day day diff
     * @param targetDate The Target Date
     * @return days x days ago
     */
    @Override
    public String getDaysAgo(final long day, final Date targetDate) {
        final String pattern = "HH:mm";
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.format(targetDate);
        MonthWeekNumTrans.getWeek(targetDate, true, false);
        // The returned text carries only the day count; for example, day 3 fills
        // days_ago_social_type_cn with 3.
        return CollaborationHeart.getAppContext().getResources().getString(
                R.string.days_ago_social_type_cn, day);
    }

    /**
     * @param targetMonth The target month
     * @param targetDayofMonth The target day of the month
     * @param targetDate  The target date
     * @return  MD_HM
     */
    @Override
    public String get_DC_MDHM(final int targetMonth, final int targetDayofMonth, final Date targetDate) {
        // Month and day come from formatting targetDate with dc_talk_type_cn_format_cn, so
        // targetDate must be the moment being described.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.dc_talk_type_cn_format_cn));
        return simpleDateFormat.format(targetDate);
    }
    /**
     * @param targetMonth The target month
     * @param targetDayofMonth The target day of the month
     * @param targetDate  The target date
     * @return  YMD_HM
     */
    @Override
    public String get_DC_YMDHM(final int targetMonth, final int targetDayofMonth,
                               final int targetYear, final Date targetDate) {
        // Same approach with the dc_foot_type pattern, which is expected to carry the year as
        // well.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.dc_foot_type_format_cn));
        return simpleDateFormat.format(targetDate);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return slot Hm
     */
    @Override
    public String get_TT_SlotHM(final int targetHour, final Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        // The slot label is derived from targetHour while the clock text comes from targetDate, so
        // both must describe the same instant. For example, targetHour 9 with a date at 09:30
        // gives the slot for hour 9 followed by "09:30".
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.slot_hm_ago_talk_type_cn, timeSlotString, hmString24);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return slot am
     */
    @Override
    public String get_TT_YdayAM(final int targetHour, final Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        // Same two pieces as get_TT_SlotHM, placed into the resource that prefixes yesterday.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.yday_slot_hm_talk_type_cn, timeSlotString, hmString24);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return MD slot hour minu
     */
    @Override
    public String get_TT_MDHM_AM(final int targetHour, final int targetMonth, final int targetDayofMonth, final Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        // Month and day use their own resource pattern, separate from the clock text, so three
        // pieces feed mdhm_slot_talk_type_cn in the order date, slot, time.
        String hdcnFormatString = CollaborationHeart.getAppContext().getResources().getString(R.string.md_talk_type_cn_format_cn);
        SimpleDateFormat simpleDateFormatHdcn = new SimpleDateFormat(hdcnFormatString);
        String mdResultStr = simpleDateFormatHdcn.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.mdhm_slot_talk_type_cn,
                mdResultStr, timeSlotString, hmString24);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return Week slot hour minute
     */
    @Override
    public String get_TT_WHM_AM(final int targetHour, final Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        // Weekday text comes from MonthWeekNumTrans.getWeek on targetDate and fills the first
        // argument of week_slot_hm_talk_type_cn, ahead of the slot label and the HH:mm time.
        String weekStr = MonthWeekNumTrans.getWeek(targetDate, true, false);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(targetHour);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.week_slot_hm_talk_type_cn,
                weekStr, timeSlotString, hmString24);
    }
}
