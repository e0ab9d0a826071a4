package collaboration.infrastructure.time;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.R;
import collaboration.infrastructure.time.Language.BaseTimeUtils;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

/**
 * Date parts, and the time left or overrun of a vote or task in the system language.
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /**
     * 1 is January.
     */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * "Ends in 3 days" until endTime, "Ended" after it.
     */
    public static String daysBetweenNow(Date endTime) {
        Resources resources = CollaborationHeart.getAppContext().getResources();
        long left = endTime.getTime() - System.currentTimeMillis();
        if (left <= 0) {
            return resources.getString(R.string.time_ended);
        }
        return resources.getString(R.string.time_ends_in, span(left));
    }

    /**
     * For an open task: the time left to its due date, or "Delayed ..." once it has passed; "" for
     * a task with no due date.
     */
    public static String getTaskForceDate(Date dueDate) {
        if (dueDate == null) {
            return "";
        }
        Resources resources = CollaborationHeart.getAppContext().getResources();
        long left = dueDate.getTime() - System.currentTimeMillis();
        if (left < 0) {
            return resources.getString(R.string.time_delayed) + " " + span(-left);
        }
        return resources.getString(R.string.time_remaining, span(left));
    }

    /**
     * For a closed task: how far after its due date it was completed ("Delayed ..."), or how far
     * before; "" when either date is missing.
     */
    public static String getTaskForceDate(Date completedDate, Date dueDate) {
        if (completedDate == null || dueDate == null) {
            return "";
        }
        Resources resources = CollaborationHeart.getAppContext().getResources();
        long early = dueDate.getTime() - completedDate.getTime();
        if (early < 0) {
            return resources.getString(R.string.time_delayed) + " " + span(-early);
        } else if (early < MINUTE) {
            return resources.getString(R.string.time_on_time);
        }
        return resources.getString(R.string.time_completed_early, span(early));
    }

    /**
     * The largest whole unit of a length of time: days, else hours, else minutes (at least one).
     */
    private static String span(long milliseconds) {
        BaseTimeUtils timeUtils = TimeFormatCenter.getTimeUtils();
        if (milliseconds >= DAY) {
            return timeUtils.getDays((int) (milliseconds / DAY));
        } else if (milliseconds >= HOUR) {
            return timeUtils.getHours((int) (milliseconds / HOUR));
        }
        return timeUtils.getMinutes((int) Math.max(1, milliseconds / MINUTE), false);
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
