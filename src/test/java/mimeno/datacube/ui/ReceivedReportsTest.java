package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.row;
import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.datacube.ui.activity.DCReportAnalysisActivity;
import mimeno.datacube.ui.fragment.DCReceiveReportFragment;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports Alex receives: the templates with their unread counts; one template's reports,
 * its analysis, the licence refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedReportsTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void receivedReportsAreCountedByTemplateAndTheirAnalysisIsRefused() throws Exception {
        final BaseActivity host = session.openMainScreen();
        click(host.findViewById(R.id.rbReceived));
        final ListView summaries = session.pageList(DCReceiveReportFragment.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(host).contains("Received (2)") && texts(summaries).contains("Daily sales");
            }
        });
        View dailySales = row(summaries, "Daily sales");
        assertTrue(texts(dailySales).contains("2"));

        // Alex taps the template: its analysis opens behind the expiry notice, and OK closes it.
        DataCubeSession.tapItem(summaries, "Daily sales");
        DCReportAnalysisActivity analysis = session.follow(host, DCReportAnalysisActivity.class);
        AppSession.refusedAsExpired(analysis);
    }
}
