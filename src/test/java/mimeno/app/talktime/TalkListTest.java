package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import mimeno.app.R;

import com.garmedor.talktime.database.TalkDB;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The talk list, filled from the talks the service says hold new messages, and a talk opened from
 * it with its messages, oldest first.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkListTest {
    private TalkSession session;

    @Before
    public void signIn() {
        session = new TalkSession();
    }

    @After
    public void signOut() {
        session.close();
    }

    @Test
    public void talksAreListedAndATalkOpensWithItsMessages() throws Exception {
        session.syncTalks();
        TalkFragment fragment = session.openMainScreen();
        final ListView list = (ListView) fragment.getView().findViewById(R.id.talk_list);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = TalkSession.texts(list);
                return texts.contains("Site visit") && texts.contains("Bea Chen");
            }
        });
        List<String> texts = TalkSession.texts(list);
        // the newest activity on top: the group's 09:00 message before Bea's 08:10 meeting
        assertTrue(texts.toString(), texts.indexOf("Site visit") < texts.indexOf("Bea Chen"));
        assertTrue(texts.toString(), texts.contains("Meet at gate 3"));
        assertTrue(texts.toString(), texts.contains("2") && texts.contains("4"));

        int beaRow = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(beaRow), beaRow, beaRow);
        final MessageListActivity talk = session.follow(fragment.getActivity(), MessageListActivity.class);
        final ListView messages = talk.getListView().getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(messages).contains("Great, bring the pump photos");
            }
        });
        List<String> shown = TalkSession.texts(messages);
        assertTrue(shown.toString(), shown.indexOf("Are you at the north site today?") < shown.indexOf("Yes, until noon"));
        assertTrue(shown.toString(), shown.indexOf("Yes, until noon") < shown.indexOf("Great, bring the pump photos"));
        // opening the talk marks it read
        session.waitForRequest("POST", "/Talks/" + TalkSession.BEA_TALK + "/Messages/MarkRead", 2);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkDB.getTalk(session.app, TalkSession.BEA_TALK).unreadCount == 0;
            }
        });
        assertEquals(2, TalkDB.getAllUnreadMessageNumber(session.app));
    }
}
