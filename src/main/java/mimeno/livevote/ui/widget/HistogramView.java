package mimeno.livevote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One bar of a result histogram: a bar in the rate colour over the view's length, horizontal
 * (orientation 0, growing from the left) or vertical (any other orientation, growing from the
 * bottom). The bar's length is the progress share of the view, or the width in pixels given with
 * setRateWidth; when animated it grows to its share in steps of animRate percent, one per frame.
 */
public class HistogramView extends View {

	public static final int HORIZONTAL = 0;

	private final Paint ratePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int orientation = HORIZONTAL;
	private float progress;
	private int rateWidth;
	private boolean anim;
	private int animRate = 10;
	/** Share of the progress drawn so far while animating, 0 to 100. */
	private int animStep;

	public HistogramView(Context context) {
		super(context);
		ratePaint.setColor(Color.parseColor("#08aeec"));
	}

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ratePaint.setColor(Color.parseColor("#08aeec"));
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		invalidate();
	}

	/**
	 * Colour of the bar, as "#RRGGBB" or "#AARRGGBB".
	 */
	public void setRateBackgroundColor(String color) {
		ratePaint.setColor(Color.parseColor(color));
		invalidate();
	}

	/**
	 * Starts (true) or stops (false) the growing animation; a started one begins from zero.
	 */
	public void setAnim(boolean anim) {
		this.anim = anim;
		this.animStep = 0;
		invalidate();
	}

	/**
	 * Percent of the bar's final length added each frame while animating (1 to 100).
	 */
	public void setAnimRate(int animRate) {
		this.animRate = Math.max(1, Math.min(100, animRate));
	}

	/**
	 * The share of the view the bar covers, 0 to 1.
	 */
	public void setProgress(float progress) {
		this.progress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	/**
	 * The bar's length in pixels; 0 leaves the length to the progress share.
	 */
	public void setRateWidth(int rateWidth) {
		this.rateWidth = Math.max(0, rateWidth);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int full = orientation == HORIZONTAL ? width : height;
		float length = rateWidth > 0 ? Math.min(rateWidth, full) : progress * full;
		if (anim) {
			animStep = Math.min(100, animStep + animRate);
			length = length * animStep / 100f;
			if (animStep < 100) {
				postInvalidateOnAnimation();
			} else {
				anim = false;
			}
		}
		if (orientation == HORIZONTAL) {
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + length,
					getPaddingTop() + height, ratePaint);
		} else {
			canvas.drawRect(getPaddingLeft(), getPaddingTop() + height - length,
					getPaddingLeft() + width, getPaddingTop() + height, ratePaint);
		}
	}
}
