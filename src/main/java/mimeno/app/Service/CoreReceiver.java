/*
 * Relays broadcasts. An ACTION_RECVMSG intent is rebroadcast as ACTION_MAINACTIVITY_RECVMSG with
 * all its extras and the main-activity message category. A boot-completed intent starts
 * CoreService when the stored login status is success. Intents without extras are ignored
 * entirely, including boot broadcasts.
 */
package mimeno.app.Service;

import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * 用于转发来自WebSocket的消息
 */
public class CoreReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // Both the message and the boot branch sit behind this extras check.
        if(intent!=null && intent.getExtras()!=null){
            String action=intent.getAction();
            if(CoreServiceInterface.ACTION_RECVMSG.equals(action)){
                String strMsg=intent.getExtras().getString("msg");
                Log.d("CoreReceiver", "接收的消息: " +(TextUtils.isEmpty(strMsg)?"no message body":strMsg));
                Intent intentMsg=new Intent(CoreServiceInterface.ACTION_MAINACTIVITY_RECVMSG);
                // Every extra is copied, not just "msg", so the receiving side sees the same keys
                // the sender used.
                intentMsg.putExtras(intent.getExtras());
		        intentMsg.addCategory(CoreServiceInterface.CATEGORY_MAINACTIVITY_MESSAGERECEIVER_NAME);
                context.sendBroadcast(intentMsg);
            }
            else if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Logger.info("CoreReceiver", "The device is rebooted completely.");
                if(LoginConfiguration.getLoginStatus(context)== LoginConfiguration.LoginStatus.LOGIN_SUCCESS){
                    context.startService(CoreService.startIntent());
                }
            }
        }
    }
}
