package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import mimeno.wishingwell.ui.search.WWSearchHistoryActivity;
import mimeno.wishingwell.ui.search.WWSearchResultActivity;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

/**
 * The approvals list: the applications of each part one takes in them, narrowed to an applicant,
 * the archive (and taking one out of it), and a search.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalsListTest {
    private WishingWellSession session;

    @Before
    public void signIn() {
        session = new WishingWellSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.ww_list_item_title);
            if (title != null) {
                titles.add(WishingWellSession.texts(title).get(0) + " / "
                        + WishingWellSession.texts(list.getChildAt(i).findViewById(R.id.ww_list_item_status)).get(0));
            }
        }
        return titles;
    }

    private static ListView list(Activity activity, int id) {
        return WishingWellSession.layOut(((PullToRefreshListView) activity.findViewById(id)).getRefreshableView());
    }

    @Test
    public void listsApplicationsByPartApplicantArchiveAndSearch() throws Exception {
        BaseActivity home = session.openMainPage();
        assertEquals("[Business trip / Awaiting approval, Leave / Rejected]", titles(WishingWellSession.homeList(home)).toString());
        assertEquals("Archive (1)", ((android.widget.TextView) home.findViewById(R.id.ww_favorites_count_view)).getText().toString());

        WishingWellSession.tap(home.findViewById(R.id.ww_approver_seg_item));
        assertEquals("[Expenses / Awaiting approval]", titles(WishingWellSession.homeList(home)).toString());
        WishingWellSession.tap(home.findViewById(R.id.ww_observer_seg_item));
        assertEquals("[Leave / Approved]", titles(WishingWellSession.homeList(home)).toString());

        // Only Bea's applications: none copied to Alex, her expenses among those he approves.
        WishingWellSession.tap(home.findViewById(R.id.mm_user_filter));
        DirectoryUser bea = new DirectoryUser();
        bea.id = Guid.parse(WishingWellSession.BEA);
        bea.name = "Bea Chen";
        session.answer(home, new Intent().putExtra("User", bea));
        assertEquals("[]", titles(WishingWellSession.homeList(home)).toString());
        WishingWellSession.tap(home.findViewById(R.id.ww_approver_seg_item));
        assertEquals("[Expenses / Awaiting approval]", titles(WishingWellSession.homeList(home)).toString());
        assertEquals("Bea Chen", ((android.widget.TextView) home.findViewById(R.id.mm_user_filter)).getText().toString());
        WishingWellSession.tap(home.findViewById(R.id.mm_user_filter));
        session.answer(home, new Intent().putExtra("User", new DirectoryUser()));

        // The archive holds an approved expense of one's own; restored, it is back in the list.
        WishingWellSession.tap(home.findViewById(R.id.ww_applicant_seg_item));
        WishingWellSession.tap(home.findViewById(R.id.ww_favorites_item));
        final WWFavoritesActivity archive = session.follow(home, WWFavoritesActivity.class);
        RecordedRequest archived = session.waitForRequest("POST", "Users/" + WishingWellSession.ME + "/ParticipatedWishes", 1);
        assertTrue(archived.query, archived.query.contains("isArchived=true") && archived.query.contains("participantRoleCombination=0&"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !titles(list(archive, R.id.ww_favorites_listView)).isEmpty();
            }
        });
        ListView archiveList = list(archive, R.id.ww_favorites_listView);
        assertEquals("[Expenses / Approved]", titles(archiveList).toString());
        WishingWellSession.tap(archiveList.findViewById(R.id.ww_list_item_swipe_button));
        RecordedRequest restore = session.waitForRequest("POST", "Users/" + WishingWellSession.ME
                + "/ParticipatedWishes/5f0c2a7e00094a108b20000000003105/UpdateArchiveStatus", 1);
        assertEquals("isArchived=false", restore.query);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Moved back to the list".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The archive narrowed to Bea's applications asks the service for hers.
        WishingWellSession.tap(archive.findViewById(R.id.mm_user_filter));
        session.answer(archive, new Intent().putExtra("user", bea));
        RecordedRequest hers = session.waitForRequest("POST", "Users/" + WishingWellSession.ME + "/ParticipatedWishes", 2);
        assertEquals("{\"ApplicantUserIds\":[\"" + WishingWellSession.BEA + "\"],\"WishTemplateIds\":[]}", hers.body);
        WishingWellSession.viewWithText(archive, "Bea Chen");
        archive.onBackPressed();
        session.answer(home, archive);
        assertEquals("[Business trip / Awaiting approval, Leave / Rejected, Expenses / Approved]",
                titles(WishingWellSession.homeList(home)).toString());

        // A search sends the words to the service and lists what it found.
        WishingWellSession.tap(home.findViewById(R.id.mm_search_btn));
        WWSearchHistoryActivity search = session.follow(home, WWSearchHistoryActivity.class);
        WishingWellSession.pause();
        ((SearchView) search.findViewById(R.id.sv)).setQuery("trip", true);
        final WWSearchResultActivity results = session.follow(search, WWSearchResultActivity.class);
        RecordedRequest found = session.waitForRequest("GET", "Users/" + WishingWellSession.ME + "/ParticipatedWishes", 2);
        assertTrue(found.query, found.query.contains("keywords=trip"));
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) results.findViewById(R.id.lv_result);
                return list.getAdapter() != null && list.getAdapter().getCount() == 4;
            }
        });
    }

    @Test
    public void theArchivesSortConfirmedWithoutTurningTheWheelKeepsTheOrder() throws Exception {
        BaseActivity home = session.openMainPage();
        WishingWellSession.tap(home.findViewById(R.id.ww_favorites_item));
        WWFavoritesActivity archive = session.follow(home, WWFavoritesActivity.class);
        session.waitForRequest("POST", "Users/" + WishingWellSession.ME + "/ParticipatedWishes", 1);
        android.widget.TextView sort = (android.widget.TextView) archive.findViewById(R.id.mm_time_filter);
        String shown = sort.getText().toString();

        // Alex opens the sort and confirms it as the wheel shows it: nothing changes.
        WishingWellSession.tap(sort);
        Dialog picker = ShadowDialog.getLatestDialog();
        WishingWellSession.tap(picker.findViewById(R.id.commitBtn));
        assertTrue(!picker.isShowing());
        assertEquals(shown, sort.getText().toString());
        assertEquals(1, session.requests("POST", "Users/" + WishingWellSession.ME + "/ParticipatedWishes").size());
    }

    @Test
    public void aSearchTheServiceFailsSaysSo() throws Exception {
        session.openMainPage();
        session.server.answer("GET", "/wishingwell/Users/" + WishingWellSession.ME + "/ParticipatedWishes", "not a list");
        Robolectric.buildActivity(WWSearchResultActivity.class, new Intent().putExtra("KeyWord", "trip")).setup();
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Could not load the data".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
