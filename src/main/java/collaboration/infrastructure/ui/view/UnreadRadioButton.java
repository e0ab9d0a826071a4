package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import collaboration.infrastructure.ui.R;

/**
 * A radio button (such as a tab of a segmented title) with a red dot at its top right while
 * something in it is unread.
 */
public class UnreadRadioButton extends RadioButton {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showUnread;

    public UnreadRadioButton(Context context) {
        this(context, null);
    }

    public UnreadRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(getResources().getColor(R.color.ab_title_bar_red_point));
    }

    public void showUnreadView() {
        showUnread = true;
        invalidate();
    }

    public void hideUnreadView() {
        showUnread = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showUnread) {
            float radius = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - radius * 2, radius * 2, radius, dotPaint);
        }
    }
}
