package mimeno.app.widget;

public interface ScrollViewListener {
	/**
	 * Forwards the scroll offsets of an ObservableHorizontalScrollView.
	 */
	void onScrollChanged(ObservableHorizontalScrollView scrollView, 
            int x, int y, int oldx, int oldy);
}
