package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.RecordedRequest;

/**
 * The rules the moments screens rest on: the feed's pages and its new messages count, and what
 * a comment may be.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentRulesTest {

    private static final String FEED = "/momentgarden/Users/" + MomentScreens.id(MomentScreens.ME) + "/FriendWithInSelfMoments";
    private final MomentScreens screens = new MomentScreens();

    @After
    public void tearDown() {
        screens.signOut();
    }

    @Test
    public void theFeedAsksForThePageAfterTheMomentsShownAndAPullDownStartsAgain() {
        screens.signIn(MomentScreens.ME);
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        MomentScreens.await(() -> screens.requests("GET", FEED).size() == 1);
        assertEquals("start=0&count=10&topN=11", screens.requests("GET", FEED).get(0).query);

        // a swipe up at the end of the list asks for the ten after the five shown, and adds them
        MomentScreens.scrollTo(list, list.getAdapter().getCount() - 1);
        MomentScreens.drag(MomentScreens.momentList(home), 600, 100);
        MomentScreens.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 10);
        List<RecordedRequest> pages = screens.requests("GET", FEED);
        assertEquals("start=5&count=10&topN=11", pages.get(pages.size() - 1).query);

        // pulling the top down loads the first page again in place of all shown
        MomentScreens.scrollTo(list, 0);
        MomentScreens.drag(MomentScreens.momentList(home), 100, 700);
        MomentScreens.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 5);
        pages = screens.requests("GET", FEED);
        assertEquals("start=0&count=10&topN=11", pages.get(pages.size() - 1).query);
    }

    @Test
    public void noNewMessagesShowsNoCount() {
        screens.signIn(MomentScreens.BEA);
        BaseActivity home = screens.openHome();
        screens.request("GET", "/momentgarden/Users/" + MomentScreens.id(MomentScreens.BEA) + "/NewUserCommentCount");
        MomentScreens.await(() -> screens.requests("POST", "/momentgarden/Users/" + MomentScreens.id(MomentScreens.BEA) + "/NotificationFlag/Clear").size() > 0);
        assertEquals(View.GONE, home.findViewById(R.id.newMessageFrame).getVisibility());
    }

    @Test
    public void aBlankCommentIsRefusedAndAnswerToAnotherIsAReplyToThem() {
        screens.signIn(MomentScreens.ME);
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        // Bea's own answer under her moment: tapping it answers her
        View row = MomentScreens.shownRow(list, list.getHeaderViewsCount());
        String answer = "Bea Chen replied to Alex Rivera : Thank you, Alex";
        MomentScreens.await(() -> MomentScreens.findText(row, answer) != null);
        MomentScreens.click(MomentScreens.findText(row, answer));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        NewMomentCommentActivity comment = MomentScreens.build(NewMomentCommentActivity.class, started.intent);
        EditText text = (EditText) comment.findViewById(R.id.moment_message);

        text.setText("   ");
        MomentScreens.click(comment.findViewById(R.id.send));
        assertEquals(comment.getString(R.string.input_text), ShadowToast.getTextOfLatestToast());
        assertTrue(screens.requests("POST", "/momentgarden/Comments/Create").isEmpty());

        text.setText("You're welcome");
        MomentScreens.click(comment.findViewById(R.id.send));
        String body = screens.request("POST", "/momentgarden/Comments/Create").body;
        assertTrue(body, body.contains("\"ReplyToUserId\":\"" + MomentScreens.BEA));
    }

    @Test
    public void aLikeOfOnesOwnIsTakenBackAndOthersAdded() {
        screens.signIn(MomentScreens.ME);
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        // Alex already likes Bea's moment: the like is taken back
        MomentScreens.click(MomentScreens.shownRow(list, list.getHeaderViewsCount()).findViewById(R.id.commentBtn));
        MomentScreens.click(shadowOf(screens.app).getLatestPopupWindow().getContentView().findViewById(R.id.add_like_button));
        screens.request("POST", "/momentgarden/Comments/5f0c2a7e00074a108b20000000007013/Delete");

        // Alex's lunch has no like yet: one is added
        MomentScreens.click(MomentScreens.shownRow(list, list.getHeaderViewsCount() + 1).findViewById(R.id.commentBtn));
        MomentScreens.click(shadowOf(screens.app).getLatestPopupWindow().getContentView().findViewById(R.id.add_like_button));
        String body = screens.request("POST", "/momentgarden/Comments/Create").body;
        assertTrue(body, body.contains("\"Type\":16"));
    }
}
