package com.baoyz.swipemenulistview;

/**
 * Working replacement for the swipe-menu list library, written for this project from its callers:
 * fills the menu of each row of a SwipeMenuListView.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
