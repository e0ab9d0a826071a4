package mimeno.newsboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.common.exception.NotSupportedException;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import mimeno.newsboard.models.News;
import mimeno.newsboard.ui.adapter.NewsAdapter;

import com.handmark.pulltorefresh.library.AbListViewFooter;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NewsBoardFragmentTest {

    private static final String COMPANY_NEWS = "Categories/5f0c2a7e00084a108b2000000000f001/NewsList";

    private NewsBoardSession session;
    private NewsListView list;
    private NewsAdapter news;

    @Before
    public void setUp() {
        session = new NewsBoardSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private NewsBoardFragment open() throws Exception {
        NewsBoardFragment page = session.openMainScreen();
        list = (NewsListView) page.getView().findViewById(R.id.news_list_view);
        news = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        session.waitUntil(() -> news.getCount() == 3);
        return page;
    }

    @Test
    public void newsOfACategoryUnderItsBannerWithMoreOnScrollAndRefresh() throws Exception {
        NewsBoardFragment page = open();
        LinearLayout tabs = (LinearLayout) page.getView().findViewById(R.id.news_category_tabs);
        assertEquals(Arrays.asList("Company", "Industry", "Intranet"), NewsBoardSession.texts(tabs));
        assertEquals("New harbor office opens in March", news.getItem(0).title);
        final ViewPager banner = (ViewPager) list.findViewById(R.id.banner_news_view);
        session.waitUntil(() -> banner.getAdapter().getCount() == 3);
        assertEquals(1, session.requests("GET", COMPANY_NEWS).stream()
                .filter(request -> request.query.equals("start=0&count=5&isBanner=true&newsType=1")).count());

        // a swipe up at the end of the list asks for the page after the three news shown
        NewsBoardSession.drag(list, 600, 200);
        session.waitUntil(() -> news.getCount() == 6);
        List<RecordedRequest> pages = session.requests("GET", COMPANY_NEWS);
        assertEquals("start=3&count=20&isBanner=false&newsType=1", pages.get(pages.size() - 1).query);

        // pulling the top down loads the first page again in place of all shown
        NewsBoardSession.drag(list, 100, 600);
        session.waitUntil(() -> session.requests("GET", COMPANY_NEWS).size() == 5 && news.getCount() == 3);

        tabs.getChildAt(1).performClick();
        session.waitUntil(() -> news.getCount() == 1);
        assertEquals("Port traffic up for the third month", news.getItem(0).title);
    }

    @Test
    public void aPageIsAskedAfterTheNewsShownAndItsCachedCopyIsReplacedNotAdded() throws Exception {
        open();
        NewsBoardSession.drag(list, 600, 200);
        session.waitUntil(() -> news.getCount() == 6);
        News firstOfSecondPage = news.getItem(3);
        NewsBoardSession.drag(list, 100, 600);
        session.waitUntil(() -> session.requests("GET", COMPANY_NEWS).size() == 5 && news.getCount() == 3);

        // the second page is cached now: shown from the cache, then swapped for the network's copy
        NewsBoardSession.drag(list, 600, 200);
        session.waitUntil(() -> session.requests("GET", COMPANY_NEWS).size() == 6
                && list.getFooterView().getState() != AbListViewFooter.STATE_LOADING);
        assertEquals("start=3&count=20&isBanner=false&newsType=1", session.requests("GET", COMPANY_NEWS).get(5).query);
        assertEquals(6, news.getCount());
        assertNotSame(firstOfSecondPage, news.getItem(3));

        assertEquals(LoadType.LOAD_MORE, LoadType.valueOf(LoadType.toInt(LoadType.LOAD_MORE)));
        assertEquals(LoadType.FIRST_LOAD, LoadType.valueOf(0));
        try {
            LoadType.valueOf(2);
            fail();
        } catch (NotSupportedException expected) {
        }
    }
}
