package com.baoyz.swipemenulistview;

import android.content.Context;

/**
 * Working replacement for the swipe-menu list library, written for this project from its callers:
 * one button of a row's menu - its background, width in pixels and title.
 */
public class SwipeMenuItem {

    private final Context context;
    private int backgroundResource;
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setBackground(int resourceId) {
        backgroundResource = resourceId;
    }

    public int getBackground() {
        return backgroundResource;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** In sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }
}
