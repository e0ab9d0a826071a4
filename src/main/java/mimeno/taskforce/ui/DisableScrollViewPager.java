/*
 * A ViewPager whose swiping can be switched off. While setPagingEnabled(false) is in force, both
 * touch handlers return false without calling the superclass, so the pager neither intercepts nor
 * consumes touches. Paging starts enabled.
 */
package mimeno.taskforce.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableScrollViewPager extends ViewPager {
	private boolean isPagingEnabled = true;

	public DisableScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.isPagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.isPagingEnabled = enabled;
	}
}
