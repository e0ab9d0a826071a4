/*
 * A scheduled job that repeats ConnectionReceiver's connectivity handling under its own preference
 * keys and also keeps a "blocked" flag. On a connected network with a logged-in user, it starts
 * CoreService if the service is not running. If the service is running and an earlier run saw a
 * non-connected state, it broadcasts a reset action instead. The lost-time check and the offline
 * cleanup mirror the receiver, and the job always reports itself finished.
 */
package mimeno.app.Service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;

import mimeno.taskforce.ui.action.SendBox;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;

import java.util.Date;

/**
 * JobService and JobParameters exist only from API 21, which is Lollipop.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.error("onStartJob","");
        // The application context comes from CollaborationHeart; if it is null the job does
        // nothing and still returns false.
        Context context= CollaborationHeart.getAppContext();
        if(context!=null) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                NotificationCenter.getInstance().postNotification(8307, null);

                if (LoginConfiguration.getLoginStatus(context) == LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
                    // The running check looks up the service by its class-name string, so renaming
                    // CoreService needs this literal changed too.
                    boolean isGrayWork = CoreKeepReceiver.isServiceWorked(context, "mimeno.app.Service.CoreService");
                    if (!isGrayWork) {
                        Logger.info("CoreService is not work", "restart CoreService ... ");
                        context.startService(CoreService.startIntent());
                    } else {
                        // The flag is set by an earlier run that found a network not fully
                        // connected, and defaults to false when never stored.
                        boolean beforeNetWorkIsBlocked = DirectoryConfiguration.getNetWorkIsBlocked("JobSchedulerService-NetworkIsBlock", false);
                        if (beforeNetWorkIsBlocked) {
                            Logger.error("onStartJob","sendBroadcast");
                            // The reset is only broadcast; whatever reacts must register for this
                            // exact action string.
                            Intent resetIntent = new Intent("mimeno.app.action.ResetCoreService");
                            context.sendBroadcast(resetIntent);
                        }
                    }
                }

                // The flag is cleared on every connected run, so a reset broadcast is sent at most
                // once per recovery.
                DirectoryConfiguration.setNetWorkIsBlocked("JobSchedulerService-NetworkIsBlock", false);

            /**
             * 上一次丢失网络连接的时间
             */
                long lastNetworkLostTime = DirectoryConfiguration.getNetworkLostTime("JobSchedulerService-NetworkLostTime", new Date().getTime());
            /**
             * 距离上一次丢失网络时间的间隔
             */
                long timeChange = new Date().getTime() - lastNetworkLostTime;
            /**
             * 12000ms = 12s
             */
                if (Math.abs(timeChange) > 12000) {
                    // This uses the same 12-second rule as ConnectionReceiver, but its own key, so
                    // the two timers never affect each other.
                    NotificationCenter.getInstance().postNotification(8286, "");
                    NotificationCenter.getInstance().postNotification(1013, "");
                    NotificationCenter.getInstance().postNotification(519, "");
                    NotificationCenter.getInstance().postNotification(520, "");
                    NotificationCenter.getInstance().postNotification(518, Guid.empty);
                }

                DirectoryConfiguration.setNetworkLostTime("JobSchedulerService-NetworkLostTime", new Date().getTime());
            } else if (networkInfo != null) {
                // Any non-CONNECTED state is logged as BLOCKED and sets the flag, whether the
                // network is blocked, connecting or suspended.
                Logger.error("onStartJob","NetworkInfo.DetailedState.BLOCKED");
                DirectoryConfiguration.setNetWorkIsBlocked("JobSchedulerService-NetworkIsBlock", true);
            } else {
                NotificationCenter.getInstance().postNotification(8301, null);

                // Offline handling matches ConnectionReceiver: close the service first, then reset
                // outgoing items for a logged-in user.
                context.startService(CoreService.closeIntent());
                if (LoginConfiguration.getLoginStatus(context) == LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
                    SendBox.markAllTaskLogUnsend(CollaborationHeart.getAppContext());
                    MessageDB.updateAllSendingMessagesStatus(CollaborationHeart.getAppContext());
                }

                DirectoryConfiguration.setNetworkLostTime("JobSchedulerService-NetworkLostTime", new Date().getTime());
            }
        }
        // Returning false tells the scheduler all work finished here on the main thread, so
        // jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.error("onStopJob","");
        // Returning false asks the scheduler not to reschedule an interrupted run.
        return false;
    }
}
