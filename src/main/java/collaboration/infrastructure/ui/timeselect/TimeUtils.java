package collaboration.infrastructure.ui.timeselect;

import java.util.Calendar;
import java.util.Date;

/**
 * The bounds of today, in the device's time zone.
 */
public class TimeUtils {

    /**
     * Today at 00:00:00.000.
     */
    public static Date getTimesMorning() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Today at 23:59:59.999, the last moment of the day.
     */
    public static Date getTimesNight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
