/*
 * On any broadcast, starts CoreService with its ping intent through startWakefulService, which
 * holds a wake lock until the service releases it.
 */
package mimeno.app.Service;

import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakeupReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error("WakeupReceiver","onReceive");
        startWakefulService(context, CoreService.pingIntent());
    }
}
