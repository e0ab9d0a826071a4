package mimeno.newsboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.newsboard.ui.adapter.NewsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NewsDetailTest {

    private NewsBoardSession session;
    private NewsBoardFragment page;
    private NewsListView list;
    private NewsAdapter news;

    @Before
    public void setUp() throws Exception {
        session = new NewsBoardSession();
        page = session.openMainScreen();
        list = (NewsListView) page.getView().findViewById(R.id.news_list_view);
        news = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        session.waitUntil(() -> news.getCount() == 3);
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aCategoryShownIsMarkedReadAndANewsItemOpenedIsRefusedAsExpired() throws Exception {
        final TextView company = (TextView) ((LinearLayout) page.getView().findViewById(R.id.news_category_tabs)).getChildAt(0);
        session.waitForRequest("POST", "/Users/5f0c2a7e00014a108b2000000000a001/Categories/5f0c2a7e00084a108b2000000000f001/MarkRead", 1);
        session.waitUntil(() -> company.getCompoundDrawables()[2] == null);

        // a tap on the first news item opens its detail, which the licence refuses
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        NewsDetailActivity detail = session.follow(page.getActivity(), NewsDetailActivity.class);
        AppSession.refusedAsExpired(detail);
        assertTrue(session.requests("POST", "/Comments/Create").isEmpty());
    }

    @Test
    public void aSharePointNewsItemOpenedIsRefusedAsExpired() throws Exception {
        // the SharePoint tab lists its news
        ((LinearLayout) page.getView().findViewById(R.id.news_category_tabs)).getChildAt(2).performClick();
        session.waitUntil(() -> news.getCount() == 2);
        assertEquals("Canteen menu for March", news.getItem(0).title);
        assertEquals("/sharepoint/news/items", session.requests("GET", "/items").get(0).path);

        // a tap on its first item opens the SharePoint detail, which the licence refuses
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        SharePointNewsDetailActivity detail = session.follow(page.getActivity(), SharePointNewsDetailActivity.class);
        AppSession.refusedAsExpired(detail);
    }
}
