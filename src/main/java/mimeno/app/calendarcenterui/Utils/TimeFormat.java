package mimeno.app.calendarcenterui.Utils;

import collaboration.infrastructure.time.MonthWeekNumTrans;

import java.util.Date;

/**
 * The words shown beside a date on the appointment screens.
 */
public class TimeFormat {

    /**
     * The short name of the date's weekday in the system language, "" for no date.
     */
    public static String timeFormat(Date date) {
        if (date == null) {
            return "";
        }
        return MonthWeekNumTrans.getWeek(date, true, false);
    }
}
