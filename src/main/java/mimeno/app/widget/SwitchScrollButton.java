/*
 * On/off switch built from three stacked layers: a background scroll strip, a still middle image,
 * and a draggable handle strip on top. init must run before the switch can be used, because it
 * builds the layers. Touches on the handle keep both strips at the same offset. On release, up
 * tells a tap from a drag: a tap flips the state, and a drag snaps to the nearer side. Scrolled
 * fully left means on and fully right means off, and the listener hears each change the user
 * makes.
 */
package mimeno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import collaboration.infrastructure.ui.view.ObservableHorizontalScrollView;

public class SwitchScrollButton extends RelativeLayout {
    /**
     * Current state; true goes with both strips scrolled fully left.
     */
    private boolean on;
    private ObservableHorizontalScrollView handler;
    private ObservableHorizontalScrollView background;
    /**
     * Optional and may stay null; every notification checks it first.
     */
    private OnSwitchChangeListener _onSwitchChangeListener;

    public SwitchScrollButton(Context context) {
        super(context);
    }

    public SwitchScrollButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchScrollButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener onSwitchChangeListener) {
        _onSwitchChangeListener = onSwitchChangeListener;
    }

    /**
     *  布局控件
     * @param context
     * @param layoutParams 外框与控件的大小一致
     * @param handlerRid 固定显示在中间层的图片
     * @param backgroundRid 背景图片
     * @param scrollerRid 可移动的控件图片
     */
    public void init(Context context, ViewGroup.LayoutParams layoutParams, int handlerRid, int backgroundRid, int scrollerRid) {
        // Width and height are used below as pixel sizes, so layoutParams needs explicit
        // dimensions rather than MATCH_PARENT or WRAP_CONTENT.
        final int w = layoutParams.width;
        final int h = layoutParams.height;

        background = new ObservableHorizontalScrollView(context);
        RelativeLayout.LayoutParams params_background = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        background.setLayoutParams(params_background);
        // Consumes every touch on the background, so it moves only when the handle's code scrolls
        // it.
        background.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        ImageView backImage = new ImageView(context);
        // The content is wider than the view so that it can scroll. For example, w=100 gives a 140
        // px image and 40 px of scroll range, which is the travel between on and off.
        FrameLayout.LayoutParams params_backImage = new FrameLayout.LayoutParams(w * 2 - 60, h);
        backImage.setLayoutParams(params_backImage);
        backImage.setImageResource(backgroundRid);
        background.addView(backImage);
        addView(background);

        // Middle layer that stays still. It is drawn above the background and below the handle
        // because views added later are drawn on top.
        ImageView image = new ImageView(context);
        RelativeLayout.LayoutParams params_scrollbutton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params_scrollbutton);
        image.setImageResource(handlerRid);
        addView(image);

        handler = new ObservableHorizontalScrollView(context);
        RelativeLayout.LayoutParams params_handler = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        handler.setLayoutParams(params_handler);
        handler.setOverScrollMode(OVER_SCROLL_NEVER);
        handler.setScrollbarFadingEnabled(false);
        handler.setVerticalScrollBarEnabled(false);
        handler.setHorizontalScrollBarEnabled(false);

        handler.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press position, kept to measure the total movement on release.
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pins the vertical offset to 0 and copies the handle's horizontal offset
                        // onto the background, so both strips stay aligned during the drag.
                        handler.scrollTo(handler.getScrollX(), 0);
                        background.scrollTo(handler.getScrollX(), 0);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Movement from press to release in pixels, positive when the finger moved
                        // left or up.
                        x = downX - motionEvent.getX();
                        y = downY - motionEvent.getY();
                        up();
                        break;
                }
                // Returning false lets the scroll view still handle the event itself, which is
                // what makes it follow the finger.
                return false;
            }
        });
        ImageView handlerImage = new ImageView(context);
        FrameLayout.LayoutParams params_handlerImage = new FrameLayout.LayoutParams(w * 2 - 60, h);
        handlerImage.setLayoutParams(params_handlerImage);
        handlerImage.setImageResource(scrollerRid);
        handler.addView(handlerImage);
        addView(handler);

        setLayoutParams(layoutParams);
    }

    float x, y;
    float downX, downY;

    private void up() {
        // Under 20 px in both axes counts as a tap, which toggles whatever the position: on goes
        // right and becomes off, off goes left and becomes on.
        if (Math.abs(x) < 20 && Math.abs(y) < 20) {
            if (on) {
                handler.fullScroll(View.FOCUS_RIGHT);
                background.fullScroll(View.FOCUS_RIGHT);
                on = false;
                if (_onSwitchChangeListener != null) {
                    _onSwitchChangeListener.OnSwitchChange(false);
                }
            } else {
                handler.fullScroll(View.FOCUS_LEFT);
                background.fullScroll(View.FOCUS_LEFT);
                on = true;
                if (_onSwitchChangeListener != null) {
                    _onSwitchChangeListener.OnSwitchChange(true);
                }
            }
        } else {
            // A drag settles by position: scrolled right past a quarter of the view width means
            // off, otherwise on. With a width of 100, scrollX 30 snaps right to off and scrollX 20
            // snaps left to on.
            if (handler.getScrollX() > handler.getWidth() * 0.25) {
                // Posted so the snap runs after the scroll view has finished processing the
                // release.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.fullScroll(View.FOCUS_RIGHT);
                        background.fullScroll(View.FOCUS_RIGHT);
                        on = false;
                        if (_onSwitchChangeListener != null) {
                            _onSwitchChangeListener.OnSwitchChange(false);
                        }
                    }
                }, 10);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.fullScroll(View.FOCUS_LEFT);
                        background.fullScroll(View.FOCUS_LEFT);
                        on = true;
                        if (_onSwitchChangeListener != null) {
                            _onSwitchChangeListener.OnSwitchChange(true);
                        }
                    }
                }, 10);
            }
        }
    }

    /**
     *  设置开关状态，并滚动到对应位置
     * @param on
     */
    public void setOn(boolean on) {
        // Updates the state without notifying the listener. The scroll is posted, and it is
        // skipped when init has not yet created the strips.
        this.on = on;
        if (on) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null && background != null) {
                        handler.fullScroll(View.FOCUS_LEFT);
                        background.fullScroll(View.FOCUS_LEFT);
                    }
                }
            }, 10);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null && background != null) {
                        handler.fullScroll(View.FOCUS_RIGHT);
                        background.fullScroll(View.FOCUS_RIGHT);
                    }
                }
            }, 10);
        }

    }

    public interface OnSwitchChangeListener {
        public void OnSwitchChange(boolean isOpen);
    }

}
