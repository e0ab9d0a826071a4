package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 连续的波动圆圈效果;调用start()时isStarting标记设置为true;调用stop()时设置为false;
 * 类使用方式：1)通过setBeginRadius()设置初始半径
 * 2)开始时调用start()；结束时调用stop()
 */
public class WhewView extends View {
    private Paint paint;
    /**
     * Upper bound for alpha, matching the 0 to 255 range of Paint.setAlpha.
     */
    private int maxWidth = 255;
    // 波动圆圈的初始半径(即非波动状态半径)
    private int beginRadius = 0;
    // 标识当前时候是波动状态
    private boolean isStarting = false;

    // 一个波动状态中各波段透明度的集合(由于波动是多个波段叠加而成)
    private List<String> alphaList = new ArrayList<String>();
    // 一个波动状态中各波段的半径集合
    private List<String> startWidthList = new ArrayList<String>();

    public WhewView(Context context) {
        super(context);
        init();
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WhewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        // This colour has no alpha byte; each circle's alpha is set by setAlpha in onDraw.
        paint.setColor(0x59ccf5);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setBackgroundColor(Color.TRANSPARENT); // 该组件背景透明
        if (isStarting) {
            for (int i = 0; i < alphaList.size(); i++) {
                int alpha = Integer.parseInt(alphaList.get(i));
                int startWidth = Integer.parseInt(startWidthList.get(i));
                paint.setAlpha(alpha);
                // 波段中的圆在扩大
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, startWidth + 50, paint);
                // A wave stops changing once it is fully transparent or its radius reaches half
                // the view width.
                if (!(alpha <= 0 || startWidth + 50 >= getWidth() / 2)) {
                    // Alpha falls linearly with radius; e.g. width 400 and radius 100 give (1 -
                    // 100/200) * 255 = 127.
                    int nextAlpha = (int) ((1 - (startWidth + 50) / ((double) (getWidth() / 2))) * 255);
                    if (nextAlpha < 0)
                        nextAlpha = 0;
                    // 透明度变化
                    alphaList.set(i, nextAlpha + "");
                    // 圆的大小变化
                    startWidthList.set(i, (startWidth + 2) + "");
                }
            }

            // 添加下一波段对象
            int addNextRadius = (getWidth() / 2 - beginRadius) / 5;
            // A new wave is added after the newest one has grown a fifth of the space between
            // beginRadius and the edge; this reads the last entry, so the list must never be empty
            // while started.
            int lastRadius = Integer.parseInt(startWidthList.get(startWidthList.size() - 1));
            if (lastRadius + 50 - beginRadius >= addNextRadius) {
                alphaList.add("255");
                // Entries store radius minus 50 because 50 is added back when drawing, so a new
                // wave starts at beginRadius.
                startWidthList.add((beginRadius - 50) + "");
            }

            // 删除上一波段对象
            if (startWidthList.size() == 10 || lastRadius + 50 >= getWidth() / 2) {
                startWidthList.remove(0);
                alphaList.remove(0);
            }
            // Calling invalidate() inside onDraw keeps the animation redrawing on every frame
            // until stop().
            invalidate();
        }
    }

    /**
     * 开始波段扫描
     */
    public void start() {
        // The lists are reset to one wave at beginRadius, so onDraw always has a last entry to
        // read.
        alphaList.clear();
        startWidthList.clear();
        alphaList.add("255");
        startWidthList.add((beginRadius - 50) + "");
        isStarting = true;
        invalidate();
    }

    /**
     * 结束波段扫描
     */
    public void stop() {
        alphaList.clear();
        startWidthList.clear();
        alphaList.add("255");
        startWidthList.add((beginRadius - 50) + "");
        invalidate();
        isStarting = false;
    }

    public boolean isStarting() {
        return isStarting;
    }

    public int getBeginRadius() {
        return beginRadius;
    }

    public void setBeginRadius(int beginRadius) {
        this.beginRadius = beginRadius;
    }

}
