package android.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Conversions between density independent pixels and pixels, and the sizes of the screen.
 */
public class DensityUtils {

	private static float getDensity() {
		// Heart.initialize reads the density once; before that the system's metrics are used.
		return Heart.density > 0 ? Heart.density : Resources.getSystem().getDisplayMetrics().density;
	}

	public static int dp2px(float dp) {
		return (int) (dp * getDensity() + 0.5f);
	}

	public static int px2dp(float px) {
		return (int) (px / getDensity() + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The height of the action bar in the context's theme, in pixels; 0 when the theme has none.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
