/*
 * LinearLayout whose interception of child touches is switched by a flag. While isClickCallBack is
 * true it intercepts each gesture, so children stop receiving touches and the layout handles them
 * itself. While it is false, children get touches as usual.
 */
package mimeno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class BOLeanerLayout extends LinearLayout {

	private boolean isClickCallBack = false;

	public BOLeanerLayout(Context context, AttributeSet attrs) {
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
