package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.MainActivity;
import mimeno.conchshell.entity.BreezeType;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.RecordedRequest;

/**
 * The module's main screen: the notices and prompts lists, deleting one prompt and clearing them
 * all.
 */
@RunWith(RobolectricTestRunner.class)
public class ConchShellHomeFragmentTest extends ConchShellScreens {

    private static ListView list(MainActivity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private String userBreezes() {
        return "/conchshell/Users/" + n(ME) + "/Breezes";
    }

    @Test
    public void noticesAndPromptsAreListed() throws Exception {
        final MainActivity screen = openModule();
        final ListView notices = list(screen, R.id.notification_list);
        waitUntil(() -> dataCount(notices) > 0);

        assertEquals("Fire drill on Friday", title(row(notices, 0)));
        assertEquals(View.VISIBLE, row(notices, 0).findViewById(R.id.unread).getVisibility());
        assertEquals(View.GONE, row(notices, 1).findViewById(R.id.unread).getVisibility());
        RecordedRequest noticesRequest = request("GET", userBreezes());
        assertEquals("breezeType=" + BreezeType.User + "&start=0&count=25", noticesRequest.query);

        server.clearRequests();
        final ListView prompts = openPrompts(screen);
        waitUntil(() -> dataCount(prompts) > 0);

        assertEquals("breezeType=" + BreezeType.MimeNo + "&start=0&count=25", request("GET", userBreezes()).query);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clearRl).getVisibility());
    }

    @Test
    public void aSwipedPromptIsDeleted() throws Exception {
        final MainActivity screen = openModule();
        final ListView prompts = openPrompts(screen);
        waitUntil(() -> dataCount(prompts) == 4);
        assertEquals("Welcome to Notices", title(row(prompts, 2)));

        row(prompts, 2).findViewById(R.id.delete).performClick();

        waitUntil(() -> dataCount(prompts) == 3);
        assertNotNull(request("POST", userBreezes() + "/" + n(WELCOME) + "/Delete"));
        for (int i = 0; i < 3; i++) {
            assertTrue(!"Welcome to Notices".equals(title(row(prompts, i))));
        }
    }

    @Test
    public void clearingAllEmptiesThePrompts() throws Exception {
        final MainActivity screen = openModule();
        final ListView prompts = openPrompts(screen);
        waitUntil(() -> dataCount(prompts) > 0);

        screen.findViewById(R.id.clearBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> dataCount(prompts) == 0);
        RecordedRequest clear = request("POST", userBreezes() + "/DeleteAll");
        assertEquals("breezeType=" + BreezeType.MimeNo, clear.query);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_no_content).getVisibility());
    }
}
