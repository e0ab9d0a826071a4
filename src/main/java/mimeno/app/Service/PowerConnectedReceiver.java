/*
 * Handles any broadcast it receives without checking the intent. It starts CoreService only when
 * the stored login status is success and the service is not already running.
 */
package mimeno.app.Service;

import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * 已登录且CoreService未运行时，重新启动CoreService
 */
public class PowerConnectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error("TimePickReceiver","");
        if(LoginConfiguration.getLoginStatus(context)==LoginConfiguration.LoginStatus.LOGIN_SUCCESS){
            // The service is found by its class-name string, so this literal must match
            // CoreService's actual name.
            boolean isGrayWork=CoreKeepReceiver.isServiceWorked(context,"mimeno.app.Service.CoreService");
            if(!isGrayWork) {
                Logger.info("CoreService is not work", "restart CoreService ... ");
                context.startService(CoreService.startIntent());
            }
        }
    }
}
