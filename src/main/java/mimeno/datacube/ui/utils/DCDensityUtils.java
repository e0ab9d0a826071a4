/*
 * Reads a Context's display metrics for screen size and converts between pixels and
 * density-independent pixels.
 */
package mimeno.datacube.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DCDensityUtils {
	private static DisplayMetrics getMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * 获得设备宽度
	 * */

	public static int getScreenWidth(final Context context) {
		return getMetrics(context).widthPixels;
	}

	/**
	 * 获得设备高度
	 * */

	public static int getScreenHeight(final Context context) {
		return getMetrics(context).heightPixels;
	}

	public static int px2Dp(final Context context, final float px) {
		// Adding 0.5 before truncating rounds positive results to the nearest integer: 15 px at
		// density 2.0 gives 7.5 + 0.5, so 8.
		return (int) (px / getMetrics(context).density + 0.5f);
	}

	public static int dp2Px(final Context context, final float dp) {
		return (int) (dp * getMetrics(context).density + 0.5f);
	}

}
