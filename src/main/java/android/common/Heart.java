package android.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Heart is the heart part of the whole Android SDK, Heart initialize the SDK.
 *
 */

public class Heart {
	/**
	 * The logic density of the display
	 */
	public static float density;
	/**
	 * The width of the display
	 */
	public static int displayWidthPixels;
	/**
	 * The height of the display
	 */
	public static int displayHeightPixels;
	
	/**
	 * Initialize the SDK, you should call it first before you use any other classes of the SDK
	 */
	public static void initialize(Context context) {
		// Replaces any default uncaught-exception handler already installed, for every thread in
		// the process.
		Thread.setDefaultUncaughtExceptionHandler(new CommonExceptionHandler());
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// These values are read once at the time of this call and are not updated later, for
		// example after a rotation.
		density = display.density;
		displayWidthPixels = display.widthPixels;
		displayHeightPixels = display.heightPixels;
	}
}
