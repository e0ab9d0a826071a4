package mimeno.wishingwell.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.SegmentedRadioGroup;

/**
 * The approvals title bar's segment control (applied, to approve, copied to me): the segmented
 * radio group drawn in the wishing well's colours.
 */
public class SegmentButtonViewGroup extends SegmentedRadioGroup {

    public SegmentButtonViewGroup(Context context) {
        super(context);
    }

    public SegmentButtonViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeButtonsImages() {
        changeButtonsImages(PickFriendsType.WISHWELL);
    }
}
