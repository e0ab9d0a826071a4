package collaboration.infrastructure.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a view over around its vertical axis through (centerX, centerY): it turns away to its
 * edge, then comes back showing its new face the right way round. A listener hears how far the
 * flip has gone, so the face can be changed as the edge passes.
 */
public class RotateAnimation extends Animation {

    public interface InterpolatedTimeListener {
        void interpolatedTime(float interpolatedTime);
    }

    private static final long DEFAULT_DURATION = 600;

    private final float centerX;
    private final float centerY;
    private final boolean forward;
    private final Camera camera = new Camera();
    private InterpolatedTimeListener listener;

    /**
     * forward turns the view's right edge away from the viewer; otherwise its left edge.
     */
    public RotateAnimation(float centerX, float centerY, boolean forward) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.forward = forward;
        setDuration(DEFAULT_DURATION);
    }

    public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (listener != null) {
            listener.interpolatedTime(interpolatedTime);
        }
        float degrees = 180 * interpolatedTime;
        if (interpolatedTime > 0.5f) {
            degrees -= 180;
        }
        if (!forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
