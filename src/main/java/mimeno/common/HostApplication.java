/*
 * Abstract application base that exposes two HttpEngine fields through getters and leaves
 * importModuleActionView to subclasses. The fields are never assigned here, so the getters return
 * whatever other code has stored in them.
 */
package mimeno.common;

import android.app.Application;
import android.common.http.HttpEngine;

public abstract class HostApplication extends Application implements IAppHost {

    public HttpEngine calendarGridEngine;
    public HttpEngine notificationHub;

    public void onTerminate() {
        super.onTerminate();
    }

    public HttpEngine getNotificationHubEngine() {
        return this.notificationHub;
    }

    public HttpEngine getCalendarGridEngine() {
        return this.calendarGridEngine;
    }
}
