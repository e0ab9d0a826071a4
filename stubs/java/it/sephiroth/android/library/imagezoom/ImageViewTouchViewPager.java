package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Working replacement for the pager that comes with the image-zoom library (the library itself,
 * ImageViewTouch, is served), written for this project from its callers: a ViewPager that leaves a
 * horizontal drag to a zoomed-in ImageViewTouch page while that image can still scroll that way,
 * and turns the page only once the image's edge is reached.
 */
public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context) {
        super(context);
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
        if (view instanceof ImageViewTouch) {
            return ((ImageViewTouch) view).canScroll(dx);
        }
        return super.canScroll(view, checkView, dx, x, y);
    }
}
