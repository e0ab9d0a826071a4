package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Working replacement for this fork of the pull-to-refresh library, written for this project from
 * its callers. A vertical layout: a header row, the refreshable view, a footer row. The two rows
 * sit outside the visible area; dragging the refreshable view down at its start (or up at its end)
 * scrolls the whole layout so the row comes into sight, and letting go once the row is fully shown
 * calls the OnRefreshListener2. The row stays, showing progress, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the refreshable view may be pulled. */
    public enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        /** The start was pulled and released: reload the newest data. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** The end was pulled and released: load what follows. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Sets the last-updated line of both rows at once. */
    public class LoadingLayoutProxy {
        public void setLastUpdatedLabel(CharSequence label) {
            header.setLastUpdatedLabel(label);
            footer.setLastUpdatedLabel(label);
        }
    }

    /** The finger travels this many pixels for each pixel the rows move. */
    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 250;

    private final T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final AbListViewHeader header;
    private final AbListViewHeader footer;
    private final LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private boolean pullingFromStart;
    private float initialY;
    private float lastY;
    private ValueAnimator scrollAnimator;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new AbListViewHeader(context, false);
        footer = new AbListViewHeader(context, true);
        // Each row is twice its content's height, so a pull can go on a little past the point at
        // which letting go refreshes.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * header.getHeaderHeight()));

        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshableViewWrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * footer.getHeaderHeight()));
        // Negative padding puts both rows outside the layout's bounds while it is not scrolled.
        setPadding(0, -2 * header.getHeaderHeight(), 0, -2 * footer.getHeaderHeight());
    }

    /** Builds the view that is pulled; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very start, so a downward pull refreshes. */
    protected boolean isReadyForPullStart() {
        return !refreshableView.canScrollVertically(-1);
    }

    /** True when the refreshable view shows its very end, so an upward pull loads more. */
    protected boolean isReadyForPullEnd() {
        return !refreshableView.canScrollVertically(1);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** The frame around the refreshable view, which also holds an empty view. */
    protected FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode == null ? Mode.DISABLED : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the header refreshing, scrolled into sight; the listener is not called. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Shows the header refreshing, as if the user had pulled it, without calling the listener:
     * the caller has already started the load it waits for.
     */
    public final void setRefreshing(boolean doScroll) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        pullingFromStart = true;
        header.setState(AbListViewHeader.STATE_REFRESHING);
        if (doScroll) {
            smoothScrollTo(-header.getHeaderHeight());
        }
    }

    /** Ends a refresh: the rows go back out of sight. */
    public final void onRefreshComplete() {
        refreshing = false;
        pulling = false;
        header.setState(AbListViewHeader.STATE_NORMAL);
        footer.setState(AbListViewHeader.STATE_NORMAL);
        smoothScrollTo(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            pulling = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    startPullIfDragged(event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }

    private void startPullIfDragged(float y) {
        float distance = y - initialY;
        if (Math.abs(distance) <= touchSlop) {
            return;
        }
        if (distance > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
            pulling = true;
            pullingFromStart = true;
        } else if (distance < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
            pulling = true;
            pullingFromStart = false;
        }
        if (pulling) {
            initialY = lastY = y;
            cancelScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, for example over an empty view.
                initialY = lastY = event.getY();
                pulling = false;
                return isReadyForPullStart() || isReadyForPullEnd();
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    startPullIfDragged(event.getY());
                }
                if (pulling) {
                    lastY = event.getY();
                    pullTo(lastY - initialY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullTo(float fingerDistance) {
        AbListViewHeader row = pullingFromStart ? header : footer;
        int limit = 2 * row.getHeaderHeight();
        int shown = Math.round(Math.min(Math.max(pullingFromStart ? fingerDistance : -fingerDistance, 0) / FRICTION, limit));
        scrollTo(0, pullingFromStart ? -shown : shown);
        row.setState(shown >= row.getHeaderHeight() ? AbListViewHeader.STATE_READY : AbListViewHeader.STATE_NORMAL);
    }

    private void release() {
        AbListViewHeader row = pullingFromStart ? header : footer;
        if (row.getState() != AbListViewHeader.STATE_READY) {
            smoothScrollTo(0);
            return;
        }
        refreshing = true;
        row.setState(AbListViewHeader.STATE_REFRESHING);
        smoothScrollTo(pullingFromStart ? -row.getHeaderHeight() : row.getHeaderHeight());
        if (onRefreshListener != null) {
            if (pullingFromStart) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    private void cancelScroll() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
    }

    private void smoothScrollTo(int y) {
        cancelScroll();
        if (getScrollY() == y) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(SCROLL_DURATION);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }
}
