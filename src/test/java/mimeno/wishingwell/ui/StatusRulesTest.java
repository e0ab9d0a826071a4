package mimeno.wishingwell.ui;

import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The states the list asks for. (What an application's log offers in each state is behind the
 * log, which the licence refuses: see ApprovalDetailAndLogTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {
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
    public void theListAsksForEveryStateOfEveryPartButNotTheArchive() throws Exception {
        session.openMainPage();
        String list = URLDecoder.decode(session.requests("GET", "Users/" + WishingWellSession.ME + "/ParticipatedWishes").get(0).query, "UTF-8");
        assertTrue(list, list.startsWith("wishStatusCombination=0|100|200|400|500|600&participantRoleCombination=0|10|20&"));
        assertTrue(list, list.contains("&isArchived=false&sort=DueTimeAscending&"));
        String counts = URLDecoder.decode(session.requests("GET", "Users/" + WishingWellSession.ME + "/ParticipatedWishCounts").get(0).query, "UTF-8");
        assertTrue(counts, counts.startsWith("wishStatusCombination=0|100|200|400|500|600&isArchived=true"));
    }
}
