/*
 * Delivers integer-named notifications to java.util.Observer instances through a single Android
 * Handler. addObserver records each name and observer pair, wrapped in its own Observable.
 * postNotification queues a Message, and handleMessage later runs on the handler's looper thread,
 * notifying every item whose name matches. The registration list is also the lock for every
 * operation. clearObservers empties the list and drops the singleton, so the next getInstance
 * builds a fresh instance.
 */
package android.common.Utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class NotificationCenter implements Handler.Callback {

    private static NotificationCenter instance;

    public interface NotificationCenterListener {
        public void notificationReceived(Message notification);
    }

    /**
     * Observable.notifyObservers delivers nothing unless setChanged was called first, so
     * handleMessage calls it before each notify.
     */
    private class CustomObservable extends Observable {
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    public class NotificationItem {
        public int name;
        public Observer observer;
        public CustomObservable observable;
    }

    /**
     * The first caller's thread fixes the Handler's looper, so that thread must have a Looper.
     */
    public static synchronized NotificationCenter getInstance() {
        if (instance == null)
            instance = new NotificationCenter();
        return instance;
    }

    private ArrayList<NotificationItem> mNotificationQueue = new ArrayList<NotificationItem>();
    private Handler mHandler = new Handler(this);

    /**
     * Duplicates are not checked, so adding the same pair twice delivers each notification twice.
     */
    public void addObserver(int name, Observer observer) {
        synchronized (mNotificationQueue) {
            if (mNotificationQueue != null) {
                NotificationItem notificationItem = new NotificationItem();
                notificationItem.name = name;
                notificationItem.observer = observer;
                CustomObservable observable = new CustomObservable();
                observable.addObserver(observer);
                notificationItem.observable = observable;
                mNotificationQueue.add(notificationItem);
            }
        }
    }

    public void removeObserver(int name, Observer observer) {
        synchronized (mNotificationQueue) {
            if (mNotificationQueue != null) {
                int count = 0;
                // After a removal the next item shifts into the same index, so count is not
                // advanced. Every matching pair is removed.
                while (count < mNotificationQueue.size()) {
                    NotificationItem item = mNotificationQueue.get(count);
                    if (item.name == name && item.observer.equals(observer)) {
                        mNotificationQueue.remove(item);
                        continue;
                    }
                    count++;
                }

            }
        }
    }

    public void clearObservers() {
        synchronized (mNotificationQueue) {
            if (mNotificationQueue != null) {
                mNotificationQueue.clear();
                // Messages already queued on this instance's handler still arrive, but they find
                // an empty list.
                instance = null;
            }
        }
    }

    public void postNotification(int name, Object data) {
        synchronized (mNotificationQueue) {
            Message msg = new Message();
            msg.what = name;
            msg.obj = data;
            // Delivery is asynchronous, so observers never run inside this call, even on the
            // handler thread.
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        synchronized (mNotificationQueue) {
            if (mNotificationQueue != null) {
                // Observers get a snapshot copy, so they can add or remove registrations while
                // being notified without disturbing this loop; the lock is reentrant for the same
                // thread.
                Iterator<NotificationItem> iter = new ArrayList<NotificationItem>(mNotificationQueue).iterator();
                while (iter.hasNext()) {
                    NotificationItem item = iter.next();

                    if (item.name == msg.what) {
                        item.observable.setChanged();
                        item.observable.notifyObservers(msg.obj);
                    }
                }
            }
        }
        // Returning false lets the Handler's own handleMessage run after this one.
        return false;
    }
}
