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
 * its callers: the row at the end of a list that loads the next page. It can be hidden (no height)
 * and shown again, and its state tells what a tap on it would do.
 */
public class AbListViewFooter extends LinearLayout {

    /** More may follow: a tap loads it. */
    public static final int STATE_NORMAL = 1;
    /** The next page is being loaded. */
    public static final int STATE_LOADING = 2;
    /** The last load brought nothing new. */
    public static final int STATE_NO_MORE = 3;
    /** The list is empty. */
    public static final int STATE_EMPTY = 4;

    private final LinearLayout content;
    private final ProgressBar progress;
    private final TextView tip;
    private final int footerHeight;
    private int state;

    public AbListViewFooter(Context context) {
        super(context);
        setOrientation(VERTICAL);

        int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams progressParams = new LayoutParams(2 * padding, 2 * padding);
        progressParams.rightMargin = padding;
        content.addView(progress, progressParams);
        tip = new TextView(context);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        content.addView(tip);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setState(STATE_NORMAL);

        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        footerHeight = content.getMeasuredHeight();
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public int getState() {
        return state;
    }

    /**
     * @param state STATE_NORMAL, STATE_LOADING, STATE_NO_MORE or STATE_EMPTY
     */
    public void setState(int state) {
        this.state = state;
        progress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        switch (state) {
            case STATE_LOADING:
                tip.setText("Loading...");
                break;
            case STATE_NO_MORE:
                tip.setText("No more data");
                break;
            case STATE_EMPTY:
                tip.setText("No data");
                break;
            default:
                tip.setText("Load more");
                break;
        }
    }

    /** Takes the row out of sight without removing it from the list. */
    public void hide() {
        content.setVisibility(View.GONE);
        setHeight(0);
    }

    public void show() {
        content.setVisibility(View.VISIBLE);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
