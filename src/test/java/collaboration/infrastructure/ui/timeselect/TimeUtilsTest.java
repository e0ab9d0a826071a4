package collaboration.infrastructure.ui.timeselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void todaysBoundsEncloseNowAndSpanTheWholeDay() {
        Date before = new Date();
        Date morning = TimeUtils.getTimesMorning();
        Date night = TimeUtils.getTimesNight();
        Date after = new Date();

        assertTrue(!morning.after(before) && !night.before(after));

        Calendar start = Calendar.getInstance();
        start.setTime(morning);
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        assertEquals(0, start.get(Calendar.SECOND));
        assertEquals(0, start.get(Calendar.MILLISECOND));

        Calendar end = Calendar.getInstance();
        end.setTime(night);
        assertEquals(start.get(Calendar.YEAR), end.get(Calendar.YEAR));
        assertEquals(start.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, end.get(Calendar.MINUTE));
        assertEquals(59, end.get(Calendar.SECOND));
        assertEquals(999, end.get(Calendar.MILLISECOND));
    }
}
