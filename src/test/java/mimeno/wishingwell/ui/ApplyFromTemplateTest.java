package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.wishingwell.ui.widget.ApplyItemView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

/**
 * Applying from a template: its kind, the days away, the destination found in a city, a file, an
 * approver and the purpose; a submit before the days are chosen is stopped on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyFromTemplateTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    /** The form row whose title is the given text. */
    private static ApplyItemView row(WWAddCommonActivity form, String title) {
        LinearLayout content = form.getApplyTypeContentLl();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ApplyItemView && title.equals(((ApplyItemView) child).getTitleTv().getText().toString())) {
                return (ApplyItemView) child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View submitButton(BaseActivity screen) {
        ViewGroup right = screen.getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    @Test
    public void appliesForABusinessTrip() throws Exception {
        final BaseActivity home = session.openMainPage();
        WishingWellSession.tap(submitButton(home));
        final WWCategoryActivity kinds = session.follow(home, WWCategoryActivity.class);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) kinds.findViewById(R.id.listView)).getAdapter().getCount() == 3;
            }
        });
        ListView kindList = (ListView) kinds.findViewById(R.id.listView);
        layOut(kindList);
        WishingWellSession.tap(kindList.getChildAt(0).findViewById(R.id.contentLayout));
        final WWAddCommonActivity form = session.follow(kinds, WWAddCommonActivity.class);
        assertEquals("Plane", row(form, "Travel by").getRightTv().getText().toString());

        // Submitted before the days are chosen, the application stays on the screen.
        WishingWellSession.tap(submitButton(form));
        assertEquals("Choose the time first", ShadowToast.getTextOfLatestToast());

        // The kind: train rather than plane.
        WishingWellSession.tap(row(form, "Travel by"));
        Dialog kindDialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) kindDialog.findViewById(R.id.numberPicker);
        picker.setValue(0);
        Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) listener.get(picker)).onValueChange(picker, 1, 0);
        WishingWellSession.tap(kindDialog.findViewById(R.id.commitBtn));
        assertEquals("Train", row(form, "Travel by").getRightTv().getText().toString());

        // Two whole days away.
        WishingWellSession.tap(row(form, "Days away"));
        WWSelectApplyTimeActivity times = session.follow(form, WWSelectApplyTimeActivity.class);
        WishingWellSession.tap(times.findViewById(R.id.select_time_full_day));
        WishingWellSession.tap(times.findViewById(R.id.select_time_add));
        WishingWellSession.tap(submitButton(times));
        session.answer(form, times);
        assertEquals("Days: 1", row(form, "Days away").getRightTv().getText().toString());

        // The destination: a place found in Hangzhou.
        WishingWellSession.tap(row(form, "Destination"));
        final AddAddressActivity address = session.follow(form, AddAddressActivity.class);
        WishingWellSession.tap(address.findViewById(R.id.layout));
        CitySelectActivity cities = session.follow(address, CitySelectActivity.class);
        ExpandableListView cityList = (ExpandableListView) cities.findViewById(R.id.city_list);
        cityList.expandGroup(27);
        WishingWellSession.pause();
        // The first city of the 28th province: the row after the 28 province rows.
        cityList.performItemClick(null, 28, 0);
        session.answer(address, cities);
        assertEquals("杭州", ((TextView) address.findViewById(R.id.city)).getText().toString());
        ((EditText) address.findViewById(R.id.search_view)).setText("West Lake");
        ArrayList<PoiItem> places = new ArrayList<PoiItem>();
        PoiItem hotel = new PoiItem("B0FFG", new LatLonPoint(30.245, 120.15), "West Lake Hotel", "Beishan Road 1");
        hotel.setProvinceName("浙江");
        hotel.setCityName("杭州");
        hotel.setAdName("西湖区");
        places.add(hotel);
        // The map service's answer to the search the screen sent.
        PoiSearch.Query query = new PoiSearch.Query("West Lake", "", "杭州");
        query.setPageSize(40);
        query.setPageNum(0);
        address.onPoiSearched(PoiResult.createPagedResult(query, null,
                new ArrayList<String>(), new ArrayList<SuggestionCity>(), 40, 1, places), 1000);
        ListView placeList = (ListView) address.findViewById(R.id.address_list);
        layOut(placeList);
        WishingWellSession.pause();
        placeList.performItemClick(placeList.getChildAt(0), 0, 0);
        session.answer(form, address);
        assertEquals("China 浙江 杭州 西湖区 West Lake Hotel", row(form, "Destination").getRightTv().getText().toString());

        // A file, uploaded while the application is made.
        File agenda = new File(form.getFilesDir(), "agenda.pdf");
        FileOutputStream out = new FileOutputStream(agenda);
        out.write("the fair's agenda".getBytes("UTF-8"));
        out.close();
        WishingWellSession.tap(form.getMaterialItemView());
        final WWAddFilesActivity files = session.follow(form, WWAddFilesActivity.class);
        WishingWellSession.tap(files.findViewById(R.id.files));
        Intent chosen = new Intent();
        chosen.putExtra("filePath", agenda.getAbsolutePath());
        chosen.putExtra("fileName", agenda.getName());
        session.answer(files, chosen);
        final ListView fileList = (ListView) files.findViewById(R.id.files_list);
        layOut(fileList);
        RecordedRequest upload = session.waitForRequest("POST", "Wishes/00000000000000000000000000000000/Logs/Attachments/Add", 1);
        assertTrue(upload.body, upload.body.contains("the fair's agenda"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WishingWellSession.texts(fileList).toString().contains("Uploaded 2026-05-06");
            }
        });
        WishingWellSession.tap(submitButton(files));
        session.answer(form, files);
        assertEquals("1", form.getMaterialItemView().getRightTv().getText().toString());

        // Bea approves it.
        WishingWellSession.tap(form.getApproverItemView());
        WWAddApprovePersonActivity approvers = session.follow(form, WWAddApprovePersonActivity.class);
        ListView approverList = (ListView) approvers.findViewById(R.id.approve_people_list);
        layOut(approverList);
        // The list wraps each row in a frame of its own for dragging.
        WishingWellSession.tap(((ViewGroup) approverList.getChildAt(0)).getChildAt(0));
        Intent bea = new Intent();
        DirectoryUser user = new DirectoryUser();
        user.id = Guid.parse(WishingWellSession.BEA);
        user.name = "Bea Chen";
        bea.putExtra("user", user);
        session.answer(approvers, bea);
        final ListView approverRows = approverList;
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layOut(approverRows);
                return "[Approver 1, Bea Chen, Delete]".equals(WishingWellSession.texts(approverRows.getChildAt(0)).toString());
            }
        });
        WishingWellSession.tap(submitButton(approvers));
        session.answer(form, approvers);
        assertEquals("1 chosen", form.getApproverItemView().getRightTv().getText().toString());

        LinearLayout content = form.getApplyTypeContentLl();
        ((EditText) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.apply_item_right_tv)).setText("Meet the fair's organisers");
        form.getExplainDetailEt().setText("Two days at the trade fair");
        WishingWellSession.tap(submitButton(form));
        JSONObject added = new JSONObject(session.waitForRequest("POST", "Wishes/Add", 1).body);
        assertEquals("5f0c2a7e000a4a108b20000000004001", added.getString("TemplateId"));
        assertEquals("Train", added.getString("Subject"));
        assertEquals("Two days at the trade fair", added.getString("Content"));
        assertEquals("{\"Title\":\"Business trip\",\"BriefContent\":\"Train\",\"Description\":\"\"}", added.getString("BriefInformationJson"));
        assertEquals("5f0c2a7e000b4a108b20000000005007",
                new JSONObject(added.getString("MaterialsJson")).getJSONArray("Attachments").getJSONObject(0).getString("Id"));
        assertEquals("[{\"UserId\":\"" + WishingWellSession.ME + "\",\"Role\":0,\"Position\":0},"
                + "{\"UserId\":\"" + WishingWellSession.BEA + "\",\"Role\":10,\"Position\":1}]", added.getJSONArray("Participants").toString());
        JSONObject extension = added.getJSONObject("Extension");
        assertEquals("Train", extension.getString("SS0"));
        assertEquals(28800, extension.getLong("L0"));
        assertEquals("China 浙江 杭州 西湖区 West Lake Hotel", extension.getString("SS1"));
        assertEquals(30245000000L, extension.getLong("L1"));
        assertEquals("Meet the fair's organisers", extension.getString("MS0"));
        JSONObject slot = new JSONObject(extension.getString("US0")).getJSONArray("TimeSlots").getJSONObject(0);
        assertTrue(slot.toString(), slot.getBoolean("IsFullDay") && slot.getString("BeginTime").endsWith(" 09:00:00") && slot.getLong("Length") == 28800);

        // The new application goes back to the list through the kinds screen.
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.isFinishing();
            }
        });
        session.answer(kinds, form);
        session.answer(home, kinds);
        ListView homeList = ((PullToRefreshListView) home.findViewById(R.id.ww_home_listView)).getRefreshableView();
        layOut(homeList);
        assertTrue(WishingWellSession.texts(homeList).toString(), WishingWellSession.texts(homeList).toString().contains("Business trip, Plane, Alex Rivera, Awaiting approval, 2026-05-06"));
    }

}
