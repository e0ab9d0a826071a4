package mimeno.wishingwell.ui.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The module's own notifications: a log message's sending steps and a recreated wish. Observers
 * register per notification id and are told on the main thread, in the order they registered.
 */
public class WWNotificationCenter {

    public static final int messageThumbGenerated = 1;
    public static final int FileUploadProgressChanged = 2;
    public static final int FileDidUpload = 3;
    public static final int FileDidFailUpload = 4;
    public static final int messageReceivedByAck = 5;
    public static final int messageSendError = 6;
    public static final int recreateWish = 7;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    private static volatile WWNotificationCenter Instance = null;

    private final HashMap<Integer, ArrayList<Object>> observers = new HashMap<Integer, ArrayList<Object>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static WWNotificationCenter getInstance() {
        WWNotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (WWNotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new WWNotificationCenter();
                }
            }
        }
        return localInstance;
    }

    public void addObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<Object>();
                observers.put(id, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    /**
     * Tells every observer of the id, at once when called on the main thread, else through it.
     */
    public void postNotificationName(final int id, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(id, args);
                }
            });
        }
    }

    private void deliver(int id, Object... args) {
        ArrayList<Object> receivers;
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            receivers = new ArrayList<Object>(list);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof NotificationCenterDelegate) {
                ((NotificationCenterDelegate) receiver).didReceivedNotification(id, args);
            }
        }
    }
}
