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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.ui.activity.DCAttributesSortActivity;
import mimeno.datacube.ui.activity.DCCreateReportTemplateActivity;
import mimeno.datacube.ui.activity.DCManageReportActivity;
import mimeno.datacube.ui.activity.DCOnlyReadReportActivity;
import mimeno.datacube.ui.activity.DCPreviewReportActivity;
import mimeno.datacube.ui.activity.DCSelectAttributesActivity;
import mimeno.datacube.ui.activity.DCTemplatesShopActivity;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Report templates: one made with two fields put in another order and kept from the public, an
 * existing one renamed and its visibility switched, and one taken from the template shop.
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
    public void makesATemplateWithSortedFieldsNotPublic() throws Exception {
        DCManageReportActivity manage = openTemplates();
        click(manage.findViewById(R.id.llCreateForm));
        DCCreateReportTemplateActivity editor = session.follow(manage, DCCreateReportTemplateActivity.class);
        ((EditText) editor.findViewById(R.id.etReportName)).setText("Site visit");
        ListView fields = (ListView) editor.findViewById(R.id.listView);

        addField(editor, fields, "Site", false);
        addField(editor, fields, "Visited on", true);

        click(editor.findViewById(R.id.tvSort));
        Intent started = shadowOf(editor).peekNextStartedActivityForResult().intent;
        DCAttributesSortActivity sort = session.open(started, DCAttributesSortActivity.class);
        ((DragSortListView) sort.findViewById(R.id.listView)).moveItem(1, 0);
        click(sort.findViewById(R.id.tvRight));
        giveBack(editor, started, sort);

        click(editor.findViewById(R.id.togglePublicBtn));
        click(editor.findViewById(R.id.tvRight));
        JSONObject template = new JSONObject(session.waitForRequest("POST", "/ReportTemplates/Create").body).getJSONObject("ReportTemplate");
        assertEquals("Site visit", template.getString("Name"));
        assertEquals(0, template.getInt("Visibility"));
        assertTrue(template.getBoolean("IsEveryoneReporter"));
        List<ReportMetadataProperties> sent = ReportTemplate.deserializeMetadataProperties(template.getString("Metadata"));
        assertEquals("Visited on", sent.get(0).getDisplayName());
        assertEquals("300", sent.get(0).getType());
        assertEquals("Site", sent.get(1).getDisplayName());
        assertEquals("100", sent.get(1).getType());
        JSONArray participants = template.getJSONArray("Participants");
        assertEquals(1, participants.length());
        assertEquals(20, participants.getJSONObject(0).getInt("Role"));
    }

    /** The field editor opened from the footer of the template editor, given a name and a type. */
    private void addField(Activity editor, ListView fields, String name, boolean date) {
        click(row(fields, "Everyone writes"));
        Intent started = shadowOf(editor).peekNextStartedActivityForResult().intent;
        DCSelectAttributesActivity field = session.open(started, DCSelectAttributesActivity.class);
        ((EditText) field.findViewById(R.id.etTypeName)).setText(name);
        if (date) {
            click(field.findViewById(R.id.llLayoutDate));
            AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(kinds).clickOnItem(0);
            DataCubeSession.idle();
        }
        click(field.findViewById(R.id.tvRight));
        giveBack(editor, started, field);
    }

    @Test
    public void renamesATemplateAndSwitchesItsVisibility() throws Exception {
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

        click(row(list, "Daily sales"));
        final DCOnlyReadReportActivity template = session.follow(manage, DCOnlyReadReportActivity.class);
        final LinearLayout fields = (LinearLayout) template.findViewById(R.id.contentLayout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields.getChildCount() == 5;
            }
        });
        click((android.view.View) template.findViewById(R.id.ivRight).getParent());
        PopupWindow menu = shadowOf(template.getApplication()).getLatestPopupWindow();
        click(menu.getContentView().findViewById(R.id.tvOptionEdit));
        Intent started = shadowOf(template).peekNextStartedActivityForResult().intent;
        DCCreateReportTemplateActivity editor = session.open(started, DCCreateReportTemplateActivity.class);
        assertFalse(editor.findViewById(R.id.tvRight).isEnabled());
        ((EditText) editor.findViewById(R.id.etReportName)).setText("Daily sales (north)");
        click(editor.findViewById(R.id.tvRight));
        JSONObject sent = new JSONObject(session.waitForRequest("POST", "/ReportTemplates/" + DataCubeSession.DAILY_SALES + "/Update").body);
        assertEquals("Daily sales (north)", sent.getJSONObject("ReportTemplate").getString("Name"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        giveBack(template, started, editor);
        assertTrue(texts(template).contains("Daily sales (north)"));
    }

    @Test
    public void takesATemplateFromTheShop() throws Exception {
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
        click(row(products, "Visit log"));
        final DCPreviewReportActivity preview = session.follow(shop, DCPreviewReportActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(preview).contains("Place") && texts(preview).contains("Visited on");
            }
        });
        click(preview.findViewById(R.id.tvRight));
        DCCreateReportTemplateActivity editor = session.follow(preview, DCCreateReportTemplateActivity.class);
        assertEquals("Visit log", ((EditText) editor.findViewById(R.id.etReportName)).getText().toString());
        click(editor.findViewById(R.id.tvRight));
        JSONObject template = new JSONObject(session.waitForRequest("POST", "/ReportTemplates/Create").body).getJSONObject("ReportTemplate");
        assertEquals("5f0c2a7e000a4a108b2000000000c0d1", template.getString("StoreProductId").replace("-", "").toLowerCase());
        assertEquals(2, ReportTemplate.deserializeMetadataProperties(template.getString("Metadata")).size());
    }
}
