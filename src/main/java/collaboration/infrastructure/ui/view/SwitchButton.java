package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import collaboration.infrastructure.ui.R;

/**
 * An on/off switch: a rounded track with a round thumb at its right end when checked and at its
 * left end when not. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(getResources().getColor(R.color.switch_button_thumb));
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        track.set(0, 0, getWidth(), height);
        trackPaint.setColor(getResources().getColor(isChecked() ? R.color.switch_button_on : R.color.switch_button_off));
        canvas.drawRoundRect(track, height / 2, height / 2, trackPaint);
        float radius = height / 2 - 2 * getResources().getDisplayMetrics().density;
        float centerX = isChecked() ? getWidth() - height / 2 : height / 2;
        canvas.drawCircle(centerX, height / 2, radius, thumbPaint);
    }
}
