package mimeno.app.talktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A talk's message history, its pictures and files as a grid and as a list, and a search that
 * finds colleagues and the talks whose messages hold the words.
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
    public void theHistoryShowsTheTalksMessagesOldestFirstOnOnePage() throws Exception {
        Intent intent = new Intent(session.app, MessageHistoryListActivity.class).putExtra("talkId", TalkSession.BEA_TALK);
        final MessageHistoryListActivity history = Robolectric.buildActivity(MessageHistoryListActivity.class, intent).setup().get();
        final ListView messages = ((com.handmark.pulltorefresh.library.PullToRefreshListView) history.findViewById(R.id.listView)).getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TalkSession.texts(messages).contains("Great, bring the pump photos");
            }
        });
        List<String> shown = TalkSession.texts(messages);
        assertTrue(shown.toString(), shown.indexOf("Are you at the north site today?") < shown.indexOf("Great, bring the pump photos"));
        assertEquals("1/1", TalkSession.texts(history.findViewById(R.id.message_history_text)).get(0));
        // the page is asked as the count left it: from the newest, as of the service's time
        String query = session.waitForRequest("GET", "/Talks/" + TalkSession.BEA_TALK + "/Messages/History", 1).query;
        assertTrue(query, query.contains("start=0") && query.contains("count=20") && query.contains("timestamp=2030-05-12%2010%3A30%3A00.000"));
    }

    @Test
    public void theTalksPicturesAndFilesShowAsAGridAndAsAList() throws Exception {
        TalkDetailActivity details = Robolectric.buildActivity(TalkDetailActivity.class,
                new Intent().putExtra("talkId", TalkSession.BEA_TALK)).setup().get();
        TalkSession.tap(details.findViewById(R.id.talk_group_media));
        TalkMultimediaSuDokuActivity grid = session.follow(details, TalkMultimediaSuDokuActivity.class);
        final GridView cells = (GridView) grid.findViewById(R.id.gridview);
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cells.getAdapter().getCount() == 2;
            }
        });
        assertTrue(TalkSession.texts(cells).toString(), TalkSession.texts(cells).contains("pump-checklist.pdf"));

        Intent intent = new Intent(session.app, TalkMultimediaListActivity.class).putExtra("talkId", TalkSession.BEA_TALK);
        TalkMultimediaListActivity list = Robolectric.buildActivity(TalkMultimediaListActivity.class, intent).setup().get();
        final ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.talk_multimedia_list_view)).getRefreshableView();
        TalkSession.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = TalkSession.texts(rows);
                return texts.contains("pump-north.jpg") && texts.contains("pump-checklist.pdf");
            }
        });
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

        int talkRow = list.getCount() - 1;
        shadowOf(list).performItemClick(talkRow);
        MessageListActivity talk = session.follow(results, MessageListActivity.class);
        assertEquals(TalkSession.BEA_TALK, talk.getIntent().getSerializableExtra("talkId"));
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
