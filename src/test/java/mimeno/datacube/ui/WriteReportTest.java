package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.GridView;

import mimeno.app.AppSession;
import mimeno.datacube.ui.activity.DCAddReportActivity;
import mimeno.datacube.ui.activity.DCDateTimeActivity;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Writing a report with the "Daily sales" template: the template, new to Alex, is marked seen;
 * the report screen the licence refuses; the picker of a date field.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteReportTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void theReportScreenIsRefused() throws Exception {
        final BaseActivity host = session.openMainScreen();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(host).contains("Daily sales");
            }
        });
        DataCubeSession.tapItem((GridView) host.findViewById(R.id.gridView), "Daily sales");
        // The template was new to Alex: opening it marks it seen.
        session.waitForRequest("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/MarkReadForChange");

        // The report screen opens behind the expiry notice, and OK closes it; no report is sent.
        DCAddReportActivity screen = session.follow(host, DCAddReportActivity.class);
        AppSession.refusedAsExpired(screen);
        assertTrue(session.requests("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/Reports/Create").isEmpty());
    }

    @Test
    public void aDateFieldKeepsItsTimeWhenTheDayIsChanged() {
        Calendar given = Calendar.getInstance();
        given.set(2026, Calendar.MAY, 4, 9, 30, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DCDateTimeActivity.class).putExtra("Date", given.getTimeInMillis());
        DCDateTimeActivity picker = Robolectric.buildActivity(DCDateTimeActivity.class, intent).setup().get();
        ((DatePicker) picker.findViewById(R.id.date_pick)).updateDate(2026, Calendar.MAY, 6);
        picker.findViewById(R.id.make_sure).performClick();

        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("Date", 0));
        assertEquals(6, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, picked.get(Calendar.MINUTE));
    }
}
