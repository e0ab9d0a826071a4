package collaboration.infrastructure.ui.andbase;

import android.os.SystemClock;

/**
 * View helpers of the title bar framework.
 */
public class AbViewUtil {

    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True when called again within half a second of the last call, so a second tap that follows
     * the first too quickly can be ignored.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime >= 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
