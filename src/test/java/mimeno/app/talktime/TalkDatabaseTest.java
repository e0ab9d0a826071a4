package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import com.garmedor.talktime.database.GroupOperationDBUtil;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The talks kept on the phone: their order in the list, the unread badge, finding the talk with
 * a colleague, and a later sync of a talk.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkDatabaseTest {
    private TalkSession session;

    @Before
    public void signIn() throws Exception {
        session = new TalkSession();
        session.syncTalks();
    }

    @After
    public void signOut() {
        session.close();
    }

    private static ArrayList<Guid> ids(ArrayList<TalkEntity> talks) {
        ArrayList<Guid> ids = new ArrayList<Guid>();
        for (TalkEntity talk : talks) {
            ids.add(talk.Id);
        }
        return ids;
    }

    @Test
    public void aPinnedTalkComesFirstUntilUnpinned() {
        assertEquals(TalkSession.SITE_TALK, TalkDB.getTalks(session.app).get(0).Id);
        TalkDB.updatePinnedTime(session.app, TalkSession.BEA_TALK, "2030-05-12 11:00:00.000");
        assertTrue(TalkDB.getIsTop(session.app, TalkSession.BEA_TALK));
        ArrayList<TalkEntity> talks = TalkDB.getTalks(session.app);
        assertEquals(TalkSession.BEA_TALK, talks.get(0).Id);
        Collections.reverse(talks);
        Collections.sort(talks, new TalkEntity());
        assertEquals(TalkSession.BEA_TALK, talks.get(0).Id);

        TalkDB.updatePinnedTime(session.app, TalkSession.BEA_TALK, TalkEntity.NOT_PINNED_TIME);
        assertFalse(TalkDB.getIsTop(session.app, TalkSession.BEA_TALK));
        assertEquals(TalkSession.SITE_TALK, TalkDB.getTalks(session.app).get(0).Id);
    }

    @Test
    public void theBadgeCountsTheUnreadOfTalksThatNotify() {
        assertEquals(6, TalkDB.getAllUnreadMessageNumber(session.app));
        TalkDB.cancelNeedNotification(session.app, TalkSession.BEA_TALK);
        assertFalse(TalkDB.getIsNeedNotification(session.app, TalkSession.BEA_TALK));
        assertEquals(2, TalkDB.getAllUnreadMessageNumber(session.app));
        TalkDB.clearTalkUnreadCountAndAt(session.app, TalkSession.SITE_TALK);
        assertEquals(0, TalkDB.getAllUnreadMessageNumber(session.app));
    }

    @Test
    public void theTalkWithAColleagueIsTheOneToOneTalk() {
        assertEquals(TalkSession.BEA_TALK, TalkDB.QueryMessageTalkId(session.app, TalkSession.BEA));
        assertTrue(Guid.isNullOrEmpty(TalkDB.QueryMessageTalkId(session.app, TalkSession.CARL)));
        TalkDB.delete(session.app, TalkSession.BEA_TALK);
        assertNull(TalkDB.getTalk(session.app, TalkSession.BEA_TALK));
        assertTrue(Guid.isNullOrEmpty(TalkDB.QueryMessageTalkId(session.app, TalkSession.BEA)));
    }

    @Test
    public void aLaterSyncReplacesAGroupsParticipantsAndKeepsItsLastMessageWhileUnread() {
        TalkEntity before = TalkDB.getTalk(session.app, TalkSession.SITE_TALK);
        TalkEntity synced = new TalkEntity();
        synced.Id = TalkSession.SITE_TALK;
        synced.Name = "North site visit";
        synced.Type = before.Type;
        synced.CreatedDate = before.CreatedDate;
        synced.unreadCount = 3;
        for (Guid userId : new Guid[]{TalkSession.ALEX, TalkSession.BEA}) {
            TalkParticipantEntity participant = new TalkParticipantEntity();
            participant.TalkId = TalkSession.SITE_TALK;
            participant.UserId = userId;
            participant.Role = userId.equals(TalkSession.ALEX) ? TalkParticipantRole.Creator : TalkParticipantRole.Attendee;
            synced.Participants.add(participant);
        }
        ArrayList<TalkEntity> talks = new ArrayList<TalkEntity>();
        talks.add(synced);
        GroupOperationDBUtil.insertTalkListAndMessageAndParticipant(session.app, talks);

        TalkEntity after = TalkDB.getTalk(session.app, TalkSession.SITE_TALK);
        assertEquals("North site visit", after.Name);
        assertEquals(3, after.unreadCount);
        assertEquals("Meet at gate 3", after.lastMessageText);
        assertEquals(before.lastMessageDate, after.lastMessageDate);
        assertEquals(2, TalkParticipantDB.getTalkParticipants(session.app, TalkSession.SITE_TALK).size());
    }

    @Test
    public void aSyncThatFailsLeavesTheStoreWritableForTheNext() {
        TalkEntity unnamed = new TalkEntity();
        unnamed.Id = TalkSession.SITE_TALK;
        unnamed.Name = null;
        unnamed.Type = TalkDB.getTalk(session.app, TalkSession.SITE_TALK).Type;
        unnamed.unreadCount = 3;
        ArrayList<TalkEntity> talks = new ArrayList<TalkEntity>();
        talks.add(unnamed);
        GroupOperationDBUtil.insertTalkListAndMessageAndParticipant(session.app, talks);

        unnamed.Name = "North site visit";
        GroupOperationDBUtil.insertTalkListAndMessageAndParticipant(session.app, talks);
        assertEquals("North site visit", TalkDB.getTalk(session.app, TalkSession.SITE_TALK).Name);
    }
}
