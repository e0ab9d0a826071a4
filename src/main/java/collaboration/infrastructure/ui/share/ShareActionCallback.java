package collaboration.infrastructure.ui.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import collaboration.infrastructure.ui.R;

/**
 * Tells the user in the status bar how a share ended: done, failed or cancelled.
 */
public class ShareActionCallback implements PlatformActionListener {

    private static final String CHANNEL_ID = "share";
    private static final int NOTIFICATION_ID = 0x5A4E;

    private final Context context;
    private final int iconResId;
    private final String title;

    public ShareActionCallback(Context context, int iconResId, String title) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.iconResId = iconResId;
        this.title = title;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        notify(successMessage());
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        notify(failureMessage());
    }

    @Override
    public void onCancel(Platform platform, int action) {
        notify(R.string.share_action_cancelled);
    }

    protected int successMessage() {
        return R.string.share_action_completed;
    }

    protected int failureMessage() {
        return R.string.share_action_failed;
    }

    @SuppressWarnings("deprecation")
    private void notify(int messageResId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.share_action_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(context.getString(messageResId))
                .setTicker(context.getString(messageResId))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
