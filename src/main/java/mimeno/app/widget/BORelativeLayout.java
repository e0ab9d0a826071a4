/*
 * RelativeLayout with a flag-driven interception switch: onInterceptTouchEvent only returns the
 * flag. When the flag is true, each gesture is taken from the children and goes to this layout's
 * own onTouchEvent. When it is false, which is the default, touches reach the children normally.
 */
package mimeno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 重写的RelativeLayout
 * 
 * 通过setClickCallBack的设置，
 * 屏蔽onInterceptTouchEvent返回的类型，来隐射有子控件获取到
 * 焦点的时候，是否将拦截到自己本身
 * 
 *
 */
public class BORelativeLayout extends RelativeLayout {
	private boolean isClickCallBack = false;

	public BORelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isClickCallBack;
	}

	public boolean isClickCallBack() {
		return isClickCallBack;
	}

	public void setClickCallBack(boolean isClickCallBack) {
		this.isClickCallBack = isClickCallBack;
	}
}
