package mimeno.footprintgraph.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.SegmentedRadioGroup;

/**
 * The segmented control (today, history) in the footprint module's title bar: its visible
 * buttons take the footprint set of segment backgrounds once they are inflated.
 */
public class FootprintSegmentedRadioGroup extends SegmentedRadioGroup {

    public FootprintSegmentedRadioGroup(Context context) {
        super(context);
    }

    public FootprintSegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        changeButtonsImages(PickFriendsType.FOOTPRINT);
    }
}
