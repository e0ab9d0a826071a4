package mimeno.app.Service;

import android.app.ActivityManager;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.List;

/**
 * Keeps CoreService alive: when the user unlocks the device it starts the service again if it
 * stopped, and "mimeno.app.action.ResetCoreService" (sent by JobSchedulerService after the network
 * was blocked) makes the service open a fresh socket. Both only while signed in.
 */
public class CoreKeepReceiver extends BroadcastReceiver {
    public static final String ACTION_RESET_CORE_SERVICE = "mimeno.app.action.ResetCoreService";
    private static final String CORE_SERVICE = "mimeno.app.Service.CoreService";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LoginConfiguration.getLoginStatus(context) != LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
            return;
        }
        if (intent != null && ACTION_RESET_CORE_SERVICE.equals(intent.getAction())) {
            Logger.info("CoreKeepReceiver", "reset CoreService ... ");
            context.startService(CoreService.resetIntent());
        } else if (!isServiceWorked(context, CORE_SERVICE)) {
            Logger.info("CoreService is not work", "restart CoreService ... ");
            context.startService(CoreService.startIntent());
        }
    }

    /**
     * Whether a service of the given full class name runs in this app now.
     */
    public static boolean isServiceWorked(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
