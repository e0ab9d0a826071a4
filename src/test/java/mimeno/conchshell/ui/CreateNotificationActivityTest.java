package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Writing a notice: the module's main screen opens the writing screen, which the licence refuses
 * (the app profile lets the module create nothing); its notice closes it and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateNotificationActivityTest extends ConchShellScreens {

    private String createPath() {
        return "/conchshell/Corporations/" + n(CORPORATION) + "/Breezes/Create";
    }

    @Test
    public void writingANoticeIsRefusedAsExpired() throws Exception {
        final MainActivity main = openModule();
        final ListView notices = ((PullToRefreshListView) main.findViewById(R.id.notification_list)).getRefreshableView();
        waitUntil(() -> dataCount(notices) > 0);

        // the title bar's add button opens the writing screen
        laterTap();
        main.getTitleBar().getRightLayout().getChildAt(0).performClick();
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CreateNotificationActivity.class.getName(), write.getComponent().getClassName());
        CreateNotificationActivity screen = Robolectric.buildActivity(CreateNotificationActivity.class, write)
                .setup().get();

        AppSession.refusedAsExpired(screen);
        assertNull(request("POST", createPath()));
    }
}
