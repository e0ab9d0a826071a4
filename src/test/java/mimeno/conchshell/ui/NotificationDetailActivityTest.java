package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A notice's detail: opened from the notices list, it asks the server for the notice, and the
 * licence refuses it (the app profile lets the module create nothing); its notice closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailActivityTest extends ConchShellScreens {

    @Test
    public void openingANoticeIsRefusedAsExpired() throws Exception {
        final MainActivity main = openModule();
        final ListView notices = ((PullToRefreshListView) main.findViewById(R.id.notification_list)).getRefreshableView();
        waitUntil(() -> dataCount(notices) > 0);
        assertEquals("Fire drill on Friday", ((TextView) row(notices, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row(notices, 0).findViewById(R.id.unread).getVisibility());

        // the person taps Bea's notice
        notices.performItemClick(row(notices, 0), notices.getHeaderViewsCount(), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(FIRE_DRILL, open.getSerializableExtra("BreezeId"));
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, open)
                .setup().get();
        waitUntil(() -> request("GET", "/conchshell/Breezes/" + n(FIRE_DRILL)) != null);
        assertEquals("includeUserBreezes=false", request("GET", "/conchshell/Breezes/" + n(FIRE_DRILL)).query);

        AppSession.refusedAsExpired(detail);
    }
}
