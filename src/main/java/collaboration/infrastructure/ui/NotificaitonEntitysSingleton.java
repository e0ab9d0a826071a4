package collaboration.infrastructure.ui;

import android.common.Guid;

import collaboration.infrastructure.invokeitems.NotificationEntity;

import java.util.HashMap;

/**
 * The unread notification entries of every module, keyed by app module id, as the last
 * GetNotifications call returned them. Callers read the map and may fill it in place.
 */
public class NotificaitonEntitysSingleton {

    private static NotificaitonEntitysSingleton instance;

    private HashMap<Guid, NotificationEntity> notificationEntities = new HashMap<Guid, NotificationEntity>();

    private NotificaitonEntitysSingleton() {
    }

    public static synchronized NotificaitonEntitysSingleton getInstance() {
        if (instance == null) {
            instance = new NotificaitonEntitysSingleton();
        }
        return instance;
    }

    public HashMap<Guid, NotificationEntity> getNotificationEntities() {
        return notificationEntities;
    }
}
