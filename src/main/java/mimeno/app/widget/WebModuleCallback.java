package mimeno.app.widget;

import android.view.KeyEvent;

/**
 * 接管按键操作
 */
public interface WebModuleCallback {
	/**
	 * 如果返回true，代表需要接受这个按键
	 */
	boolean onCallback(int keyCode, KeyEvent event);
}
