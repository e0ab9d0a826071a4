/*
 * Turns counts and dates into display strings, method for method the same as CnHKTimeUtils and
 * reading the same _cn resource IDs, so for a given configuration both classes return identical
 * text. Counts and relative amounts are inserted into string templates from the app's resources.
 * Absolute dates are formatted with SimpleDateFormat patterns that are also stored as resources.
 * The TT methods join a slot label for a caller-supplied hour with a 24-hour time and, for some, a
 * month-day or weekday text. Calls are independent; nothing is stored on the instance.
 */
package collaboration.infrastructure.time.Language;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stateless: each call fetches resources again through CollaborationHeart.getAppContext(), so any
 * instance can be shared freely.
 */
public class CnTWTimeUtils extends BaseTimeUtils {
    public CnTWTimeUtils() {
    }

    @Override
    public String getMinutes(int time, boolean aloneShow) {
        // The minute count is the template's only argument, so 30 produces x_mins_cn filled with
        // 30; the aloneShow flag is ignored.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_mins_cn, time);
    }

    @Override
    public String getHours(int time) {
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_hours_cn, time);
    }

    @Override
    public String getDays(int time) {
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_days_cn, time);
    }

    @Override
    public String getMonths(int time) {
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_months_cn, time);
    }

    @Override
    public String getYears(int time) {
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_years_cn, time);
    }

    @Override
    public String getMonth(int time, boolean isSimple) {
        // Same result as getMonths for the same number, because the isSimple flag is never read.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_months_cn, time);
    }

    @Override
    public String getWeek(int week, boolean isSimpleEn, boolean isXq) {
        String result;
        if (Calendar.MONDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.monday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.monday_cn);
            }

        } else if (Calendar.TUESDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.tuesday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.tuesday_cn);
            }
        } else if (Calendar.WEDNESDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.wednesday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.wednesday_cn);
            }
        } else if (Calendar.THURSDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.thursday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.thursday_cn);
            }
        } else if (Calendar.FRIDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.friday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.friday_cn);
            }
        } else if (Calendar.SATURDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.saturday_cn_xq);
            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.saturday_cn);
            }
        } else if (Calendar.SUNDAY == week) {
            if (isXq) {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.sunday_cn_xq);

            } else {
                result = CollaborationHeart.getAppContext().getResources().getString(R.string.sunday_cn);
            }
        } else {
            throw new IllegalArgumentException("Date error int getWeek()");
        }
        return result;
    }

    @Override
    public String getMD(Date date) {
        // Each call builds its own SimpleDateFormat from a resource-held pattern, using the
        // default locale and time zone, so no formatter instance crosses threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.md_type_cn_format_cn));
        return simpleDateFormat.format(date);
    }

    @Override
    public String getMDHM(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.mdhm_social_type_cn_format_cn));
        return simpleDateFormat.format(date);
    }

    @Override
    public String getYMD(Date date) {
        // Switching the output layout only needs a change to the ymd_news_type pattern resource,
        // not to this code.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.ymd_news_type_format_cn));
        return simpleDateFormat.format(date);
    }

    @Override
    public String getYMDHM(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.ymdhm_news_type_format_cn));
        return simpleDateFormat.format(date);
    }

    @Override
    public String getMinsAgo(long minutesDiff, Date targetDate) {
        // minutesDiff is the sole template argument, so 45 gives x_min_ago_talk_type_cn with 45;
        // targetDate is not used.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_min_ago_talk_type_cn, minutesDiff);
    }

    @Override
    public String getHoursAgo(long hoursDiff, Date targetDate) {
        // Fills the news-type hours template with hoursDiff, so 2 inserts 2.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.x_hour_ago_news_type_cn, hoursDiff);
    }

    @Override
    public String getYday(long daysDiff, Date targetDate) {
        // Formats the target's 24-hour clock time, so 9:07 pm becomes 21:07, for the yesterday
        // template; daysDiff is not used.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(targetDate);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.yes_social_type_cn, hmString);
    }

    @Override
    public String getDaysAgo(long daysDiff, Date targetDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(targetDate);
        String week = MonthWeekNumTrans.getWeek(targetDate, true, false);
        // Only daysDiff reaches the output, so 6 inserts 6 into days_ago_social_type_cn.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.days_ago_social_type_cn, daysDiff);
    }

    @Override
    public String get_DC_MDHM(int month, int day, Date targetDate) {
        // The output depends only on targetDate and the dc_talk_type pattern; the month and day
        // parameters are not read.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.dc_talk_type_cn_format_cn));
        return simpleDateFormat.format(targetDate);
    }

    @Override
    public String get_DC_YMDHM(int month, int day, int year, Date targetDate) {
        // Uses the dc_foot_type pattern on targetDate; the year, month and day parameters do not
        // reach the result.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CollaborationHeart.getAppContext().getResources().getString(R.string.dc_foot_type_format_cn));
        return simpleDateFormat.format(targetDate);
    }

    @Override
    public String get_TT_SlotHM(int hour, Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        // The slot is taken from the hour argument, while HH:mm comes from targetDate. The
        // template gets slot then time, so hour 20 with a 20:15 date yields the slot for 20 and
        // 20:15.
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(hour);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.slot_hm_ago_talk_type_cn, timeSlotString, hmString24);
    }

    @Override
    public String get_TT_YdayAM(int hour, Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(hour);
        // Puts the same slot-then-time pair into the yesterday template instead.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.yday_slot_hm_talk_type_cn, timeSlotString, hmString24);
    }

    @Override
    public String get_TT_MDHM_AM(int hour, int month, int day, Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        String hdcnFormatString = CollaborationHeart.getAppContext().getResources().getString(R.string.md_talk_type_cn_format_cn);
        SimpleDateFormat simpleDateFormatHdcn = new SimpleDateFormat(hdcnFormatString);
        // Uses the month-day pattern from md_talk_type on targetDate; the separate month and day
        // parameters are not consulted.
        String mdResultStr = simpleDateFormatHdcn.format(targetDate);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(hour);
        // Argument order matters for the template: month-day text, then slot label, then 24-hour
        // time.
        return CollaborationHeart.getAppContext().getResources().getString(R.string.mdhm_slot_talk_type_cn, mdResultStr, timeSlotString, hmString24);

    }

    @Override
    public String get_TT_WHM_AM(int hour, Date targetDate) {
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        String hmString24 = simpleDateFormat24.format(targetDate);
        // The weekday name is computed from targetDate by MonthWeekNumTrans and passed first,
        // ahead of the slot and HH:mm strings.
        String weekStr = MonthWeekNumTrans.getWeek(targetDate, true, false);
        String timeSlotString = MonthWeekNumTrans.getTimeSlot(hour);
        return CollaborationHeart.getAppContext().getResources().getString(R.string.week_slot_hm_talk_type_cn, weekStr, timeSlotString, hmString24);
    }

}
