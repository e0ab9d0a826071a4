package mimeno.momentgarden.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import collaboration.infrastructure.ui.view.ExGridView;

/**
 * The grid of a new moment's images: a grid that takes the full height of its rows and tells
 * its adapter when it only measures (isOnMeasure), as ExGridView does.
 */
public class MyGridView extends ExGridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
