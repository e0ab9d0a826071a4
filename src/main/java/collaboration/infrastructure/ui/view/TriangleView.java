/*
 * Draws, on a white background, a 1dp gray line across the view with a small upward notch whose
 * tip sits above the horizontal centre of the view given to setParent. Nothing is drawn until a
 * parent is set.
 */
package collaboration.infrastructure.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import collaboration.infrastructure.ui.R;

public class TriangleView extends View {
	/**
	 * Half the notch's width and also its height, so the base line runs at y = GAP.
	 */
	private static final int GAP = DensityUtils.dp2px(10);
	private View parent;
	private int location[] = new int[2];
	
	public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TriangleView(Context context) {
		super(context);
	}
	
	public void setParent(View parentView){
		parent = parentView;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(parent != null){
			int left = parent.getLeft();
			int right = parent.getRight();
			Point standard = new Point();
			parent.getLocationOnScreen(location);
			// getLeft and getRight are relative to the parent's own container, so the tip lines up
			// only if this view shares that x origin; e.g. left 100 and right 300 put the tip at x
			// 200.
			standard.set((right - left) /2 + left, 0);
			
			Path path = new Path();
			path.moveTo(0, standard.y + GAP);
			path.lineTo(standard.x - GAP, standard.y + GAP);
			path.lineTo(standard.x, standard.y);
			path.lineTo(standard.x + GAP, standard.y + GAP);
			path.lineTo(DensityUtils.getScreenWidth(getContext()), standard.y + GAP);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawColor(Color.WHITE);
			
			paint.setStrokeWidth(DensityUtils.dp2px(1));
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(R.color.bg_gray));
			
			canvas.save();
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}

}
