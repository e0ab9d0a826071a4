package mimeno.taskforce.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a hidden view by growing it from nothing to its full height, or closes a shown one by
 * shrinking it away; the view is GONE once closed.
 */
public class ViewExpandAnimation extends Animation {
    private final View view;
    private final boolean expand;
    private final int fullHeight;

    public ViewExpandAnimation(View view) {
        this.view = view;
        this.expand = view.getVisibility() != View.VISIBLE;
        ViewGroup parent = (ViewGroup) view.getParent();
        int width = parent == null ? 0 : parent.getWidth();
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.fullHeight = view.getMeasuredHeight();
        setDuration(300);
        if (expand) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (expand) {
            view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) (fullHeight * interpolatedTime);
        } else if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            view.getLayoutParams().height = fullHeight - (int) (fullHeight * interpolatedTime);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
