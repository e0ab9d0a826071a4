package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.wishingwell.ui.widget.ApplyItemView;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alex changes the purpose of his trip from its details, applies again for the leave Bea
 * rejected, and archives an application from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class EditRecreateAndArchiveTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    private static ListView homeList(BaseActivity home) {
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.ww_home_listView)).getRefreshableView();
        layOut(list);
        return list;
    }

    private static View rowOf(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (WishingWellSession.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no application " + title);
    }

    private WWLogActivity openLog(BaseActivity home, String title) {
        ListView list = homeList(home);
        View row = rowOf(list, title);
        WishingWellSession.pause();
        list.performItemClick(row, list.getPositionForView(row), 0);
        return session.follow(home, WWLogActivity.class);
    }

    private static View titleBarButton(BaseActivity screen) {
        ViewGroup right = screen.getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    private static String rowValue(LinearLayout content, String title) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ApplyItemView && title.equals(((ApplyItemView) child).getTitleTv().getText().toString())) {
                return ((ApplyItemView) child).getRightTv().getText().toString();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void editsRecreatesAndArchivesApplications() throws Exception {
        final BaseActivity home = session.openMainPage();

        // The trip's purpose changed from its details: the change is confirmed and sent.
        WWLogActivity tripLog = openLog(home, "Business trip");
        WishingWellSession.tap(titleBarButton(tripLog));
        final WWDetailActivity detail = session.follow(tripLog, WWDetailActivity.class);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.root_view).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bt_backout).getVisibility());
        WishingWellSession.tap(titleBarButton(detail));
        final WWEditCommonActivity edit = session.follow(detail, WWEditCommonActivity.class);
        LinearLayout content = edit.getApplyTypeContentLl();
        assertEquals("Plane", rowValue(content, "Travel by"));
        assertEquals("Days: 2", rowValue(content, "Days away"));
        assertEquals("China Zhejiang Hangzhou Xihu West Lake Hotel", rowValue(content, "Destination"));
        assertEquals("1", edit.getMaterialItemView().getRightTv().getText().toString());
        EditText purpose = (EditText) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.apply_item_right_tv);
        assertEquals("Customer visit in Hangzhou", purpose.getText().toString());
        purpose.setText("Customer visit and the trade fair");
        WishingWellSession.tap(titleBarButton(edit));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The approval starts again after the change. Submit it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        WishingWellSession.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        JSONObject update = new JSONObject(session.waitForRequest("POST", "Wishes/" + WishingWellSession.TRIP + "/Update", 1).body);
        assertEquals("Customer visit and the trade fair", update.getJSONObject("Extension").getString("MS0"));
        assertEquals("Plane", update.getJSONObject("Extension").getString("SS0"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        session.answer(detail, edit);
        session.waitForRequest("GET", "Wishes/" + WishingWellSession.TRIP, 2);
        detail.finish();
        tripLog.onBackPressed();
        session.answer(home, tripLog);

        // The rejected leave, applied for again from its log: a new application the list shows.
        final WWLogActivity leaveLog = openLog(home, "Leave");
        WishingWellSession.tap(leaveLog.findViewById(R.id.ww_recreate_btn));
        final WWRecreateWishActivity again = session.follow(leaveLog, WWRecreateWishActivity.class);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getApplyTypeContentLl() != null && again.getApplyTypeContentLl().getChildCount() == 2;
            }
        });
        assertEquals("Days: 1", rowValue(again.getApplyTypeContentLl(), "Days off"));
        WishingWellSession.tap(titleBarButton(again));
        JSONObject copy = new JSONObject(session.waitForRequest("POST", "Wishes/00000000000000000000000000000000/Logs/Attachments/Copy", 1).body);
        assertEquals(WishingWellSession.REJECTED_LEAVE, copy.getJSONObject("SourceWish").getString("Id"));
        JSONObject added = new JSONObject(session.waitForRequest("POST", "Wishes/Add", 1).body);
        assertEquals("Annual leave", added.getString("Subject"));
        assertEquals("Family trip", added.getString("Content"));
        assertEquals(28800, added.getJSONObject("Extension").getLong("L0"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        session.answer(leaveLog, again);
        assertTrue(leaveLog.isFinishing());
        assertTrue(WishingWellSession.texts(homeList(home)).toString(),
                WishingWellSession.texts(homeList(home)).toString().contains("Business trip, Plane, Alex Rivera, Awaiting approval, 2026-05-06"));

        // The trip archived from the list: it leaves the list and the archive counts it.
        ListView list = homeList(home);
        WishingWellSession.tap(rowOf(list, "2026-05-04").findViewById(R.id.ww_list_item_swipe_button));
        assertEquals("isArchived=true", session.waitForRequest("POST", "Users/" + WishingWellSession.ME
                + "/ParticipatedWishes/" + WishingWellSession.TRIP + "/UpdateArchiveStatus", 1).query);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Archive (2)".equals(((TextView) home.findViewById(R.id.ww_favorites_count_view)).getText().toString());
            }
        });
        assertTrue(!WishingWellSession.texts(homeList(home)).contains("2026-05-04"));
    }
}
