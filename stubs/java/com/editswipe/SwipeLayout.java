package com.editswipe;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Working replacement for the editing copy of the swipe-layout library, written for this project
 * from its callers: the same layout as com.daimajia.swipe.SwipeLayout, which does the work.
 */
public class SwipeLayout extends com.daimajia.swipe.SwipeLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
