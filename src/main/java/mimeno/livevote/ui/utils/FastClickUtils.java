package mimeno.livevote.ui.utils;

import android.os.SystemClock;

/**
 * Guards buttons against a quick second tap: the first tap of a burst passes, any tap within
 * MIN_CLICK_INTERVAL of the last one that passed is reported as a double click.
 */
public class FastClickUtils {

	private static final long MIN_CLICK_INTERVAL = 500;
	private static long lastClickTime = -MIN_CLICK_INTERVAL;

	public static synchronized boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		long interval = time - lastClickTime;
		if (interval >= 0 && interval < MIN_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
