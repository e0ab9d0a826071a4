package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.giveBack;
import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.datacube.ui.activity.DCAddReportActivity;
import mimeno.datacube.ui.activity.DCEditReportActivity;
import mimeno.datacube.ui.activity.DCReportAnalysisActivity;
import mimeno.datacube.ui.fragment.DCIWriteReportFragment;
import mimeno.datacube.ui.activity.DCReportDetailsActivity;
import mimeno.datacube.ui.activity.DCDateTimeActivity;
import mimeno.datacube.ui.widget.ReportEditView;
import mimeno.datacube.ui.widget.ReportEditWrapView;
import mimeno.datacube.ui.widget.ReportTextView;
import mimeno.datacube.ui.widget.ReportTimeAndDateView;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RecordedRequest;

/**
 * Writing a report with the "Daily sales" template: a text, an amount, an option, a date and a
 * date with its time; an amount typed with a third decimal is cut to two. A report written
 * earlier, seen in its details, is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteReportTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void writesAReportFromATemplate() throws Exception {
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

        final DCAddReportActivity screen = session.follow(host, DCAddReportActivity.class);
        final LinearLayout fields = (LinearLayout) screen.findViewById(R.id.contentLayout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() == 5;
            }
        });
        TextView done = (TextView) screen.findViewById(R.id.tvRight);
        assertFalse(done.isEnabled());

        ((ReportEditWrapView) fields.getChildAt(0)).getEdit().setText("Harbor Foods");
        EditText amount = ((ReportEditView) fields.getChildAt(1)).getEdit();
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());

        click(fields.getChildAt(2));
        Dialog options = ShadowDialog.getLatestDialog();
        click(options.findViewById(R.id.commitBtn));
        assertEquals("Phone", ((ReportTextView) fields.getChildAt(2)).getContent().getText().toString());

        click(fields.getChildAt(3));
        pickNow(screen);
        assertNotEquals("Date", ((ReportTextView) fields.getChildAt(3)).getContent().getText().toString());
        assertTrue(done.isEnabled());

        click(((ReportTimeAndDateView) fields.getChildAt(4)).getTime());
        pickNow(screen);
        assertNotEquals("Date", ((ReportTimeAndDateView) fields.getChildAt(4)).getDate().getText().toString());

        click(done);
        RecordedRequest sent = session.waitForRequest("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/Reports/Create");
        JSONObject report = new JSONObject(sent.body).getJSONObject("Report");
        assertEquals("Daily sales", report.getString("Subject"));
        JSONArray values = report.getJSONArray("PropertyValues");
        assertEquals(5, values.length());
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            seen.append(value.getString("Type")).append('=').append(value.optString("MS0")).append(value.getLong("L0")).append(' ');
        }
        assertTrue(seen.toString(), seen.toString().contains("100=Harbor Foods0"));
        assertTrue(seen.toString(), seen.toString().contains("204=12340000"));
        assertTrue(seen.toString(), seen.toString().contains("130=Phone0"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void editsAReportSeenInItsDetails() throws Exception {
        final BaseActivity host = session.openMainScreen();
        click(host.findViewById(R.id.rbWritten));
        final ListView summaries = session.pageList(DCIWriteReportFragment.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(summaries).contains("Daily sales");
            }
        });
        DataCubeSession.tapItem(summaries, "Daily sales");
        final DCReportAnalysisActivity analysis = session.follow(host, DCReportAnalysisActivity.class);
        final ListView reports = ((PullToRefreshListView) analysis.findViewById(R.id.listView)).getRefreshableView();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(reports).contains("Phone");
            }
        });
        click(DataCubeSession.row(reports, "Phone"));

        final DCReportDetailsActivity details = session.follow(analysis, DCReportDetailsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(details).contains("Mill Street Bakery");
            }
        });
        assertTrue(texts(details).contains("480"));
        click(details.findViewById(R.id.tvRight));

        Intent started = shadowOf(details).peekNextStartedActivityForResult().intent;
        final DCEditReportActivity edit = session.open(started, DCEditReportActivity.class);
        TextView done = (TextView) edit.findViewById(R.id.tvRight);
        assertFalse(done.isEnabled());
        ((EditText) edit.findViewById(R.id.etExplain)).setText("Called back in the afternoon");
        assertTrue(done.isEnabled());
        click(done);
        RecordedRequest sent = session.waitForRequest("POST", "/Reports/5f0c2a7e00094a108b2000000000e102/Update");
        JSONObject changed = new JSONObject(sent.body).getJSONObject("Report");
        assertEquals("Called back in the afternoon", changed.getString("Content"));
        assertEquals("5f0c2a7e00094a108b2000000000e102", changed.getString("Id").replace("-", "").toLowerCase());
        assertEquals(DataCubeSession.ALEX, Guid.parse(changed.getString("CreatorUserId")));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        giveBack(details, started, edit);
    }

    /** The date and time screen the report screen opened, left at its time and confirmed. */
    private void pickNow(BaseActivity screen) {
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        DCDateTimeActivity picker = session.open(started, DCDateTimeActivity.class);
        click(picker.findViewById(R.id.make_sure));
        giveBack(screen, started, picker);
    }
}
