package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import mimeno.app.R;
import mimeno.app.search.talk.TalkSearchHistoryActivity;
import mimeno.app.search.talk.TalkSearchResultActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A search from the talk list that finds colleagues and the talks whose messages hold the words.
 * (A talk's history, pictures and files open only from the talk's own screen, which the licence
 * refuses; TalkListTest shows the refusal.)
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryMediaAndSearchTest {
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

    @Test
    public void aSearchFindsColleaguesAndTalks() throws Exception {
        TalkFragment fragment = session.openMainScreen();
        TalkSession.tap(fragment.getView().findViewById(R.id.ll_talk_search));
        TalkSearchHistoryActivity search = session.follow(fragment.getActivity(), TalkSearchHistoryActivity.class);
        ((SearchView) search.findViewById(R.id.search_history_search_view)).setQuery("pump", true);
        TalkSearchResultActivity results = session.follow(search, TalkSearchResultActivity.class);
        assertEquals("keyword=pump", session.waitForRequest("GET", "/talktime/Talks/Search", 1).query);
        final ListView list = (ListView) results.findViewById(R.id.search_result_list);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(list).contains("Great, bring the pump photos");
            }
        });
        List<String> texts = TalkSession.texts(list);
        assertTrue(texts.toString(), texts.contains(session.app.getString(R.string.talk_search_section_contacts)));
        assertTrue(texts.toString(), texts.contains(session.app.getString(R.string.talk_search_section_talks)));
        assertEquals(texts.toString(), 2, count(texts, "Bea Chen"));

        // the talk found is asked for; its screen, refused by the licence, is not used here
        int talkRow = list.getCount() - 1;
        shadowOf(list).performItemClick(talkRow);
        Intent talk = shadowOf(results).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(TalkSession.BEA_TALK, talk.getSerializableExtra("talkId"));
    }

    private static int count(List<String> texts, String text) {
        int count = 0;
        for (String shown : texts) {
            if (text.equals(shown)) {
                count++;
            }
        }
        return count;
    }
}
