package mimeno.wishingwell.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.content.Intent;

import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishParticipantStatus;
import mimeno.wishingwell.model.WishStatus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The states the list asks for, and what an application's log offers in each state to each of its
 * people: the approver whose turn it is decides, a rejected applicant applies again, an approved
 * application is shared.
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

    /** The log of Bea's expenses in the state given, with Alex in the part and state given. */
    private WWLogActivity logOf(WishStatus status, WishParticipantRole alexsPart, WishParticipantStatus alexsState) throws Exception {
        Wish wish = WishingWellSession.wish(WishingWellSession.EXPENSES_OF_BEA);
        wish.setStatus(status);
        List<WishParticipant> participants = new ArrayList<WishParticipant>();
        WishParticipant bea = new WishParticipant();
        bea.setUserId(Guid.parse(WishingWellSession.BEA));
        bea.setRole(alexsPart == WishParticipantRole.Applicant ? WishParticipantRole.Approver : WishParticipantRole.Applicant);
        participants.add(bea);
        WishParticipant alex = new WishParticipant();
        alex.setUserId(Guid.parse(WishingWellSession.ME));
        alex.setRole(alexsPart);
        alex.setStatus(alexsState);
        alex.setPosition(1);
        participants.add(alex);
        wish.setParticipants(participants);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WWLogActivity.class);
        intent.putExtra("UserWish", new UserWish(wish));
        return Robolectric.buildActivity(WWLogActivity.class, intent).setup().get();
    }

    @Test
    public void theLogOffersWhatTheStateAndPartAllow() throws Exception {
        WWLogActivity turn = logOf(WishStatus.Created, WishParticipantRole.Approver, WishParticipantStatus.Read);
        assertNotNull(turn.findViewById(R.id.wish_approved_btn));
        assertNotNull(turn.findViewById(R.id.wish_reject_btn));

        WWLogActivity decided = logOf(WishStatus.PartialApproved, WishParticipantRole.Approver, WishParticipantStatus.Accepted);
        assertNull(decided.findViewById(R.id.wish_approved_btn));
        assertTrue(WishingWellSession.texts(decided.findViewById(R.id.wish_log_status_container)).contains("Awaiting approval"));

        WWLogActivity rejectedApplicant = logOf(WishStatus.Rejected, WishParticipantRole.Applicant, WishParticipantStatus.Read);
        assertNotNull(rejectedApplicant.findViewById(R.id.ww_recreate_btn));
        WWLogActivity rejectedObserver = logOf(WishStatus.Rejected, WishParticipantRole.Observer, WishParticipantStatus.Read);
        assertNull(rejectedObserver.findViewById(R.id.ww_recreate_btn));
        assertTrue(WishingWellSession.texts(rejectedObserver.findViewById(R.id.wish_log_status_container)).contains("Rejected"));

        WWLogActivity withdrawn = logOf(WishStatus.Cancelled, WishParticipantRole.Approver, WishParticipantStatus.Unread);
        assertNull(withdrawn.findViewById(R.id.wish_approved_btn));
        assertTrue(WishingWellSession.texts(withdrawn.findViewById(R.id.wish_log_status_container)).contains("Withdrawn"));

        WWLogActivity approved = logOf(WishStatus.Approved, WishParticipantRole.Observer, WishParticipantStatus.Read);
        assertNotNull(approved.findViewById(R.id.processing_bar_sharing));
    }
}
