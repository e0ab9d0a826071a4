package collaboration.infrastructure.time;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.utilities.AppProfileUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Month names, weekday names and the part of the day, in the system language.
 */
public class MonthWeekNumTrans {

    /**
     * @param month 1 is January ... 12 is December
     */
    public static String getMonth(int month, boolean isSimple) {
        return TimeFormatCenter.getTimeUtils().getMonth(month, isSimple);
    }

    /**
     * @param week a Calendar.DAY_OF_WEEK value, 1 is Sunday ... 7 is Saturday
     */
    public static String getWeek(int week, boolean isSimple, boolean isXq) {
        return TimeFormatCenter.getTimeUtils().getWeek(week, isSimple, isXq);
    }

    public static String getWeek(Date date, boolean isSimple, boolean isXq) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getWeek(calendar.get(Calendar.DAY_OF_WEEK), isSimple, isXq);
    }

    /**
     * The part of the day an hour (0 to 23) falls in: dawn, morning, noon, afternoon or evening in
     * Chinese, morning or afternoon in Japanese and English.
     */
    public static String getTimeSlot(int hour) {
        String languageId = AppProfileUtils.getSystemLanguageId();
        int resourceId;
        if ("1041".equals(languageId)) {
            resourceId = hour < 12 ? R.string.time_slot_am_jp : R.string.time_slot_pm_jp;
        } else if ("1033".equals(languageId)) {
            resourceId = hour < 12 ? R.string.time_slot_am_en : R.string.time_slot_pm_en;
        } else if (hour < 6) {
            resourceId = R.string.time_slot_dawn_cn;
        } else if (hour < 12) {
            resourceId = R.string.time_slot_morning_cn;
        } else if (hour < 13) {
            resourceId = R.string.time_slot_noon_cn;
        } else if (hour < 18) {
            resourceId = R.string.time_slot_afternoon_cn;
        } else {
            resourceId = R.string.time_slot_evening_cn;
        }
        return CollaborationHeart.getAppContext().getResources().getString(resourceId);
    }
}
