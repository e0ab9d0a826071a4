package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.giveBack;
import static mimeno.datacube.ui.DataCubeSession.row;
import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import mimeno.datacube.ui.activity.DCReportAnalysisActivity;
import mimeno.datacube.ui.fragment.DCReceiveReportFragment;
import mimeno.datacube.ui.activity.DCReportDetailsActivity;
import mimeno.datacube.ui.activity.DCUserSelectActivity;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The reports Alex receives: the templates with their unread counts, one template's reports
 * narrowed to one writer, a report read, and all of them marked read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedReportsTest {
    private static final String BEA = "5f0c2a7e-0001-4a10-8b20-00000000a002";
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void receivedReportsByTemplateAndByPersonAreRead() throws Exception {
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

        DataCubeSession.tapItem(summaries, "Daily sales");
        final DCReportAnalysisActivity analysis = session.follow(host, DCReportAnalysisActivity.class);
        final ListView reports = ((PullToRefreshListView) analysis.findViewById(R.id.listView)).getRefreshableView();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(reports).contains("Bea Chen") && texts(reports).contains("Alex Rivera");
            }
        });

        // By person: Alex is left out of the writers.
        click(analysis.findViewById(R.id.btFilterWriter));
        Intent started = shadowOf(analysis).peekNextStartedActivityForResult().intent;
        final DCUserSelectActivity writers = session.open(started, DCUserSelectActivity.class);
        final ListView people = (ListView) writers.findViewById(R.id.listView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(people).contains("Alex Rivera") && texts(people).contains("Bea Chen");
            }
        });
        assertTrue(texts(writers).contains("All (2)"));
        click(row(people, "Alex Rivera").findViewById(R.id.ivSelect));
        click(writers.findViewById(R.id.btSelectFinish));
        session.server.clearRequests();
        giveBack(analysis, started, writers);
        JSONObject query = new JSONObject(session.waitForRequest("POST", "/Reports").body);
        JSONArray creators = query.getJSONObject("Filter").getJSONArray("CreatorUserIds");
        assertEquals(1, creators.length());
        assertEquals(BEA.replace("-", ""), creators.getString(0).replace("-", "").toLowerCase());
        assertEquals("Writers (1)", ((TextView) analysis.findViewById(R.id.btFilterWriter)).getText().toString());

        // Reading Bea's unread report marks it read, and the template counts one unread fewer.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(reports).contains("Bea Chen");
            }
        });
        click(row(reports, "Bea Chen"));
        session.waitForRequest("POST", "/Reports/5f0c2a7e00094a108b2000000000e101/MarkRead");
        session.follow(analysis, DCReportDetailsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(row(summaries, "Daily sales")).contains("1");
            }
        });

        // All of the template's reports marked read.
        click(analysis.findViewById(R.id.ivRight));
        PopupWindow menu = shadowOf(analysis.getApplication()).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.tvOptionEdit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("reportsCreatedByMe=false&clearAll=false",
                session.waitForRequest("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/MarkReadReports").query);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !texts(row(summaries, "Daily sales")).contains("1");
            }
        });
    }
}
