package mimeno.newsboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import mimeno.newsboard.models.Comment;
import mimeno.newsboard.ui.adapter.CommentsDetailAdapter;
import mimeno.newsboard.ui.adapter.NewsAdapter;
import mimeno.newsboard.ui.adapter.NewsCommentsAdapter;
import mimeno.newsboard.ui.widget.KeyboardHandledLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NewsCommentsTest {

    private static final String PARKING_QUESTION = "5f0c2a7e000a4a108b20000000001001";

    private NewsBoardSession session;
    private NewsCommentsActivity comments;
    private ListView commentList;
    private NewsCommentsAdapter commentAdapter;

    /** From the main page to the first news item's comments, through its detail's comment count. */
    @Before
    public void setUp() throws Exception {
        session = new NewsBoardSession();
        NewsBoardFragment page = session.openMainScreen();
        NewsListView list = (NewsListView) page.getView().findViewById(R.id.news_list_view);
        NewsAdapter news = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        session.waitUntil(() -> news.getCount() == 3);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        NewsDetailActivity detail = session.follow(page.getActivity(), NewsDetailActivity.class);
        detail.getTitleBar().getRightLayout().getChildAt(0).performClick();
        comments = session.follow(detail, NewsCommentsActivity.class);
        commentList = ((PullToRefreshListView) comments.findViewById(R.id.news_comments_list_view)).getRefreshableView();
        commentAdapter = (NewsCommentsAdapter) ((HeaderViewListAdapter) commentList.getAdapter()).getWrappedAdapter();
        session.waitUntil(() -> commentAdapter.getCount() == 3);
    }

    @After
    public void tearDown() {
        session.close();
    }

    private void longPress(int index) {
        commentList.getOnItemLongClickListener().onItemLongClick(commentList, null, index + commentList.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void commentsAreListedAddedAndOnlyOnesOwnDeleted() throws Exception {
        assertEquals("Is there parking at the new office?", ((Comment) commentAdapter.getItem(0)).getReplyToComment().getText());

        KeyboardHandledLayout keyboard = (KeyboardHandledLayout) comments.findViewById(R.id.news_keyboard_container);
        keyboard.getInputView().setText("See you there");
        keyboard.findViewById(R.id.send_btn).performClick();
        session.waitUntil(() -> commentAdapter.getCount() == 4);
        assertEquals("See you there", ((Comment) commentAdapter.getItem(0)).getText());
        String body = session.requests("POST", "/newsboard/Comments/Create").get(0).body;
        assertTrue(body, body.contains("\"NewsId\":\"5f0c2a7e00094a108b2000000000d001\"") && body.contains("\"Text\":\"See you there\""));

        // Bea's question cannot be deleted by Alex: the screen says so and asks nothing of the service
        longPress(3);
        assertEquals("You can delete only your own comments", ShadowToast.getTextOfLatestToast());
        assertTrue(session.requests("POST", "/Delete").isEmpty());

        longPress(2);
        assertEquals("Looking forward to the move", ((Comment) commentAdapter.getItem(2)).getText());
        confirm();
        session.waitForRequest("POST", "/newsboard/Comments/5f0c2a7e000a4a108b20000000001002/Delete", 1);
        session.waitUntil(() -> "Comment deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCommentsRepliesAreListedAnsweredAndOnesOwnDeleted() throws Exception {
        commentAdapter.getView(2, null, commentList).performClick();
        NewsCommentDetailActivity replies = session.follow(comments, NewsCommentDetailActivity.class);
        ListView replyList = ((PullToRefreshListView) replies.findViewById(R.id.news_comments_detail_list_view)).getRefreshableView();
        CommentsDetailAdapter replyAdapter = (CommentsDetailAdapter) ((HeaderViewListAdapter) replyList.getAdapter()).getWrappedAdapter();
        session.waitUntil(() -> replyAdapter.getCount() == 2);
        assertEquals("/newsboard/Comments/" + PARKING_QUESTION + "/Children", session.requests("GET", "/Children").get(0).path);

        // a tap on Bea's reply starts an answer to her
        final KeyboardHandledLayout keyboard = (KeyboardHandledLayout) replies.findViewById(R.id.news_keyboard_container);
        replyList.performItemClick(null, 1 + replyList.getHeaderViewsCount(), 0);
        session.waitUntil(() -> keyboard.getInputView().getText().toString().equals("Reply to Bea Chen: "));
        keyboard.getInputView().append("the east gate");
        keyboard.findViewById(R.id.send_btn).performClick();
        session.waitUntil(() -> replyAdapter.getCount() == 3);
        RecordedRequest answer = session.requests("POST", "/newsboard/Comments/Create").get(0);
        assertTrue(answer.body, answer.body.contains("\"ReplyToCommentId\":\"" + PARKING_QUESTION + "\"")
                && answer.body.contains("\"Depth\":1") && answer.body.contains("\"Text\":\"Reply to Bea Chen: the east gate\""));

        // a tap on Alex's own reply offers to delete it
        assertEquals("Yes, forty spaces", ((Comment) replyAdapter.getItem(1)).getText());
        replyList.performItemClick(null, 1 + replyList.getHeaderViewsCount(), 0);
        confirm();
        session.waitForRequest("POST", "/newsboard/Comments/5f0c2a7e000a4a108b20000000001101/Delete", 1);
    }
}
