package collaboration.infrastructure.time;

import collaboration.infrastructure.time.Language.BaseTimeUtils;
import collaboration.infrastructure.time.Language.CnHKTimeUtils;
import collaboration.infrastructure.time.Language.CnTWTimeUtils;
import collaboration.infrastructure.time.Language.CnTimeUtils;
import collaboration.infrastructure.time.Language.EnTimeUtils;
import collaboration.infrastructure.time.Language.JpTimeUtils;
import collaboration.infrastructure.utilities.AppProfileUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a local time relative to now, in the wording of the system language (the Language
 * classes) and in the style of the screen it is for. Each style tells today, yesterday, the same
 * year and other years apart by calendar day; the social, news and footprint styles say "n mins
 * ago" or "n hours ago" for a past time of today.
 */
public class TimeFormatCenter {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    public enum TimeFormatType {
        /** Moments and comments. */
        Social,
        /** News lists. */
        News,
        /** A news or notice page: full date and time. */
        NewsDetail,
        /** Talk and badge lists. */
        InstantTalk,
        /** Chat and log times. */
        InstantTalkDetail,
        /** Reports. */
        Datacube,
        /** Footprints. */
        FootPrint,
        /** Written reports, like a mailbox. */
        Mail
    }

    /**
     * The wording of the system language: Chinese (simplified, Taiwan, Hong Kong), Japanese, or
     * English for every other language.
     */
    public static BaseTimeUtils getTimeUtils() {
        String languageId = AppProfileUtils.getSystemLanguageId();
        if ("2052".equals(languageId)) {
            return new CnTimeUtils();
        } else if ("1028".equals(languageId)) {
            return new CnTWTimeUtils();
        } else if ("3076".equals(languageId)) {
            return new CnHKTimeUtils();
        } else if ("1041".equals(languageId)) {
            return new JpTimeUtils();
        }
        return new EnTimeUtils();
    }

    public static String timeFormat(TimeFormatType type, Date date) {
        return timeFormat(type, date, false);
    }

    /**
     * @param showWeekday for InstantTalkDetail, a time of the past week shows its weekday rather
     *                    than its month and day
     */
    public static String timeFormat(TimeFormatType type, Date date, boolean showWeekday) {
        if (date == null) {
            return "";
        }
        BaseTimeUtils timeUtils = getTimeUtils();
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        int hour = target.get(Calendar.HOUR_OF_DAY);
        int month = target.get(Calendar.MONTH) + 1;
        int day = target.get(Calendar.DAY_OF_MONTH);
        int year = target.get(Calendar.YEAR);
        long elapsed = now.getTimeInMillis() - date.getTime();
        int daysAgo = daysBetween(target, now);
        boolean sameYear = year == now.get(Calendar.YEAR);

        switch (type) {
            case Social:
                if (daysAgo == 0 && elapsed >= 0) {
                    return minutesOrHoursAgo(timeUtils, elapsed, date);
                } else if (daysAgo == 1) {
                    return timeUtils.getYday(1, date);
                } else if (daysAgo > 1 && daysAgo < 7) {
                    return timeUtils.getDaysAgo(daysAgo, date);
                }
                return sameYear ? timeUtils.getMDHM(date) : timeUtils.getYMDHM(date);
            case News:
                if (daysAgo == 0 && elapsed >= 0) {
                    return minutesOrHoursAgo(timeUtils, elapsed, date);
                } else if (daysAgo == 1) {
                    return timeUtils.getYday(1, date);
                }
                return sameYear ? timeUtils.getMD(date) : timeUtils.getYMD(date);
            case NewsDetail:
                return sameYear ? timeUtils.getMDHM(date) : timeUtils.getYMDHM(date);
            case FootPrint:
                if (daysAgo == 0 && elapsed >= 0) {
                    return minutesOrHoursAgo(timeUtils, elapsed, date);
                } else if (daysAgo == 1) {
                    return timeUtils.getYday(1, date);
                }
                return sameYear ? timeUtils.getMDHM(date) : timeUtils.get_DC_YMDHM(month, day, year, date);
            case InstantTalkDetail:
                if (daysAgo == 0) {
                    return timeUtils.get_TT_SlotHM(hour, date);
                } else if (daysAgo == 1) {
                    return timeUtils.get_TT_YdayAM(hour, date);
                } else if (showWeekday && daysAgo > 1 && daysAgo < 7) {
                    return timeUtils.get_TT_WHM_AM(hour, date);
                }
                return sameYear ? timeUtils.get_TT_MDHM_AM(hour, month, day, date) : timeUtils.getYMDHM(date);
            case Mail:
                if (daysAgo == 0) {
                    return timeUtils.get_TT_SlotHM(hour, date);
                } else if (daysAgo == 1) {
                    return timeUtils.get_TT_YdayAM(hour, date);
                }
                return sameYear ? timeUtils.getMD(date) : timeUtils.getYMD(date);
            case InstantTalk:
            case Datacube:
            default:
                if (daysAgo == 0) {
                    return timeUtils.get_TT_SlotHM(hour, date);
                } else if (daysAgo == 1) {
                    return timeUtils.get_TT_YdayAM(hour, date);
                }
                return sameYear ? timeUtils.get_DC_MDHM(month, day, date) : timeUtils.get_DC_YMDHM(month, day, year, date);
        }
    }

    private static String minutesOrHoursAgo(BaseTimeUtils timeUtils, long elapsed, Date date) {
        if (elapsed < HOUR) {
            return timeUtils.getMinsAgo(Math.max(1, elapsed / MINUTE), date);
        }
        return timeUtils.getHoursAgo(elapsed / HOUR, date);
    }

    /**
     * Calendar days from the day of from to the day of to; negative when from is later.
     */
    private static int daysBetween(Calendar from, Calendar to) {
        Calendar start = startOfDay(from);
        Calendar end = startOfDay(to);
        long days = Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (24.0 * HOUR));
        return (int) days;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
