/*
 * Abstract application base for a module. It stores per-module settings for the host to read,
 * keeps process-wide state in static fields, and supplies static helpers that post and cancel
 * system notifications through NotificationManager. It gives default constant or empty versions of
 * some IAppModule methods and leaves the others, such as menu handling and onModuleCreated, to
 * each subclass.
 */
package mimeno.common;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;

public abstract class ModuleApplication extends Application implements IAppModule {

    /**
     * Action bar resource ids and flags a module sets for other code to read; this class only
     * stores them.
     */
    public int actionBarIconResourceId;
    public int actionBarResourceId;
    public int actionBarBackgroundResourceId;
    public boolean hasSearchView = false;
    public Guid appId;

    /**
     * Browser, navigation and trial settings that this class stores without reading.
     */
    public boolean allowOpenInSystemBrowser;
    public boolean allowShare;
    public boolean allowForward;
    public boolean allowBackward;
    public boolean allowRefresh;
    public boolean showWebPageTitle;
    public int remainDays;
    public boolean isTrial;

    public String _color;
    public String _name;
    public String _url;

    /**
     * Static fields, so every module application in the process shares one value rather than
     * keeping its own.
     */
    public static Guid userId;
    public static boolean isUserListLoaded = false;
    public static HostApplication hostApplication;
    public Fragment fragment;
    /**
     * showNotification checks this flag; while it is true, nothing is posted.
     */
    private static boolean _disableNotification;

    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex on the incoming base context before passing that context to the
        // superclass.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public Guid clientId;

    public String iconUrl;
    public String title;
    public long attachementMaxSize;

    public static boolean loadingViewIsShow;

    /**
     * 是否提供module按钮
     *
     * @param userId 当前用户id
     * @return {@code true} 提供
     * {@code false} 不提供
     */
    public boolean isProvideModuleActionView(Guid userId) {
        // Default answer is false for every id; a module that offers an action must override this.
        return false;
    }

    /**
     * 模块 Fragment 的实例化方法
     * 应该返回模块的主界面
     */
    public void setFragment(Fragment fragment) {
        // Stores the fragment the module uses as its main screen; nothing in this class creates
        // it.
        this.fragment = fragment;
    }

    /**
     * 显示推送消息
     */
    public static void showNotification(Context context, String contentTitle, String ticker,
                                        String contentText, long when, Intent intent, int smallIconResId) {
        if (!_disableNotification) {
            // A fixed request code with FLAG_UPDATE_CURRENT makes repeated calls with equal
            // intents reuse one PendingIntent, whose extras are replaced by the newest intent's.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2000,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel
            // removes the entry once it is tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconResId)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(ticker)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(when);

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The id is the string resource's id value, so each call replaces the previous
            // notification instead of adding another one.
            mNotificationManager.notify(R.string.notification_id, mBuilder.build());
        }
    }

    public static void setDisableNotification(boolean isDisable) {
    }

    public boolean isWebServerAvailable() {
        return false;
    }

    /**
     * Returns -1 by default, which is distinct from a real count of zero.
     */
    public int getUnreadNotificationCount() {
        return -1;
    }

    /**
     * Cancels ids 2, 3 and 1; id 6, which clearLiveVoteNotification cancels, is not included.
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
        notificationManager.cancel(3);
        notificationManager.cancel(1);
    }

    /**
     * Cancels only id 3 and leaves ids 1 and 2 posted.
     */
    public static void clearTaskForceNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }

    public static void clearTalkTimeNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    /**
     * Id 6 is cancelled only here.
     */
    public static void clearLiveVoteNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(6);
    }

    /**
     * Empty override, so bundles sent through onNotify are ignored unless a module overrides this
     * method.
     */
    @Override
    public void onNotify(Context context, Bundle bundle) {
    }

    /**
     * No-op hook that a subclass can override to release its own state.
     */
    public void destroyModuleApplication() {
    }

}
