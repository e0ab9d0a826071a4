package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.common.Guid;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An application Alex approves: its details, and approving it from its log; the log of his own
 * application with a comment, a picture, a voice message and a file, and a comment he writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalDetailAndLogTest {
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

    /** Opens the log of the application with this title from the home list, as a tap does. */
    private WWLogActivity openLog(BaseActivity home, String title) {
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.ww_home_listView)).getRefreshableView();
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (WishingWellSession.texts(row).contains(title)) {
                WishingWellSession.pause();
                list.performItemClick(row, list.getPositionForView(row), 0);
                return session.follow(home, WWLogActivity.class);
            }
        }
        throw new AssertionError("no application " + title);
    }

    private static View titleBarButton(BaseActivity screen) {
        ViewGroup right = screen.getTitleBar().getRightLayout();
        return right.getChildAt(right.getChildCount() - 1);
    }

    @Test
    public void readsAndApprovesAnApplicationAndWritesInALog() throws Exception {
        BaseActivity home = session.openMainPage();
        WishingWellSession.tap(home.findViewById(R.id.ww_approver_seg_item));
        final WWLogActivity expensesLog = openLog(home, "Expenses");
        session.waitForRequest("POST", "Users/" + WishingWellSession.ME + "/ParticipatedWishes/"
                + WishingWellSession.EXPENSES_OF_BEA + "/MarkRead", 1);

        // The details: the template's fields and the approvers with what they decided.
        WishingWellSession.tap(titleBarButton(expensesLog));
        final WWDetailActivity detail = session.follow(expensesLog, WWDetailActivity.class);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.root_view).getVisibility() == View.VISIBLE;
            }
        });
        List<String> shown = WishingWellSession.texts(detail.findViewById(R.id.root_view));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(
                "Amount", "128.5", "Receipts", "3", "Items", "Taxi, dinner", "Approver 1", "Waiting", "Taxi and dinner with the customer")));
        assertEquals(View.GONE, detail.findViewById(R.id.bt_backout).getVisibility());
        detail.finish();

        // Alex's turn: he approves, and the log shows the application approved.
        WishingWellSession.tap(expensesLog.findViewById(R.id.wish_approved_btn));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        WishingWellSession.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        session.waitForRequest("POST", "Wishes/" + WishingWellSession.EXPENSES_OF_BEA + "/Participants/10/"
                + WishingWellSession.ME + "/UpdateStatus/20", 1);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expensesLog.findViewById(R.id.processing_bar_sharing) != null;
            }
        });
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        expensesLog.onBackPressed();
        session.answer(home, expensesLog);

        // His own trip's log: a comment, a picture, a voice message and a file from Bea.
        WishingWellSession.tap(home.findViewById(R.id.ww_applicant_seg_item));
        final WWLogActivity tripLog = openLog(home, "Business trip");
        final ListView entries = ((PullToRefreshListView) tripLog.findViewById(R.id.ww_log_list_view)).getRefreshableView();
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layOut(entries);
                return WishingWellSession.texts(entries).contains("hotel.pdf");
            }
        });
        List<String> log = WishingWellSession.texts(entries);
        assertTrue(log.toString(), log.containsAll(java.util.Arrays.asList(
                "Alex Rivera applied for a business trip", "Which hotel will you stay at?", "hotel.pdf", "5 KB")));
        String attachments = "Wishes/" + WishingWellSession.TRIP + "/Logs/Attachments/";
        assertTrue(session.waitForRequest("GET", attachments + "5f0c2a7e000b4a108b20000000005002/Preview", 1).query.startsWith("width="));
        session.waitForRequest("GET", attachments + "5f0c2a7e000b4a108b20000000005003", 1);

        // The file, downloaded from its menu.
        View fileCell = null;
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (WishingWellSession.texts(entries.getChildAt(i)).contains("hotel.pdf")) {
                fileCell = entries.getChildAt(i).findViewById(R.id.file_cell_file_name);
            }
        }
        WishingWellSession.tap((View) fileCell.getParent().getParent());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.list_menu);
        layOut(items);
        assertEquals("[Preview, Download, Cancel]", WishingWellSession.texts(items).toString());
        items.performItemClick(items.getChildAt(1), 1, 1);
        session.waitForRequest("GET", attachments + "5f0c2a7e000b4a108b20000000005004", 1);
        final File hotel = new File(AttachmentDirectory.getWishingWishAttachmentPath(
                Guid.parse(WishingWellSession.TRIP), "5f0c2a7e000b4a108b20000000005004"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hotel.exists();
            }
        });

        // A comment of his own.
        tripLog.findViewById(R.id.editText).requestFocus();
        ((android.widget.EditText) tripLog.findViewById(R.id.editText)).setText("The West Lake Hotel");
        WishingWellSession.tap(tripLog.findViewById(R.id.send_btn));
        JSONObject sent = new JSONObject(session.waitForRequest("POST", "Wishes/" + WishingWellSession.TRIP + "/Logs/Add", 1).body);
        assertEquals("The West Lake Hotel", sent.getString("Text"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layOut(entries);
                return WishingWellSession.texts(entries).contains("The West Lake Hotel");
            }
        });
    }
}
