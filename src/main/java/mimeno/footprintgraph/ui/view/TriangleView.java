/*
 * Paints a white background with a thin gray line across its width that rises to a pointed tip at
 * the horizontal midpoint of the view passed to setParent. Until setParent is called, only the
 * default drawing happens.
 */
package mimeno.footprintgraph.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import mimeno.footprintgraph.ui.R;

public class TriangleView extends View {

    private View parent;
    private int[] location = new int[2];
    /**
     * Height of the line below the tip and half-width of the notch.
     */
    private static final int GAP = DensityUtils.dp2px(10);

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setParent(View view) {
        parent = view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (parent != null) {

            int parentLeft = parent.getLeft();
            int parentRight = parent.getRight();

            Point standard = new Point();

            parent.getLocationOnScreen(location);

            // Midpoint from the parent's left and right edges; left 100 and right 300 give x 200.
            standard.set((parentRight - parentLeft) / 2 + parentLeft, 0);

            Path path = new Path();
            // Path runs at y = GAP from x 0 to GAP before the midpoint, up to the tip at y 0, back
            // down, then on to the screen width.
            path.moveTo(0, standard.y + GAP);
            path.lineTo(standard.x - GAP, standard.y + GAP);
            path.lineTo(standard.x, standard.y);
            path.lineTo(standard.x + GAP, standard.y + GAP);
            path.lineTo(DensityUtils.getScreenWidth(getContext()), standard.y + GAP);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Fills the whole canvas white before the line is stroked.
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
