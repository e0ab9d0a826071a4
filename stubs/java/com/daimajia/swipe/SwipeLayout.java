package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Working replacement for the swipe-layout library, written for this project from its callers.
 * A frame whose last child (the surface) can be dragged to the left, pulling its first child (the
 * bottom view, typically a row of buttons) in from the right edge behind it.
 * A tap on a row that is not open is passed on as the list's item click; with click-to-close a
 * tap on an open row closes it.
 */
public class SwipeLayout extends FrameLayout {

    /** Told when a layout starts to open, when it has opened and when it has closed again. */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final int ANIMATION_DURATION = 200;

    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final java.util.List<SwipeListener> swipeListeners = new java.util.ArrayList<SwipeListener>();

    /** How far the surface is moved to the left, from 0 (closed) to the bottom view's width. */
    private int offset;
    private boolean opened;
    /** Set from the start of an opening until the surface comes to rest. */
    private boolean opening;
    private boolean clickToClose;
    private Interpolator openInterpolator = new DecelerateInterpolator();
    private Interpolator closeInterpolator = new DecelerateInterpolator();
    private ValueAnimator animator;

    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;
    private boolean tracking;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public boolean isClickToClose() {
        return clickToClose;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    /** The dragged child: the last one. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The uncovered child: the first one, when there are two or more. */
    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        if (getBottomView() == null) {
            return;
        }
        if (!opened) {
            dispatchStartOpen();
        }
        if (smooth && isLaidOut()) {
            animateTo(getDragDistance(), openInterpolator);
        } else {
            cancelAnimation();
            setOffset(getDragDistance());
            settle(true);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        if (smooth && isLaidOut() && offset != 0) {
            animateTo(0, closeInterpolator);
        } else {
            cancelAnimation();
            setOffset(0);
            settle(false);
        }
    }

    private void dispatchStartOpen() {
        opening = true;
        for (SwipeListener listener : new java.util.ArrayList<SwipeListener>(swipeListeners)) {
            listener.onStartOpen(this);
        }
    }

    /**
     * Called when the surface has come to rest: reports that it opened, or that it closed after
     * being open or starting to open.
     */
    private void settle(boolean nowOpened) {
        boolean wasOpening = opening;
        opening = false;
        if (nowOpened == opened && (nowOpened || !wasOpening)) {
            return;
        }
        opened = nowOpened;
        for (SwipeListener listener : new java.util.ArrayList<SwipeListener>(swipeListeners)) {
            if (nowOpened) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    private void setOffset(int newOffset) {
        int limit = getDragDistance();
        offset = Math.max(0, Math.min(newOffset, limit));
        layoutSurface();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void animateTo(final int target, Interpolator interpolator) {
        cancelAnimation();
        final ValueAnimator next = ValueAnimator.ofInt(offset, target);
        next.setDuration(ANIMATION_DURATION);
        next.setInterpolator(interpolator);
        next.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        next.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == next) {
                    animator = null;
                    setOffset(target);
                    settle(target != 0);
                }
            }
        });
        animator = next;
        next.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (opened && animator == null && !dragging) {
            offset = getDragDistance();
        }
        layoutSurface();
    }

    private void layoutSurface() {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        surface.layout(getPaddingLeft() - offset, getPaddingTop(),
                width - getPaddingRight() - offset, height - getPaddingBottom());
        if (bottom != null) {
            // The bottom view follows the surface's right edge, so it never lies under the surface
            // where it could take the surface's touches.
            int bottomLeft = width - getPaddingRight() - offset;
            bottom.layout(bottomLeft, getPaddingTop(), bottomLeft + bottom.getMeasuredWidth(),
                    height - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getBottomView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                // A touch while the surface is moving catches it where it is.
                if (animator != null) {
                    cancelAnimation();
                    dragging = true;
                    disallowParentIntercept();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                trackMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    stopTracking();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getBottomView() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                trackMove(event);
                if (dragging) {
                    setOffset(downOffset + Math.round(downX - event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                if (dragging) {
                    finishDrag();
                } else if (tracking) {
                    onTap();
                }
                stopTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    finishDrag();
                }
                stopTracking();
                return true;
        }
        return false;
    }

    private void startTracking(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downOffset = offset;
        dragging = false;
        tracking = true;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    private void trackMove(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        if (dragging || !tracking) {
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            // Only a drag to the left may start on a closed row, and only one to the right on an
            // open row.
            if ((dx < 0 && offset == 0 && !opened) || offset > 0) {
                dragging = true;
                downX = event.getX();
                downOffset = offset;
                disallowParentIntercept();
                if (!opened) {
                    dispatchStartOpen();
                }
            } else {
                tracking = false;
            }
        } else if (Math.abs(dy) > touchSlop) {
            tracking = false;
        }
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setPressed(false);
    }

    private void finishDrag() {
        dragging = false;
        float velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        if (velocity < -minimumFlingVelocity) {
            open(true);
        } else if (velocity > minimumFlingVelocity) {
            close(true);
        } else if (offset > getDragDistance() / 2) {
            open(true);
        } else {
            close(true);
        }
    }

    private void stopTracking() {
        tracking = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void onTap() {
        if ((offset != 0 || opened) && clickToClose) {
            close(true);
            return;
        }
        // The tap becomes the item click of the list that holds this row, directly or through
        // the row's own layout.
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            int position = adapterView.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
                return;
            }
        }
        performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
