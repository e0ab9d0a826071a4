package mimeno.app.talktime.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid that tells a listener when the user touches it where no item lies, such as the space
 * after the last participant; the listener may consume the touch.
 */
public class ExGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * @param action the touch's action
         * @return true to consume the touch
         */
        boolean onTouchInvalidPosition(int action);
    }

    private OnTouchInvalidPositionListener onTouchInvalidPositionListener;

    public ExGridView(Context context) {
        super(context);
    }

    public ExGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        onTouchInvalidPositionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchInvalidPositionListener != null
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION
                && onTouchInvalidPositionListener.onTouchInvalidPosition(event.getActionMasked())) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
