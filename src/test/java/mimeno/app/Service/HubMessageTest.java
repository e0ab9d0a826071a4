package mimeno.app.Service;

import static mimeno.common.SignedInStandIn.await;
import static org.junit.Assert.assertEquals;

import android.common.Guid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import mimeno.common.SignedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HubMessageTest {

    private SignedInStandIn standIn;
    private ServiceController<CoreService> service;
    private final List<Bundle> received = new CopyOnWriteArrayList<Bundle>();

    /** Where MainActivity listens for what CoreReceiver passes on. */
    private final BroadcastReceiver mainScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getExtras());
        }
    };

    @Before
    public void setUp() {
        standIn = new SignedInStandIn();
        LoginConfiguration.setAccountType(standIn.app, 1);
        DirectoryConfiguration.setDefaultNotificationHubService(standIn.app, standIn.server.hubRoot());
        IntentFilter filter = new IntentFilter(CoreServiceInterface.ACTION_MAINACTIVITY_RECVMSG);
        filter.addCategory(CoreServiceInterface.CATEGORY_MAINACTIVITY_MESSAGERECEIVER_NAME);
        standIn.app.registerReceiver(mainScreen, filter);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        standIn.app.unregisterReceiver(mainScreen);
        standIn.stop();
    }

    private Bundle awaitMessage(final int msgId) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(msgId) != null;
            }
        });
        return find(msgId);
    }

    private Bundle find(int msgId) {
        for (Bundle extras : received) {
            if (extras.getInt("msgId", -1) == msgId) {
                return extras;
            }
        }
        return null;
    }

    @Test
    public void aHubMessageReachesTheMainScreenThroughCoreReceiver() {
        service = Robolectric.buildService(CoreService.class, CoreService.startIntent()).create().startCommand(0, 1);
        awaitMessage(CoreServiceInterface.MSG_ID_WebsocketConnected);

        standIn.server.broadcast("{\"msgId\":3013,\"breezeId\":\"5f0c2a7e-0005-4a10-8b20-00000000e001\",\"breezeType\":1}");

        Bundle extras = awaitMessage(CoreServiceInterface.MSG_ID_RefreshBreezeDetail);
        assertEquals(Guid.parse("5f0c2a7e00054a108b2000000000e001"), extras.getSerializable("breezeId"));
        assertEquals(1L, extras.getLong("breezeType"));
    }
}
