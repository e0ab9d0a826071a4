package mimeno.app.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.common.Guid;
import android.common.log.Logger;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import mimeno.app.login.CoreClient;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import org.java_websocket.drafts.Draft_6455;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps the signed-in user's WebSocket (a CoreClient) to the corporation's notification hub and
 * hands every message it receives to CoreReceiver, which passes it on to MainActivity.
 * <p>
 * A hub message is a JSON object; each of its fields becomes an extra of the broadcast under the
 * same name: "msgId" as an int (one of CoreServiceInterface's MSG_ID_ values), other whole numbers
 * as longs, texts that are Guids as Guids, other texts as strings and true/false as booleans. The
 * message's whole text travels as "msg". When the socket opens the service itself reports
 * MSG_ID_WebsocketConnected the same way.
 * <p>
 * Started with startIntent() it connects (once the user is signed in), closeIntent() closes the
 * socket, pingIntent() (the wake-up alarm, through WakeupReceiver) pings it or connects again,
 * ACTION_RESET closes and connects again. A socket the hub closes is opened again after
 * RECONNECT_DELAY while the user stays signed in.
 */
public class CoreService extends Service {
    private static final String TAG = "CoreService";

    public static final String ACTION_OPEN_WISH_LOG = "mimeno.app.coreservice.ACTION_OPEN_WISH_LOG";
    public static final String ACTION_CLOSE_WISH_LOG = "mimeno.app.coreservice.ACTION_CLOSE_WISH_LOG";

    private static final long RECONNECT_DELAY = 5000L;
    private static final long PING_INTERVAL = 5 * 60 * 1000L;
    private static final int NETWORK_JOB_ID = 3100;
    private static final Pattern GUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private CoreClient client;
    private boolean connected;
    private boolean closing;
    private Handler handler;
    private String openWishId;
    private int generation;

    public static Intent startIntent() {
        return serviceIntent(CoreServiceInterface.ACTION_CONNECT);
    }

    public static Intent closeIntent() {
        return serviceIntent(CoreServiceInterface.ACTION_CLOSE);
    }

    public static Intent pingIntent() {
        return serviceIntent(CoreServiceInterface.ACTION_PING);
    }

    public static Intent resetIntent() {
        return serviceIntent(CoreServiceInterface.ACTION_RESET);
    }

    private static Intent serviceIntent(String action) {
        Intent intent = new Intent(CollaborationHeart.getAppContext(), CoreService.class);
        intent.setAction(action);
        intent.addCategory(CoreServiceInterface.CATEGORY_CORESERVICE_NAME);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        schedulePing();
        scheduleNetworkJob();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (CoreServiceInterface.ACTION_CLOSE.equals(action)) {
            close();
        } else if (CoreServiceInterface.ACTION_RESET.equals(action)) {
            close();
            connect();
        } else if (CoreServiceInterface.ACTION_PING.equals(action)) {
            ping();
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else if (ACTION_OPEN_WISH_LOG.equals(action)) {
            openWishId = intent.getStringExtra("WishId");
            sendToHub("OpenWishLog", openWishId);
        } else if (ACTION_CLOSE_WISH_LOG.equals(action)) {
            sendToHub("CloseWishLog", openWishId);
            openWishId = null;
        } else {
            // ACTION_CONNECT, ACTION_AUTO_SIGNIN, or a restart by the system with no intent.
            connect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private synchronized void connect() {
        if (client != null) {
            return;
        }
        Context context = getApplicationContext();
        if (LoginConfiguration.getLoginStatus(context) != LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
            Logger.info(TAG, "not signed in, no hub connection");
            return;
        }
        String hub = DirectoryConfiguration.getDefaultNotificationHubService(context);
        if (TextUtils.isEmpty(hub)) {
            Logger.warning(TAG, "no notification hub service");
            return;
        }
        if (hub.startsWith("http")) {
            hub = "ws" + hub.substring(4);
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("AccessToken", DirectoryConfiguration.getAccessToken(context));
        headers.put("UserId", DirectoryConfiguration.getUserId(context).toString());
        closing = false;
        try {
            client = new CoreClient(new URI(hub), new Draft_6455(), headers, 10000, listenerFor(++generation));
            client.connect();
        } catch (Exception e) {
            Logger.error(TAG, "cannot connect to " + hub, e);
            client = null;
        }
    }

    private synchronized void close() {
        closing = true;
        connected = false;
        if (client != null) {
            client.close();
            client = null;
        }
    }

    private synchronized void ping() {
        if (client != null && connected) {
            try {
                client.sendPing();
                return;
            } catch (Exception e) {
                Logger.warning(TAG, "ping failed, connecting again");
            }
        }
        close();
        connect();
    }

    private synchronized void sendToHub(String action, String wishId) {
        if (client == null || !connected || TextUtils.isEmpty(wishId)) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("Action", action);
            message.put("WishId", wishId);
            client.send(message.toString());
        } catch (Exception e) {
            Logger.warning(TAG, "cannot send " + action);
        }
    }

    /**
     * Passes on the callbacks of one socket only while it is the service's current one.
     */
    private CoreClient.CoreClientListener listenerFor(final int gen) {
        return new CoreClient.CoreClientListener() {
            @Override
            public void onConnect() {
                if (current()) {
                    listener.onConnect();
                }
            }

            @Override
            public void onMessage(String msg) {
                if (current()) {
                    listener.onMessage(msg);
                }
            }

            @Override
            public void onDisconnect(int code, String reason, boolean remote) {
                synchronized (CoreService.this) {
                    if (gen == generation) {
                        listener.onDisconnect(code, reason, remote);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }

            private boolean current() {
                synchronized (CoreService.this) {
                    return gen == generation;
                }
            }
        };
    }

    private final CoreClient.CoreClientListener listener = new CoreClient.CoreClientListener() {
        @Override
        public void onConnect() {
            connected = true;
            Bundle extras = new Bundle();
            extras.putInt("msgId", CoreServiceInterface.MSG_ID_WebsocketConnected);
            deliver(extras);
        }

        @Override
        public void onMessage(String msg) {
            Bundle extras = toExtras(msg);
            if (extras != null) {
                deliver(extras);
            }
        }

        @Override
        public void onDisconnect(int code, String reason, boolean remote) {
            Logger.info(TAG, "hub closed: " + code + " " + reason);
            synchronized (CoreService.this) {
                connected = false;
                client = null;
            }
            if (!closing) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, RECONNECT_DELAY);
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.error(TAG, "hub error", e);
        }
    };

    /**
     * The broadcast extras of one hub message, or null for a text that is no JSON object.
     */
    static Bundle toExtras(String msg) {
        JSONObject json;
        try {
            json = new JSONObject(msg);
        } catch (Exception e) {
            Logger.warning(TAG, "not a hub message: " + msg);
            return null;
        }
        Bundle extras = new Bundle();
        extras.putString("msg", msg);
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = json.opt(name);
            if ("msgId".equals(name)) {
                extras.putInt(name, json.optInt(name));
            } else if (value instanceof Boolean) {
                extras.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                extras.putLong(name, ((Number) value).longValue());
            } else if (value instanceof Number) {
                extras.putDouble(name, ((Number) value).doubleValue());
            } else if (value instanceof String && GUID_PATTERN.matcher((String) value).matches()) {
                extras.putSerializable(name, Guid.parse((String) value));
            } else if (value != null && value != JSONObject.NULL) {
                extras.putString(name, value.toString());
            }
        }
        return extras;
    }

    private void deliver(Bundle extras) {
        Intent intent = new Intent(CoreServiceInterface.ACTION_RECVMSG);
        intent.addCategory(CoreServiceInterface.CATEGORY_WEBSOCKETRECEIVER_NAME);
        intent.setPackage(getPackageName());
        intent.putExtras(extras);
        sendBroadcast(intent);
    }

    /**
     * The wake-up alarm that pings the socket, through WakeupReceiver, while the device sleeps.
     */
    private void schedulePing() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent wakeup = new Intent(this, WakeupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, wakeup,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PING_INTERVAL, PING_INTERVAL, pendingIntent);
    }

    /**
     * The job that looks at the network again (JobSchedulerService) whenever one is there.
     */
    private void scheduleNetworkJob() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        JobInfo job = new JobInfo.Builder(NETWORK_JOB_ID, new ComponentName(this, "mimeno.app.Service.JobSchedulerService"))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build();
        scheduler.schedule(job);
    }
}
