package collaboration.infrastructure.ui.view.segementcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import collaboration.infrastructure.ui.R;

/**
 * A row of segments, one of them selected, such as the pages of a module's title. The segments'
 * texts come from the segmentTexts attribute, separated by '|'. A tap selects a segment and tells
 * the listener its index; a red dot can mark a segment.
 */
public class SegmentControl extends View {

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private String[] texts = new String[0];
    private boolean[] dots = new boolean[0];
    private int selectedIndex;
    private int color;
    private OnSegmentControlClickListener listener;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public SegmentControl(Context context) {
        this(context, null);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        color = getResources().getColor(R.color.segment_control_color);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
            String joined = array.getString(R.styleable.SegmentControl_segmentTexts);
            color = array.getColor(R.styleable.SegmentControl_segmentColor, color);
            array.recycle();
            if (!TextUtils.isEmpty(joined)) {
                texts = joined.split("\\|");
                dots = new boolean[texts.length];
            }
        }
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        dotPaint.setColor(getResources().getColor(R.color.ab_title_bar_red_point));
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the red dot of the segment at index.
     */
    public void setShowDot(int index, Boolean show) {
        if (index >= 0 && index < dots.length) {
            dots[index] = show != null && show;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String text : texts) {
            widest = Math.max(widest, textPaint.measureText(text));
        }
        int width = (int) ((widest + 24 * density) * texts.length) + getPaddingLeft() + getPaddingRight();
        int height = (int) (30 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float segmentWidth() {
        return texts.length == 0 ? 0 : (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / texts.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texts.length == 0) {
            return;
        }
        float segmentWidth = segmentWidth();
        float top = getPaddingTop() + density / 2;
        float bottom = getHeight() - getPaddingBottom() - density / 2;
        float corner = 4 * density;
        borderPaint.setColor(color);
        fillPaint.setColor(color);
        float left = getPaddingLeft();
        rect.set(left + segmentWidth * selectedIndex, top, left + segmentWidth * (selectedIndex + 1), bottom);
        canvas.drawRoundRect(rect, corner, corner, fillPaint);
        rect.set(left + density / 2, top, getWidth() - getPaddingRight() - density / 2, bottom);
        canvas.drawRoundRect(rect, corner, corner, borderPaint);
        float textY = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < texts.length; i++) {
            float segmentLeft = left + segmentWidth * i;
            if (i > 0) {
                canvas.drawLine(segmentLeft, top, segmentLeft, bottom, borderPaint);
            }
            textPaint.setColor(i == selectedIndex ? getResources().getColor(R.color.segment_control_selected_text) : color);
            canvas.drawText(texts[i], segmentLeft + segmentWidth / 2, textY, textPaint);
            if (dots[i]) {
                canvas.drawCircle(segmentLeft + segmentWidth - 6 * density, top + 6 * density, 3 * density, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (texts.length == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = (int) ((event.getX() - getPaddingLeft()) / segmentWidth());
            index = Math.max(0, Math.min(texts.length - 1, index));
            if (index != selectedIndex) {
                selectedIndex = index;
                invalidate();
            }
            if (listener != null) {
                listener.onSegmentControlClick(index);
            }
        }
        return true;
    }
}
