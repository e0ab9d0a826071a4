package mimeno.datacube.ui;

import static mimeno.datacube.ui.DataCubeSession.click;
import static mimeno.datacube.ui.DataCubeSession.row;
import static mimeno.datacube.ui.DataCubeSession.texts;
import static mimeno.datacube.ui.DataCubeSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.datacube.ui.activity.DCCreateReportTemplateActivity;
import mimeno.datacube.ui.activity.DCManageReportActivity;
import mimeno.datacube.ui.activity.DCOnlyReadReportActivity;
import mimeno.datacube.ui.activity.DCPreviewReportActivity;
import mimeno.datacube.ui.activity.DCTemplatesShopActivity;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Report templates: an existing one's visibility switched from the list; the template editor, a
 * template's page and a shop template's preview, which the licence refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private final DataCubeSession session = new DataCubeSession();

    @After
    public void tearDown() {
        session.close();
    }

    private DCManageReportActivity openTemplates() throws Exception {
        BaseActivity host = session.openMainScreen();
        click(host.getTitleBar().findViewById(R.id.tvRight));
        final DCManageReportActivity manage = session.follow(host, DCManageReportActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(manage).contains("Daily sales") && texts(manage).contains("Weekly review");
            }
        });
        return manage;
    }

    @Test
    public void theTemplateEditorIsRefused() throws Exception {
        DCManageReportActivity manage = openTemplates();
        // Alex taps "create a template": the editor opens behind the expiry notice, and OK closes it.
        click(manage.findViewById(R.id.llCreateForm));
        DCCreateReportTemplateActivity editor = session.follow(manage, DCCreateReportTemplateActivity.class);
        AppSession.refusedAsExpired(editor);
        assertTrue(session.requests("POST", "/ReportTemplates/Create").isEmpty());
    }

    @Test
    public void switchesATemplatesVisibilityAndItsPageIsRefused() throws Exception {
        // Alex without the corporation's administration, which lets one change anyone's template
        session.server.answer("GET", "/directory/Corporations/" + DataCubeSession.CORPORATION.toString()
                + "/Accounts/1/UserCorporationSummary", "{\"Code\": 0, \"UserCorporationSummary\": {\"IsAdmin\": false}}");
        final DCManageReportActivity manage = openTemplates();
        ListView list = ((PullToRefreshListView) manage.findViewById(R.id.manageListView)).getRefreshableView();
        assertTrue(texts(list).contains("My templates"));
        click(row(list, "Daily sales").findViewById(R.id.llPublic));
        assertEquals("visibility=0", session.waitForRequest("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/ChangeVisibility").query);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(manage).contains("Not public");
            }
        });
        // Bea's template is not Alex's to change.
        assertFalse(row(list, "Weekly review").findViewById(R.id.llPublic).isClickable());

        // Alex taps the template: its page opens behind the expiry notice, and OK closes it.
        click(row(list, "Daily sales"));
        DCOnlyReadReportActivity template = session.follow(manage, DCOnlyReadReportActivity.class);
        AppSession.refusedAsExpired(template);
    }

    @Test
    public void aShopTemplatesPreviewIsRefused() throws Exception {
        DCManageReportActivity manage = openTemplates();
        click(manage.getTitleBar().findViewById(R.id.tvRight));
        final DCTemplatesShopActivity shop = session.follow(manage, DCTemplatesShopActivity.class);
        final ListView products = ((PullToRefreshListView) shop.findViewById(R.id.listView)).getRefreshableView();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(products).contains("Visit log");
            }
        });
        assertTrue(texts(products).contains("Used 37 times"));
        // Alex taps the shop's template: its preview opens behind the expiry notice, and OK closes it.
        click(row(products, "Visit log"));
        DCPreviewReportActivity preview = session.follow(shop, DCPreviewReportActivity.class);
        AppSession.refusedAsExpired(preview);
        assertTrue(session.requests("POST", "/ReportTemplates/Create").isEmpty());
    }
}
