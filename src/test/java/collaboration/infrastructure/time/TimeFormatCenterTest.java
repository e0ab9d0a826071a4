package collaboration.infrastructure.time;

import static org.junit.Assert.assertEquals;

import android.common.Guid;

import collaboration.infrastructure.CollaborationHeart;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatCenterTest {

    private Locale systemLocale;

    @Before
    public void setUp() {
        systemLocale = Locale.getDefault();
        CollaborationHeart.preInitialize(RuntimeEnvironment.getApplication(), "", Guid.newGuid(), Guid.newGuid());
    }

    @After
    public void tearDown() {
        Locale.setDefault(systemLocale);
    }

    /**
     * A chat time of 09:30 today, yesterday, earlier this year and in 2015, in each language.
     */
    @Test
    public void formatsTheSameTimeByEachLanguagesRules() {
        Calendar today = at(Calendar.getInstance(), 9, 30);
        Calendar yesterday = at(Calendar.getInstance(), 9, 30);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A day of this year at least a week away from today: 1 January, or 31 December early in
        // January.
        boolean january = today.get(Calendar.DAY_OF_YEAR) > 8;
        Calendar thisYear = at(Calendar.getInstance(), 9, 30);
        thisYear.set(Calendar.MONTH, january ? Calendar.JANUARY : Calendar.DECEMBER);
        thisYear.set(Calendar.DAY_OF_MONTH, january ? 1 : 31);
        Calendar otherYear = at(Calendar.getInstance(), 9, 30);
        otherYear.set(2015, Calendar.JANUARY, 1);

        String mdEn = january ? "Jan 1" : "Dec 31";
        String md = january ? "1月1日" : "12月31日";
        Object[][] languages = {
                {Locale.US, "09:30", "Yesterday 09:30 AM", mdEn + " 09:30 AM", "Jan 1, 2015 09:30"},
                {Locale.SIMPLIFIED_CHINESE, "上午 09:30", "昨天 上午 09:30", md + " 上午 09:30", "2015年1月1日 09:30"},
                {Locale.TRADITIONAL_CHINESE, "上午 09:30", "昨天 上午 09:30", md + " 上午 09:30", "2015年1月1日 09:30"},
                {new Locale("zh", "HK"), "上午 09:30", "昨天 上午 09:30", md + " 上午 09:30", "2015年1月1日 09:30"},
                {Locale.JAPAN, "午前 09:30", "昨日 午前 09:30", md + " 午前 09:30", "2015年1月1日 09:30"},
        };
        for (Object[] language : languages) {
            Locale.setDefault((Locale) language[0]);
            String name = language[0].toString();
            assertEquals(name, language[1], format(today));
            assertEquals(name, language[2], format(yesterday));
            assertEquals(name, language[3], format(thisYear));
            assertEquals(name, language[4], format(otherYear));
        }
    }

    private static String format(Calendar calendar) {
        return TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.InstantTalkDetail, calendar.getTime());
    }

    private static Calendar at(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
