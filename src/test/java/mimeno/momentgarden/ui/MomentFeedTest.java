package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentFeedTest {

    private final MomentScreens screens = new MomentScreens();

    @Before
    public void setUp() {
        screens.signIn(MomentScreens.ME);
    }

    @After
    public void tearDown() {
        screens.signOut();
    }

    @Test
    public void theFeedShowsTheMomentsAndTheNewMessagesCount() {
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        // the profile header and the pull-to-refresh header come first
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
        View first = MomentScreens.row(list, list.getHeaderViewsCount());
        assertNotNull(MomentScreens.findText(first, "Quarterly review slides are up, thanks everyone!"));

        View frame = home.findViewById(R.id.newMessageFrame);
        MomentScreens.await(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals("2 new messages", ((TextView) home.findViewById(R.id.momentCountText)).getText().toString());
    }

    @Test
    public void aMomentOpensWithItsTextAndComments() {
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        View first = MomentScreens.row(list, list.getHeaderViewsCount());
        MomentScreens.click(first.findViewById(R.id.moment_relayout_group));

        MomentDetailActivity detail = MomentScreens.startedActivity(home, MomentDetailActivity.class);
        ListView comments = ((com.handmark.pulltorefresh.library.PullToRefreshListView) detail.findViewById(R.id.coment_list)).getRefreshableView();
        MomentScreens.await(() -> comments.getAdapter().getCount() - comments.getHeaderViewsCount() == 2);
        assertNotNull(MomentScreens.findText(detail.getWindow().getDecorView(), "Quarterly review slides are up, thanks everyone!"));
        assertNotNull(MomentScreens.findText(MomentScreens.row(comments, comments.getHeaderViewsCount()), "Great work!"));
    }
}
