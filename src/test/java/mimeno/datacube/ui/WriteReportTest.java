package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import mimeno.app.AppSession;
import mimeno.datacube.ui.activity.DCAddReportActivity;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Writing a report with the "Daily sales" template: the template, new to Alex, is marked seen;
 * the report screen the licence refuses.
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
}
