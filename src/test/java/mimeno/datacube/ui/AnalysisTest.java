package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.giveBack;
import static mimeno.datacube.ui.DataCubeSession.row;
import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.common.DateTimeUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import mimeno.datacube.ui.activity.AnalysisFilterActivity;
import mimeno.datacube.ui.activity.DCReportAnalysisActivity;
import mimeno.datacube.ui.activity.DCReportDetailsActivity;
import mimeno.datacube.ui.activity.DCReportLogActivity;
import mimeno.datacube.ui.fragment.DCReceiveReportFragment;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.timeselect.BeginEndTimeSelectActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The analysis of the "Daily sales" reports: the saved figures and sort, then others chosen and
 * saved, another time range, a report's log, and the reports exported.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private static final String CUSTOMER = "5f0c2a7e-0008-4a10-8b20-00000000f1a1";
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    private DCReportAnalysisActivity openAnalysis() throws Exception {
        BaseActivity host = session.openMainScreen();
        click(host.findViewById(R.id.rbReceived));
        final ListView summaries = session.pageList(DCReceiveReportFragment.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(summaries).contains("Daily sales");
            }
        });
        DataCubeSession.tapItem(summaries, "Daily sales");
        final DCReportAnalysisActivity analysis = session.follow(host, DCReportAnalysisActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(reports(analysis)).contains("Bea Chen") && texts(reports(analysis)).contains("Alex Rivera");
            }
        });
        return analysis;
    }

    private static ListView reports(DCReportAnalysisActivity analysis) {
        return ((PullToRefreshListView) analysis.findViewById(R.id.listView)).getRefreshableView();
    }

    @Test
    public void analysesWithOtherFiguresSortAndTimeRange() throws Exception {
        final DCReportAnalysisActivity analysis = openAnalysis();
        // Alex's saved choice: channel and amount, sorted by amount, largest first.
        assertEquals("Amount-Descending", ((TextView) analysis.findViewById(R.id.btFilterProperty)).getText().toString());
        assertTrue(texts(analysis).contains("1830.49"));
        assertTrue(texts(analysis).contains("3 reports"));
        assertEquals("Channel", ((TextView) analysis.findViewById(R.id.field_left)).getText().toString());

        click(analysis.findViewById(R.id.btFilterProperty));
        Intent started = shadowOf(analysis).peekNextStartedActivityForResult().intent;
        AnalysisFilterActivity filter = session.open(started, AnalysisFilterActivity.class);
        tapChoice((AdapterView<?>) filter.findViewById(R.id.property_one), "Customer");
        tapChoice((AdapterView<?>) filter.findViewById(R.id.sort_tag), "Recently updated");
        click(filter.findViewById(R.id.sort_asc));
        click(filter.findViewById(R.id.set_default));
        JSONObject preference = new JSONObject(new JSONObject(session.waitForRequest("POST",
                "/ReportTemplate/" + DataCubeSession.DAILY_SALES + "/Preference").body).getString("PreferenceJson"));
        assertEquals(CUSTOMER.replace("-", ""), preference.getString("mainPropertyId").replace("-", "").toLowerCase());
        assertTrue(preference.getBoolean("isAsc"));

        session.server.clearRequests();
        click(filter.findViewById(R.id.confirm));
        giveBack(analysis, started, filter);
        JSONObject query = new JSONObject(session.waitForRequest("POST", "/Reports").body);
        JSONObject sort = query.getJSONArray("Sort").getJSONObject(0);
        assertEquals("CreatedTime", sort.getString("PropertyName"));
        assertFalse(sort.getBoolean("IsAscending"));
        assertEquals("Recently updated-Ascending", ((TextView) analysis.findViewById(R.id.btFilterProperty)).getText().toString());
        assertEquals("Customer", ((TextView) analysis.findViewById(R.id.field_left)).getText().toString());

        // Another time range: from the 5th of January.
        click(analysis.findViewById(R.id.tvAbTime));
        started = shadowOf(analysis).peekNextStartedActivityForResult().intent;
        BeginEndTimeSelectActivity range = session.open(started, BeginEndTimeSelectActivity.class);
        click(range.findViewById(R.id.time_select_begin));
        DatePickerDialog day = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        day.getDatePicker().updateDate(year, Calendar.JANUARY, 5);
        click(day.getButton(DialogInterface.BUTTON_POSITIVE));
        click(range.findViewById(R.id.time_select_ok));
        session.server.clearRequests();
        giveBack(analysis, started, range);
        JSONObject statistics = new JSONObject(session.waitForRequest("POST", "/Statistics").body);
        Calendar begin = Calendar.getInstance();
        begin.set(year, Calendar.JANUARY, 5, 0, 0, 0);
        assertEquals(DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(begin.getTime()), "yyyy-MM-dd HH:mm:ss"),
                statistics.getJSONObject("Filter").getString("BeginTime"));
    }

    /** Taps the choice of the filter's grid that shows the text. */
    private static void tapChoice(AdapterView<?> grid, String text) {
        DataCubeSession.tapItem(grid, text);
    }

    @Test
    public void showsAReportsLogAndExportsTheReports() throws Exception {
        final DCReportAnalysisActivity analysis = openAnalysis();
        click(row(reports(analysis), "Alex Rivera"));
        DCReportDetailsActivity details = session.follow(analysis, DCReportDetailsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !session.requests("GET", "/Logs").isEmpty();
            }
        });
        click(details.findViewById(R.id.historyLayout));
        final DCReportLogActivity log = session.follow(details, DCReportLogActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(log).contains("Wrote the report");
            }
        });

        click(analysis.findViewById(R.id.ivRight));
        PopupWindow menu = shadowOf(analysis.getApplication()).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.tvOptionDelete));
        JSONArray sorts = new JSONObject(session.waitForRequest("POST",
                "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/ExportReports").body).getJSONArray("Sort");
        assertEquals(1, sorts.length());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(analysis).peekNextStartedActivity() != null;
            }
        });
        Intent email = shadowOf(analysis).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Reports of Daily sales", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String name = ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(name, name.startsWith("Daily sales_") && name.endsWith(".xls"));
        File exported = new File(CollaborationHeart.getAppStorage().getExternalPath(name));
        assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("Harbor Foods"));
    }
}
