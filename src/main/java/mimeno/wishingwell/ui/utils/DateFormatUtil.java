package mimeno.wishingwell.ui.utils;

import mimeno.wishingwell.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts of the application screens: format2 is the form the time slots travel in, format3
 * the form upload times are shown in.
 */
public class DateFormatUtil {

    public static final String format2 = "yyyy-MM-dd HH:mm:ss";
    public static final String format3 = "yyyy-MM-dd HH:mm";

    /**
     * Milliseconds of the date; a null date counts as 0.
     */
    public static long getMilliSecond(Date date) {
        return date == null ? 0 : date.getTime();
    }

    /**
     * The calendar's moment in the given form, in the calendar's own time zone.
     */
    public static String convertFromMilSeconds(Calendar calendar, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(calendar.getTimeZone());
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getDateToString(long milliSeconds, String format) {
        return DateUtil.getDateToString(milliSeconds, format);
    }
}
