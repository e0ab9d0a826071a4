package mimeno.app.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.concurrent.Callable;

import mimeno.app.AppSession;
import mimeno.app.LoginActivity;
import mimeno.app.MainActivity;
import mimeno.app.R;
import mimeno.app.action.MimeNoHeart;
import mimeno.app.talktime.TalkTimeApplication;
import mimeno.taskforce.ui.TaskLogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The hub's messages once signed in: the network coming back starts CoreService (through
 * ConnectionReceiver), whose socket hands each message through CoreReceiver to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HubMessageTest {

    private static final String CONTACTS = "/directory/Users/5f0c2a7e00014a108b2000000000a001/Users";

    private AppSession session;
    private MainActivity main;
    private ServiceController<CoreService> service;

    @Before
    public void setUp() {
        session = new AppSession();
        main = session.signIn();
        session.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppSession.idle();
        Intent started = shadowOf(session.app).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        session.server.clearRequests();
        service = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        // once connected, the hub's own "connected" message refreshes the page shown
        awaitRequest(CONTACTS);
        session.server.clearRequests();
    }

    @After
    public void tearDown() {
        service.destroy();
        session.close();
    }

    private void awaitRequest(final String path) {
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !session.requests("GET", path).isEmpty();
            }
        });
    }

    @Test
    public void aHubMessageRefreshesThePageShown() {
        session.server.broadcast("{\"msgId\":3007}");

        awaitRequest(CONTACTS);
        awaitRequest("/directory/Users/5f0c2a7e00014a108b2000000000a001/ExternalUsers");
    }

    @Test
    public void aNewChatMessageSyncsTheTalksCountsTheUnreadOnTheChatRowAndListsThemOpen() {
        final View talks = session.openModule(TalkTimeApplication.talkTimeAppId).getView();
        final String empty = main.getString(R.string.talk_list_empty);
        final TextView count = (TextView) AppSession.drawerRow(main,
                MimeNoHeart.getModuleApplication(TalkTimeApplication.talkTimeAppId)).findViewById(R.id.drawer_item_count);
        assertEquals(View.GONE, count.getVisibility());
        assertTrue(AppSession.texts(talks).contains(empty));

        session.server.broadcast("{\"msgId\":3004}");

        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.getVisibility() == View.VISIBLE && AppSession.texts(talks).contains("Site visit");
            }
        });
        assertEquals("6", count.getText().toString());
        assertFalse(AppSession.texts(talks).contains(empty));
    }

    @Test
    public void aTaskMessagePostsTheTasksNotificationOpeningItsLog() {
        String task = "5f0c2a7e-0010-4a10-8b20-000000000001";
        session.server.broadcast("{\"msgId\":3005,\"AppId\":\"29A6A8A4-3884-43F1-B855-106309000B43\",\"TaskId\":\""
                + task + "\",\"Text\":\"Bea commented on the site survey report\"}");

        final NotificationManager manager = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getAllNotifications().isEmpty();
            }
        });
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bea commented on the site survey report", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TaskLogActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Guid.parse(task), opens.getSerializableExtra("taskId"));
    }

    @Test
    public void aSignInElsewhereEndsThisOne() {
        session.server.broadcast("{\"msgId\":3000}");

        AppSession.waitForStarted(main, LoginActivity.class);
        assertEquals(LoginConfiguration.LoginStatus.LOGOUT, LoginConfiguration.getLoginStatus(session.app));
    }
}
