package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import collaboration.infrastructure.ui.BaseActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private final MomentScreens screens = new MomentScreens();
    private BaseActivity home;
    private ListView list;

    @Before
    public void setUp() {
        screens.signIn(MomentScreens.ME);
        home = screens.openHome();
        list = MomentScreens.momentList(home).getRefreshableView();
    }

    @After
    public void tearDown() {
        screens.signOut();
    }

    /** The comment rows under the feed's moment at the index. */
    private ViewGroup commentsOf(int moment) {
        return (ViewGroup) MomentScreens.shownRow(list, list.getHeaderViewsCount() + moment).findViewById(R.id.comment_group);
    }

    @Test
    public void aCommentOnAMoment() {
        View row = MomentScreens.shownRow(list, list.getHeaderViewsCount());
        MomentScreens.click(row.findViewById(R.id.commentBtn));
        MomentScreens.click(shadowOf(screens.app).getLatestPopupWindow().getContentView().findViewById(R.id.create_comment));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        NewMomentCommentActivity comment = MomentScreens.build(NewMomentCommentActivity.class, started.intent);
        ((EditText) comment.findViewById(R.id.moment_message)).setText("See you there");
        MomentScreens.click(comment.findViewById(R.id.send));

        String body = screens.request("POST", "/momentgarden/Comments/Create").body;
        assertTrue(body, body.contains("\"Text\":\"See you there\""));
        MomentScreens.await(() -> comment.isFinishing());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
        ViewGroup comments = commentsOf(0);
        assertEquals(3, comments.getChildCount());
        MomentScreens.await(() -> MomentScreens.findText(commentsOf(0), "Alex Rivera : See you there") != null);
    }

    @Test
    public void deletingOnesOwnComment() {
        // Alex's own "Great work!" is the moment's first comment
        MomentScreens.await(() -> MomentScreens.findText(commentsOf(0), "Alex Rivera : Great work!") != null);
        MomentScreens.click(MomentScreens.findText(commentsOf(0), "Alex Rivera : Great work!"));
        MomentScreens.confirm();

        screens.request("POST", "/momentgarden/Comments/5f0c2a7e00074a108b20000000007011/Delete");
        MomentScreens.await(() -> commentsOf(0).getChildCount() == 1);
    }

    @Test
    public void myMomentsAndTheMessagesOnThem() {
        MomentScreens.click(home.findViewById(R.id.avatar));
        MomentsActivity mine = MomentScreens.startedActivity(home, MomentsActivity.class);
        ListView moments = ((PullToRefreshListView) mine.findViewById(R.id.moment_list)).getRefreshableView();
        // the new moment button, then Alex's two moments
        MomentScreens.await(() -> moments.getAdapter().getCount() - moments.getHeaderViewsCount() == 3);
        assertNotNull(MomentScreens.findText(MomentScreens.shownRow(moments, moments.getHeaderViewsCount() + 1), "Team lunch by the river"));

        MomentScreens.click(MomentScreens.findText(mine.getWindow().getDecorView(), mine.getString(R.string.message)));
        CommentsActivity messages = MomentScreens.startedActivity(mine, CommentsActivity.class);
        ListView comments = ((PullToRefreshListView) messages.findViewById(R.id.coment_list)).getRefreshableView();
        MomentScreens.await(() -> comments.getAdapter().getCount() - comments.getHeaderViewsCount() == 2);
        assertNotNull(MomentScreens.findText(MomentScreens.shownRow(comments, comments.getHeaderViewsCount()), "Looks delicious"));
    }

    @Test
    public void clearingTheMessages() {
        View newMessages = home.findViewById(R.id.newMessageFrame);
        MomentScreens.await(() -> newMessages.getVisibility() == View.VISIBLE);
        MomentScreens.click(newMessages);
        CommentsActivity messages = MomentScreens.startedActivity(home, CommentsActivity.class);
        ListView comments = ((PullToRefreshListView) messages.findViewById(R.id.coment_list)).getRefreshableView();
        MomentScreens.await(() -> comments.getAdapter().getCount() - comments.getHeaderViewsCount() == 2);

        MomentScreens.click(MomentScreens.findText(messages.getWindow().getDecorView(), messages.getString(R.string.clear_message)));
        MomentScreens.confirm();
        screens.request("POST", "/momentgarden/Users/" + MomentScreens.id(MomentScreens.ME) + "/UserComments/Clear");
        MomentScreens.await(() -> messages.getString(R.string.clear_comments_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
