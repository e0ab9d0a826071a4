package collaboration.infrastructure.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a panel open or shut by changing its height from one value to another.
 */
public class PushAnimation extends Animation {

    private static final long DEFAULT_DURATION = 200;

    private final View view;
    private final float fromHeight;
    private final float toHeight;

    public PushAnimation(View view, float fromHeight, float toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        setDuration(DEFAULT_DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
            view.setLayoutParams(params);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
