package mimeno.wishingwell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alex archives an application from the list. (Changing an application from its details and
 * applying again for a rejected one both start from its log, which the licence refuses: see
 * ApprovalDetailAndLogTest.)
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

    @Test
    public void archivesAnApplicationFromTheList() throws Exception {
        final BaseActivity home = session.openMainPage();

        // The trip archived with its row's button: it leaves the list and the archive counts it.
        WishingWellSession.tap(WishingWellSession.rowOf(WishingWellSession.homeList(home), "2026-05-04").findViewById(R.id.ww_list_item_swipe_button));
        assertEquals("isArchived=true", session.waitForRequest("POST", "Users/" + WishingWellSession.ME
                + "/ParticipatedWishes/" + WishingWellSession.TRIP + "/UpdateArchiveStatus", 1).query);
        session.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Archive (2)".equals(((TextView) home.findViewById(R.id.ww_favorites_count_view)).getText().toString());
            }
        });
        assertTrue(!WishingWellSession.texts(WishingWellSession.homeList(home)).contains("2026-05-04"));
    }
}
