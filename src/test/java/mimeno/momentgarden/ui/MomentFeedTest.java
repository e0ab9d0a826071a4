package mimeno.momentgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.MainActivity;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.PlayRecordView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    @Test
    public void aVoiceMomentPlaysItsRecording() {
        // the host's player knows no recording: it is told this one's length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        BaseActivity home = screens.openHome();
        ListView list = MomentScreens.momentList(home).getRefreshableView();
        // the third moment is a voice one, its recording fetched as it shows
        PlayRecordView voice = (PlayRecordView) MomentScreens.shownRow(list, list.getHeaderViewsCount() + 2).findViewById(R.id.audio);
        Guid recording = Guid.parse("5f0c2a7e-0007-4a10-8b20-000000007301");
        MomentScreens.await(() -> new File(AttachmentDirectory.getFilePath(recording, "audio/collaboration.amr")).exists());
        screens.request("GET", "/audio/" + MomentScreens.id(MomentApplication.momentAppId) + "/" + MomentScreens.id(recording));

        MomentScreens.click(voice);
        assertEquals(R.drawable.ic_moment_record_animation, shadowOf(voice.imageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGuideStillWaitingForANewMomentLetsGoWhenTheFeedCloses() {
        BaseActivity home = screens.openHome();
        // the space guide closed: its next page is shown, the feed waits for a moment from there
        NotificationCenter.getInstance().postNotification(8305, null);
        shadowOf(Looper.getMainLooper()).idle();
        // signing out drops the feed while the main screen stays
        ((MainActivity) home).signOut();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper registered : shadowOf(screens.app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof MomentFragment.GuidNewMomentBroadcoast);
        }
    }
}
