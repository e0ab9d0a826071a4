package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.wishingwell.model.UserWish;

import collaboration.infrastructure.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An application Alex is to approve, opened from the list: its log is refused by the licence, so
 * he reads, approves and writes nothing there.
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

    @Test
    public void theLogOfAnApplicationIsRefusedAsExpired() throws Exception {
        BaseActivity home = session.openMainPage();
        WishingWellSession.tap(home.findViewById(R.id.ww_approver_seg_item));

        // Alex taps Bea's expenses in the list: its log opens, with the application.
        ListView list = WishingWellSession.homeList(home);
        View row = WishingWellSession.rowOf(list, "Expenses");
        WishingWellSession.pause();
        list.performItemClick(row, list.getPositionForView(row), 0);
        WWLogActivity log = session.follow(home, WWLogActivity.class);
        UserWish expenses = (UserWish) log.getIntent().getParcelableExtra("UserWish");
        assertEquals(Guid.parse(WishingWellSession.EXPENSES_OF_BEA), expenses.getWish().getId());

        // The licence has expired: the notice is all he gets, and nothing is decided or written.
        AppSession.refusedAsExpired(log);
        assertEquals(0, session.requests("POST", "Wishes/" + WishingWellSession.EXPENSES_OF_BEA + "/Participants/10/"
                + WishingWellSession.ME + "/UpdateStatus/20").size());
        assertEquals(0, session.requests("POST", "Wishes/" + WishingWellSession.EXPENSES_OF_BEA + "/Logs/Add").size());
    }

    @Test
    public void detailsLeftBeforeTheyArriveAreDroppedQuietly() throws Exception {
        session.openMainPage();

        // Alex opens Bea's expenses in detail and leaves before they arrive.
        Intent open = new Intent().putExtra("WishId", Guid.parse(WishingWellSession.EXPENSES_OF_BEA));
        Robolectric.buildActivity(WWDetailActivity.class, open).setup().pause().stop().destroy();
        session.waitForRequest("GET", "Wishes/" + WishingWellSession.EXPENSES_OF_BEA, 1);
        long answered = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < answered) {
            WishingWellSession.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void detailsOpenedThroughTheStartHelperLoadTheirApplication() throws Exception {
        BaseActivity home = session.openMainPage();
        WWDetailActivity.startWWDetailActivity(home, WishingWellSession.wish(WishingWellSession.EXPENSES_OF_BEA), null);
        session.follow(home, WWDetailActivity.class);
        session.waitForRequest("GET", "Wishes/" + WishingWellSession.EXPENSES_OF_BEA, 1);
    }
}
