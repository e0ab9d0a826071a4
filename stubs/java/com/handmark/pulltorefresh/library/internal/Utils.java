package com.handmark.pulltorefresh.library.internal;

import android.os.SystemClock;

/**
 * Working replacement for this fork of the pull-to-refresh library, written for this project from
 * its callers: tells a second tap that follows the one before too closely, so one action is not
 * started twice.
 */
public class Utils {

    private static final long DOUBLE_CLICK_INTERVAL = 500;

    private static long lastClickTime;

    /**
     * Returns true when the previous call was less than half a second ago; otherwise records this
     * call's time and returns false. A call at the very moment of the previous one is the same tap
     * checked again (a click handler and the method it calls both check), not a second tap.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastClickTime;
        if (lastClickTime != 0 && elapsed > 0 && elapsed < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
