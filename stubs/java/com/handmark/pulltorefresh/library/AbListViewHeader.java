package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Working replacement for this fork of the pull-to-refresh library, written for this project from
 * its callers: the row shown while a list is pulled past its start (or, built for the end, past its
 * end). Its visible height follows the finger; its state says whether letting go refreshes.
 */
public class AbListViewHeader extends LinearLayout {

    /** Pulled less than the row's height: letting go only hides it. */
    public static final int STATE_NORMAL = 0;
    /** Pulled the full height: letting go refreshes. */
    public static final int STATE_READY = 1;
    /** Refreshing until the list says it is done. */
    public static final int STATE_REFRESHING = 2;

    private final boolean atEnd;
    private final LinearLayout content;
    private final ProgressBar progress;
    private final TextView tip;
    private final TextView lastUpdated;
    private final int headerHeight;
    private int state = -1;

    public AbListViewHeader(Context context) {
        this(context, false);
    }

    /**
     * @param atEnd true for the row below a list, pulled up to load more.
     */
    AbListViewHeader(Context context, boolean atEnd) {
        super(context);
        this.atEnd = atEnd;
        setOrientation(VERTICAL);
        setGravity(atEnd ? Gravity.TOP : Gravity.BOTTOM);

        int padding = dp(10);
        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(View.GONE);
        LayoutParams progressParams = new LayoutParams(dp(20), dp(20));
        progressParams.rightMargin = padding;
        content.addView(progress, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        tip = new TextView(context);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(tip);
        lastUpdated = new TextView(context);
        lastUpdated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lastUpdated.setVisibility(View.GONE);
        texts.addView(lastUpdated);
        content.addView(texts);

        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setState(STATE_NORMAL);

        // The full height is the content's own height, measured once with room for both lines of
        // text so the row does not grow when a last-updated label is added later.
        lastUpdated.setText(" ");
        lastUpdated.setVisibility(View.VISIBLE);
        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = content.getMeasuredHeight();
        lastUpdated.setVisibility(View.GONE);
        content.setMinimumHeight(headerHeight);

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The height at which letting go refreshes. */
    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getVisiableHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params == null ? getHeight() : Math.max(params.height, 0);
    }

    public void setVisiableHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = Math.max(height, 0);
        setLayoutParams(params);
    }

    public int getState() {
        return state;
    }

    /**
     * @param state STATE_NORMAL, STATE_READY or STATE_REFRESHING
     */
    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (state) {
            case STATE_READY:
                progress.setVisibility(View.GONE);
                tip.setText(atEnd ? "Release to load more" : "Release to refresh");
                break;
            case STATE_REFRESHING:
                progress.setVisibility(View.VISIBLE);
                tip.setText("Loading...");
                break;
            default:
                progress.setVisibility(View.GONE);
                tip.setText(atEnd ? "Pull up to load more" : "Pull down to refresh");
                break;
        }
    }

    /** Shows a second line, such as the time of the last refresh; empty hides it. */
    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdated.setText(label);
        lastUpdated.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
