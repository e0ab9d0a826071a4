/*
 * Callback that receives a scroll view's new and previous horizontal and vertical scroll offsets.
 */
package mimeno.app.widget;

import collaboration.infrastructure.ui.view.ObservableHorizontalScrollView;

public interface ScrollViewListener {
	void onScrollChanged(ObservableHorizontalScrollView scrollView, 
            int x, int y, int oldx, int oldy);
}
