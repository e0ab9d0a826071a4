package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import mimeno.app.R;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;

import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkParticipantDB;
import com.garmedor.talktime.entity.TalkParticipantEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A talk's details: a talk with two colleagues started from a talk with one of them; a group
 * renamed, a colleague added and another removed; the participants' names shown in its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkDetailTest {
    private static final Guid DANA = Guid.parse("5f0c2a7e-0001-4a10-8b20-00000000a004");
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

    private TalkDetailActivity openDetails(Guid talkId) {
        return Robolectric.buildActivity(TalkDetailActivity.class, new Intent().putExtra("talkId", talkId)).setup().get();
    }

    /** Taps the grid's tile and answers the picker it opens with the users. */
    private static void pickFrom(Activity details, GridView grid, int tile, Class<?> picker, String extra, DirectoryUser... users) {
        grid.performItemClick(grid.getChildAt(tile), tile, tile);
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(picker.getName(), pick.getComponent().getClassName());
        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        for (DirectoryUser user : users) {
            picked.add(user);
        }
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(extra, picked));
    }

    private static DirectoryUser user(Guid id, String name) {
        DirectoryUser user = new DirectoryUser();
        user.id = id;
        user.name = name;
        return user;
    }

    private static Set<Guid> userIds(JSONArray participants) throws Exception {
        Set<Guid> ids = new HashSet<Guid>();
        for (int i = 0; i < participants.length(); i++) {
            ids.add(Guid.parse(participants.getJSONObject(i).getString("UserId")));
        }
        return ids;
    }

    @Test
    public void aTalkWithTwoColleaguesIsStartedFromATalkWithOne() throws Exception {
        TalkDetailActivity details = openDetails(TalkSession.BEA_TALK);
        GridView grid = (GridView) details.findViewById(R.id.participants);
        pickFrom(details, grid, 0, PickFriendsActivity.class, "users", user(TalkSession.CARL, "Carl Duarte"));

        JSONObject created = new JSONObject(session.waitForRequest("POST", "/talktime/Talks/Add", 1).body);
        assertEquals(1, created.getInt("Type"));
        Set<Guid> expected = new HashSet<Guid>();
        expected.add(TalkSession.ALEX);
        expected.add(TalkSession.BEA);
        expected.add(TalkSession.CARL);
        assertEquals(expected, userIds(created.getJSONArray("Participants")));
        final Guid newTalk = Guid.parse("5f0c2a7e-0005-4a10-8b20-00000000e003");
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkDB.getTalk(session.app, newTalk) != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        MessageListActivity talk = session.follow(details, MessageListActivity.class);
        assertEquals(newTalk, talk.getIntent().getSerializableExtra("talkId"));
        assertEquals(3, TalkParticipantDB.getTalkParticipants(session.app, newTalk).size());
    }

    @Test
    public void aGroupIsRenamedAndAColleagueAddedAndAnotherRemoved() throws Exception {
        final TalkDetailActivity details = openDetails(TalkSession.SITE_TALK);
        TalkSession.tap(details.findViewById(R.id.talk_group_name));
        UpdateNickNameActivity rename = session.follow(details, UpdateNickNameActivity.class);
        ((EditText) rename.findViewById(R.id.nickname)).setText("North site visit");
        TalkSession.tap(rename.findViewById(R.id.confirm));
        JSONObject renamed = new JSONObject(session.waitForRequest("POST", "/Talks/" + TalkSession.SITE_TALK + "/Update", 1).body);
        assertEquals("North site visit", renamed.getString("Name"));
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "North site visit".equals(TalkDB.getTalk(session.app, TalkSession.SITE_TALK).Name);
            }
        });
        details.refresh();
        assertTrue(TalkSession.texts(details.findViewById(R.id.talk_group_name)).contains("North site visit"));

        GridView grid = (GridView) details.findViewById(R.id.participants);
        pickFrom(details, grid, 0, PickFriendsActivity.class, "users", user(DANA, "Dana Ek"), user(TalkSession.BEA, "Bea Chen"));
        JSONArray added = new JSONArray(session.waitForRequest("POST", "/Talks/" + TalkSession.SITE_TALK + "/Participants/Add", 1).body);
        assertEquals(1, added.length());
        assertEquals(DANA, Guid.parse(added.getJSONObject(0).getString("UserId")));
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return participants().contains(DANA);
            }
        });

        grid = (GridView) details.findViewById(R.id.participants);
        pickFrom(details, grid, 1, AtPickUserActivity.class, "Users", user(TalkSession.CARL, "Carl Duarte"));
        JSONArray removed = new JSONArray(session.waitForRequest("POST", "/Talks/" + TalkSession.SITE_TALK + "/Participants/Remove", 1).body);
        assertEquals(TalkSession.CARL, Guid.parse(removed.getJSONObject(0).getString("UserId")));
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !participants().contains(TalkSession.CARL);
            }
        });
        assertEquals(3, participants().size());
        assertTrue(TalkSession.texts(details.findViewById(R.id.talk_all_member_prompt)).get(0).endsWith("(3)"));
    }

    @Test
    public void theParticipantsNamesShowInTheGroupsMessagesOnceSwitchedOn() throws Exception {
        MessageListActivity talk = session.openTalk(TalkSession.SITE_TALK);
        final ListView messages = talk.getListView().getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(messages).contains("Meet at gate 3");
            }
        });
        assertTrue(!TalkSession.texts(messages).contains("Carl Duarte"));

        TalkDetailActivity details = openDetails(TalkSession.SITE_TALK);
        TalkSession.tap(details.findViewById(R.id.showGroupMemberNickName));
        talk = session.openTalk(TalkSession.SITE_TALK);
        final ListView shown = talk.getListView().getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(shown).contains("Carl Duarte");
            }
        });
    }

    private Set<Guid> participants() {
        Set<Guid> ids = new HashSet<Guid>();
        for (TalkParticipantEntity participant : TalkParticipantDB.getTalkParticipants(session.app, TalkSession.SITE_TALK)) {
            ids.add(participant.UserId);
        }
        return ids;
    }
}
