/*
 * A ListView subclass that only passes its context and attributes to ListView and adds no
 * behaviour.
 */
package mimeno.taskforce.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CheckPointFloatHeaderListView extends ListView {

    public CheckPointFloatHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
