package mimeno.conchshell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.MainActivity;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.PickFriendsActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Writing a notice: for the colleagues picked it is sent and shown first in the list; without
 * recipients or without a title the screen refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateNotificationActivityTest extends ConchShellScreens {

    private String createPath() {
        return "/conchshell/Corporations/" + n(CORPORATION) + "/Breezes/Create";
    }

    private static DirectoryUser colleague(Guid id) {
        DirectoryUser user = new DirectoryUser();
        user.id = id;
        return user;
    }

    private static void send(CreateNotificationActivity screen) {
        screen.getTitleBar().getRightLayout().getChildAt(0).performClick();
    }

    @Test
    public void aNoticeGoesToThePickedColleagues() throws Exception {
        final MainActivity main = openModule();
        final ListView notices = ((PullToRefreshListView) main.findViewById(R.id.notification_list)).getRefreshableView();
        waitUntil(() -> dataCount(notices) > 0);

        laterTap();
        main.getTitleBar().getRightLayout().getChildAt(0).performClick();
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        CreateNotificationActivity screen = Robolectric.buildActivity(CreateNotificationActivity.class, write)
                .setup().get();

        screen.findViewById(R.id.add_people_rl).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PickFriendsActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        picked.add(colleague(BEA));
        picked.add(colleague(CARL));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("users", picked));
        assertEquals(context.getString(R.string.send_to_people_num, 2),
                ((TextView) screen.findViewById(R.id.people_num)).getText().toString());

        ((EditText) screen.findViewById(R.id.input_title)).setText("Office closed Monday");
        ((EditText) screen.findViewById(R.id.input_content)).setText("For the public holiday.");
        send(screen);
        waitUntil(() -> screen.isFinishing());

        JSONObject body = new JSONObject(request("POST", createPath()).body);
        assertEquals("Office closed Monday", body.getString("Title"));
        assertEquals(32, body.getInt("Type"));
        Set<Guid> recipients = new HashSet<Guid>();
        JSONArray userBreezes = body.getJSONArray("UserBreezes");
        for (int i = 0; i < userBreezes.length(); i++) {
            recipients.add(Guid.parse(userBreezes.getJSONObject(i).getString("UserId")));
        }
        assertEquals(3, recipients.size());
        assertTrue(recipients.contains(BEA) && recipients.contains(CARL) && recipients.contains(ME));

        // back on the main screen the new notice comes first
        shadowOf(main).receiveResult(write, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("New notice", ((TextView) row(notices, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aNoticeWithoutRecipientsOrTitleIsRefused() throws Exception {
        CreateNotificationActivity screen = Robolectric.buildActivity(CreateNotificationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_title)).setText("Office closed Monday");
        send(screen);
        assertEquals(context.getString(R.string.please_choose_send_to_people), ShadowToast.getTextOfLatestToast());

        ArrayList<DirectoryUser> picked = new ArrayList<DirectoryUser>();
        picked.add(colleague(BEA));
        screen.findViewById(R.id.add_people).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("users", picked));
        ((EditText) screen.findViewById(R.id.input_title)).setText("");
        send(screen);
        assertEquals(context.getString(R.string.please_input_title), ShadowToast.getTextOfLatestToast());

        assertNull(request("POST", createPath()));
        assertTrue(!screen.isFinishing());
    }
}
