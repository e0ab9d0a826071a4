/*
 * Watches connectivity changes and reacts to the active network. When that network is fully
 * connected, it posts notification 8307 and restarts CoreService for a logged-in user. If more
 * than 12 seconds have passed since the stored "NetworkLostTime", it also posts a batch of refresh
 * notifications. When there is no active network, it posts 8301, closes CoreService, and for a
 * logged-in user resets pending task logs and sending messages. Both branches store the current
 * time under the same key.
 */
package mimeno.app.Service;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mimeno.taskforce.ui.action.SendBox;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;

import java.util.Date;

/**
 * 监视网络状态的变化,如果断网状态变成联网状态，则重新连一次WebSocket
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private final static String TAG = ConnectionReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        // Only a fully CONNECTED active network counts; connecting or other intermediate states
        // fall to the log-only branch and change no stored state.
        if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            Logger.warning(TAG, "The network has been connected once again.");

            NotificationCenter.getInstance().postNotification(8307, null);

            if(LoginConfiguration.getLoginStatus(context)== LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
                // The service is started only when the stored login status is LOGIN_SUCCESS, so a
                // logged-out user gets no socket.
                context.startService(CoreService.startIntent());
            }

            /**
             * 上一次丢失网络连接的时间
             */
            long lastNetworkLostTime = DirectoryConfiguration.getNetworkLostTime("NetworkLostTime", new Date().getTime());
            /**
             * 距离上一次丢失网络时间的间隔
             */
            long timeChange = new Date().getTime() - lastNetworkLostTime;
            /**
             * 12000ms = 12s
             */
            if (Math.abs(timeChange) > 12000) {
                // The gap is measured from the last stored change. For example, lost at 10:00:00
                // and connected at 10:00:20 gives 20000 > 12000, so all five notifications fire.
                // Math.abs also makes a clock set backwards count as a long gap.
                NotificationCenter.getInstance().postNotification(8286, "");
                NotificationCenter.getInstance().postNotification(1013, "");
                NotificationCenter.getInstance().postNotification(519, "");
                NotificationCenter.getInstance().postNotification(520, "");
                NotificationCenter.getInstance().postNotification(518, Guid.empty);
            }
            // Storing the connect time as well means the next gap is always measured from the most
            // recent change in either direction.
            DirectoryConfiguration.setNetworkLostTime("NetworkLostTime", new Date().getTime());
        } else if (networkInfo != null) {
            Logger.info(TAG, networkInfo.getDetailedState().name());
        } else {
            Logger.warning(TAG, "The network has been lost connection");

            NotificationCenter.getInstance().postNotification(8301, null);
            // The service is closed before local outgoing state is touched, and this happens even
            // when the user is not logged in.
            context.startService(CoreService.closeIntent());

            if (LoginConfiguration.getLoginStatus(context) == LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
                // For a logged-in user only, task logs and in-flight messages are reset so they do
                // not stay marked as being sent while offline.
                SendBox.markAllTaskLogUnsend(CollaborationHeart.getAppContext());
                MessageDB.updateAllSendingMessagesStatus(CollaborationHeart.getAppContext());
            }

            DirectoryConfiguration.setNetworkLostTime("NetworkLostTime", new Date().getTime());
        }
    }
}
