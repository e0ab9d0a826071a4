package collaboration.infrastructure.time;

import java.util.Date;

/**
 * A date as month and day, or as year, month and day, in the system language.
 */
public class YearDataTrans {

    public static String getMD(Date date) {
        return TimeFormatCenter.getTimeUtils().getMD(date);
    }

    public static String getYMD(Date date) {
        return TimeFormatCenter.getTimeUtils().getYMD(date);
    }
}
