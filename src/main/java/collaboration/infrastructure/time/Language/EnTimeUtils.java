/*
 * Produces English renderings of durations, month and weekday names, dates and relative times,
 * filling string resources fetched at call time through CollaborationHeart.getAppContext(). Unlike
 * the Chinese variant, counts choose between singular and plural resources, and month names are
 * spelled out in code by getMonth rather than read from resources. The date helpers combine the
 * abbreviated month from getMonth(Date), the day and year from DateUtils, and a 24-hour "HH:mm"
 * clock. The talk-style methods instead use a 12-hour "hh:mm" clock and pick an AM or PM resource
 * from the targetHour argument.
 */
package collaboration.infrastructure.time.Language;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.time.DateUtils;
import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no fields; each override builds its string from its arguments and resources alone.
 */
public class EnTimeUtils extends BaseTimeUtils {

    @Override
    public String getMinutes(final int mins, final boolean aloneShow) {
        // A count of 1 or less, including 0 and negatives, takes the singular x_min_en resource,
        // while 2 and above take x_mins_en. For example, mins 5 gives the plural form.
        if (mins <= 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_min_en, mins);
        }
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_mins_en, mins);
    }

    @Override
    public String getHours(final int hours) {
        // Same <= 1 rule as getMinutes, so hours 0 also reads in the singular form.
        if (hours <= 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_hour_en, hours);
        }
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_hours_en, hours);
    }

    @Override
    public String getDays(final int days) {
        // Days follow the same rule: 0 and 1 are singular, 2 and above plural.
        if (days <= 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_day_en, days);
        }
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_days_en, days);
    }

    @Override
    public String getMonths(final int months) {
        if (months <= 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_month_en, months);
        }
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_months_en, months);
    }

    @Override
    public String getYears(final int years) {
        // Years use the same <= 1 singular threshold as the other count methods.
        if (years <= 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_year_en, years);
        }
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_years_en, years);
    }

    @Override
    public String getMonth(final int month, final boolean isSimple) {
        // Starts as null and stays null when month is outside 1..12, because the switch has no
        // default branch. Callers therefore receive null rather than an exception, unlike getWeek.
        String monthEn = null;
        // Expects 1 for January through 12 for December, and isSimple picks the short form. For
        // example, month 9 gives "Sept" when simple and "September" otherwise.
        switch (month) {
            case 1:
                if (isSimple) {
                    monthEn = "Jan";
                } else {
                    monthEn = "January";

                }
                break;
            case 2:
                if (isSimple) {
                    monthEn = "Feb";
                } else {
                    monthEn = "February";
                }
                break;
            case 3:
                if (isSimple) {
                    monthEn = "Mar";

                } else {
                    monthEn = "March";
                }
                break;
            case 4:
                if (isSimple) {
                    monthEn = "Apr";
                } else {
                    monthEn = "April";
                }
                break;
            case 5:
                if (isSimple) {
                    // May, June and July have the same text in both forms, so isSimple makes no
                    // difference for months 5 to 7.
                    monthEn = "May";
                } else {
                    monthEn = "May";
                }
                break;
            case 6:
                if (isSimple) {
                    monthEn = "June";
                } else {
                    monthEn = "June";
                }
                break;
            case 7:
                if (isSimple) {
                    monthEn = "July";
                } else {
                    monthEn = "July";
                }
                break;
            case 8:
                if (isSimple) {
                    monthEn = "Aug";
                } else {
                    monthEn = "August";
                }
                break;
            case 9:
                if (isSimple) {
                    monthEn = "Sept";
                } else {
                    monthEn = "September";
                }
                break;
            case 10:
                if (isSimple) {
                    monthEn = "Oct";
                } else {
                    monthEn = "October";
                }
                break;
            case 11:
                if (isSimple) {
                    monthEn = "Nov";
                } else {
                    monthEn = "November";
                }
                break;
            case 12:
                if (isSimple) {
                    monthEn = "Dec";
                } else {
                    monthEn = "December";
                }
                break;
        }
        return monthEn;
    }

    public String getMonth(final Date date) {
        // Always uses the short form, and this is the month text that getMD, getMDHM, getYMD and
        // getYMDHM insert. The switch only matches 1 to 12, so a DateUtils.getMonth result outside
        // that range makes the month text null.
        return getMonth(DateUtils.getMonth(date), true);
    }
    /**
     *
     * @param week week day,1 is Sunday,2 is Monday...7 is Saturday
     * change it to EN lang
     */
    @Override
    public String getWeek(final int week, final boolean isSimple, final boolean isXq) {
        // week follows Calendar numbering, 1 for SUNDAY to 7 for SATURDAY. Here isSimple, not
        // isXq, chooses between the _simple and the full resource for each day.
        String result;
        if (Calendar.MONDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.monday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.monday_en);
            }
        } else if (Calendar.TUESDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.tuesday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.tuesday_en);
            }
        } else if (Calendar.WEDNESDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.wednesday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.wednesday_en);
            }
        } else if (Calendar.THURSDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.thursday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.thursday_en);
            }
        } else if (Calendar.FRIDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.friday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.friday_en);
            }
        } else if (Calendar.SATURDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.saturday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.saturday_en);
            }
        } else if (Calendar.SUNDAY == week) {
            if (isSimple) {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.sunday_en_simple);
            } else {
                result = CollaborationHeart.getAppContext().getResources()
                        .getString(R.string.sunday_en);
            }
        } else {
            // Values outside 1..7 throw, whereas getMonth returns null for a bad month.
            throw new IllegalArgumentException("Date error int getWeek()");
        }
        return result;
    }

    /**
     *
     * @param date Date
     * @return abbreviation month day
     */
    @Override
    public String getMD(final Date date) {
        // Month text comes from getMonth(date) and the day number from DateUtils.getDay, both
        // inserted into md_type_en.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.md_type_en, getMonth(date), DateUtils.getDay(date));
    }

    /**
     *
     * @param date Date
     * @return abbreviation month day hour minute
     */
    @Override
    public String getMDHM(final Date date) {
        // HH gives a 24-hour clock, so 18:07 stays "18:07" here, unlike the 12-hour talk-style
        // methods below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(date);
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.mdhm_social_type_en, getMonth(date), DateUtils.getDay(date), hmString);
    }

    /**
     *
     * @param date Date
     * @return abbreviation month day year
     */
    @Override
    public String getYMD(final Date date) {
        // Arguments go to ymd_news_type_en in month, day, year order, with the month abbreviated.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.ymd_news_type_en, getMonth(date), DateUtils.getDay(date), DateUtils.getYear(date));
    }

    /**
     *
     * @param date Date
     * @return abbreviation month day year hour minute
     */
    @Override
    public String getYMDHM(final Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(date);
        // Adds the 24-hour time as a fourth argument after the year.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.ymdhm_news_type_en, getMonth(date), DateUtils.getDay(date), DateUtils.getYear(date), hmString);
    }

    /**
     *
     * @param mins minutes diff
     * @return minutes x minutes ago
     */
    @Override
    public String getMinsAgo(final long mins, final Date targetDate) {
        // Unlike getHoursAgo, minutes use a single resource with no singular form, so 1 and 10
        // share x_min_ago_social_type_en.
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.x_min_ago_social_type_en, mins);
    }

    /**
     *
     * @param hours hour diff
     * @return hour x hour ago
     */
    @Override
    public String getHoursAgo(final long hours, final Date targetDate) {
        // Only exactly 1 takes the one-hour resource, and 0 and every other value use the plural
        // one. This differs from getHours, where 0 is singular.
        if (hours == 1) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.one_hour_ago_news_type_en, hours);
        } else {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.x_hour_ago_news_type_en, hours);
        }
    }

    /**
     *
     * @param day day diff
     * @return yesterday with hour and minute
     */
    @Override
    public String getYday(final long day, final Date targetDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        // The yesterday text carries only the 24-hour time of targetDate, for example "09:15".
        String hmString = simpleDateFormat.format(targetDate);
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.yes_social_type_en, hmString);
    }

    /**
     *
     * @param day day diff
     * @return week day with hour and minute
     */
    @Override
    public String getDaysAgo(final long day, final Date targetDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String hmString = simpleDateFormat.format(targetDate);
        // For dates a few days back the text names the weekday and the time rather than the day
        // count. The weekday comes from MonthWeekNumTrans.getWeek(targetDate, true, false).
        String weekString = MonthWeekNumTrans.getWeek(targetDate, true, false);
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.week_social_type_en, weekString, hmString);
    }

    /**
     * @param targetMonth The target month
     * @param targetDayofMonth The target day of the month
     * @param targetDate  The target date
     * @return  MD_HM
     */
    @Override
    public String get_DC_MDHM(final int targetMonth, final int targetDayofMonth, final Date targetDate) {
        // Month and day come from the int arguments; for example, targetMonth 3 and
        // targetDayofMonth 8 put "Mar" and 8 into md_talk_type_en. A targetMonth outside 1..12
        // makes enMonth null.
        String enMonth = getMonth(targetMonth, true);
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.md_talk_type_en, enMonth, targetDayofMonth);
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
        // Same as get_DC_MDHM plus the targetYear argument, passed in month, day, year order to
        // ymd_social_type_en.
        String enMonth = getMonth(targetMonth, true);
        return CollaborationHeart.getAppContext().getResources()
                .getString(R.string.ymd_social_type_en, enMonth, targetDayofMonth, targetYear);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return slot Hm
     */
    @Override
    public String get_TT_SlotHM(final int targetHour, final Date targetDate) {
        // English output here is only the 24-hour clock from targetDate, with no time-slot label.
        SimpleDateFormat simpleDateFormat24 = new SimpleDateFormat("HH:mm");
        return simpleDateFormat24.format(targetDate);
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return slot am
     */
    @Override
    public String get_TT_YdayAM(final int targetHour, final Date targetDate) {
        // hh is the 12-hour field running 01 to 12, so 15:20 formats as "03:20" and 00:10 as
        // "12:10". The AM or PM wording comes from the resource chosen below.
        SimpleDateFormat simpleDateFormat12 = new SimpleDateFormat("hh:mm");
        String hmString12 = simpleDateFormat12.format(targetDate);

        // Hours 0 through 11 select the AM resource and 12 through 23 the PM one, so targetHour
        // must be the 0-23 hour of targetDate for the marker to match the clock text. For example,
        // targetHour 15 picks yday_slot_hm_pm_talk_type_en with "03:20".
        if (targetHour < 12) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.yday_slot_hm_am_talk_type_en, hmString12);
        } else {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.yday_slot_hm_pm_talk_type_en, hmString12);
        }
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return MD slot hour minu
     */
    @Override
    public String get_TT_MDHM_AM(final int targetHour, final int targetMonth, final int targetDayofMonth, final Date targetDate) {
        SimpleDateFormat simpleDateFormat12 = new SimpleDateFormat("hh:mm");
        String hmString12 = simpleDateFormat12.format(targetDate);
        // The month comes from targetMonth while the clock comes from targetDate, so both
        // arguments must refer to the same moment.
        String enMonth = getMonth(targetMonth, true);

        // Same AM/PM split at hour 12 as get_TT_YdayAM, with the month and day placed before the
        // time.
        if (targetHour < 12) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.mdhm_slot_am_talk_type__en, enMonth, targetDayofMonth, hmString12);

        } else {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.mdhm_slot_pm_talk_type__en, enMonth, targetDayofMonth, hmString12);
        }
    }

    /**
     * @param targetHour The targetHour
     * @param targetDate The target date
     * @return Week slot hour minute
     */
    @Override
    public String get_TT_WHM_AM(final int targetHour, final Date targetDate) {
        SimpleDateFormat simpleDateFormat12 = new SimpleDateFormat("hh:mm");
        String hmString12 = simpleDateFormat12.format(targetDate);

        // The weekday label comes from MonthWeekNumTrans.getWeek on targetDate.
        String weekStr = MonthWeekNumTrans.getWeek(targetDate, true, false);

        // Same split at noon: targetHour 11 gives week_am_talk_type_en and 12 gives
        // week_pm_talk_type_en, each with the 12-hour clock text.
        if (targetHour < 12) {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.week_am_talk_type_en, weekStr, hmString12);

        } else {
            return CollaborationHeart.getAppContext().getResources()
                    .getString(R.string.week_pm_talk_type_en, weekStr, hmString12);
        }
    }
}
