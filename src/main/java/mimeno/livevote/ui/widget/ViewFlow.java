package mimeno.livevote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling row of views; a FlowIndicator follows it through ViewSwitchListener.
 */
public class ViewFlow extends HorizontalScrollView {

	/**
	 * Told of the view that is now shown and its position in the flow.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
