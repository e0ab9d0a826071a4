package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import collaboration.infrastructure.ui.view.ExGridView;

/**
 * The grid the home page keeps for its types: a grid that takes the full height of its rows, as
 * ExGridView does.
 */
public class MyGridView extends ExGridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
