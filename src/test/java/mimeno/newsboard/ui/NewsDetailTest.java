package mimeno.newsboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.newsboard.ui.adapter.NewsAdapter;

import java.util.List;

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
    public void aCategoryShownIsMarkedReadAndANewsItemOpensWithItsTextAndCountsAsSeen() throws Exception {
        final TextView company = (TextView) ((LinearLayout) page.getView().findViewById(R.id.news_category_tabs)).getChildAt(0);
        session.waitForRequest("POST", "/Users/5f0c2a7e00014a108b2000000000a001/Categories/5f0c2a7e00084a108b2000000000f001/MarkRead", 1);
        session.waitUntil(() -> company.getCompoundDrawables()[2] == null);

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        NewsDetailActivity detail = session.follow(page.getActivity(), NewsDetailActivity.class);
        final TextView title = (TextView) detail.findViewById(R.id.news_item_title);
        session.waitUntil(() -> "New harbor office opens in March".equals(title.getText().toString()));
        assertEquals("The new office at 12 Harbor Road opens on March 16. Engineering moves in first; the other teams follow in April.",
                ((TextView) detail.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.images_container).getVisibility());
        assertEquals("3 comments", NewsBoardSession.texts(detail.getTitleBar().getRightLayout()).get(0));

        // the list the news was opened from counts the view
        session.waitUntil(() -> news.getItem(0).pageViews == 42);
    }

    @Test
    public void aSharePointNewsItemShowsItsTextAndPictureParts() throws Exception {
        ((LinearLayout) page.getView().findViewById(R.id.news_category_tabs)).getChildAt(2).performClick();
        session.waitUntil(() -> news.getCount() == 2);
        assertEquals("Canteen menu for March", news.getItem(0).title);
        assertEquals("/sharepoint/news/items", session.requests("GET", "/items").get(0).path);

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        SharePointNewsDetailActivity detail = session.follow(page.getActivity(), SharePointNewsDetailActivity.class);
        LinearLayout content = (LinearLayout) detail.findViewById(R.id.content);
        List<String> texts = NewsBoardSession.texts(content);
        assertEquals(2, texts.size());
        assertEquals("The canteen serves soup of the day again from Monday.", texts.get(0));
        assertEquals("Opening hours stay 11:30 to 14:00.", texts.get(1));
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertFalse(texts.contains("null"));
        assertEquals("Canteen menu for March", detail.getTitleBar().getTitleTextButton().getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.no_content).getVisibility());
    }
}
