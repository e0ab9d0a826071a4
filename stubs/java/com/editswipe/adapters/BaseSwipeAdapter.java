package com.editswipe.adapters;

import android.view.View;
import android.view.ViewGroup;

import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import com.daimajia.swipe.SwipeItemManager;
import com.daimajia.swipe.SwipeLayout;
import com.editswipe.util.Attributes;

/**
 * Working replacement for the editing copy of the swipe-layout library, written for this project
 * from its callers: the sectioned form of com.daimajia.swipe.adapters.BaseSwipeAdapter, for a
 * PinnedHeaderPullToRefreshListView. Each item row holds a SwipeLayout; a row is built by
 * generateView and filled by fillValues, and com.daimajia.swipe's item manager keeps each item's
 * open state.
 */
public abstract class BaseSwipeAdapter extends PinnedHeaderListSectionedBaseAdapter {

    private final SwipeItemManager itemManager = new SwipeItemManager();

    /** The data shown by an item row. */
    public abstract Object getItemData(int section, int position);

    /** The id of the SwipeLayout inside the row of the given item. */
    public abstract int getSwipeLayoutResourceId(int section, int position);

    public abstract View generateView(int section, int position, ViewGroup parent);

    public abstract void fillValues(int section, int position, View convertView);

    @Override
    public final View getItemView(int section, int position, View convertView, ViewGroup parent) {
        int swipeLayoutId = getSwipeLayoutResourceId(section, position);
        View view = convertView;
        // Sections may use rows of different layouts: a row without this item's swipe layout is
        // not reused.
        if (view == null || view.findViewById(swipeLayoutId) == null) {
            view = generateView(section, position, parent);
        }
        View swipe = view.findViewById(swipeLayoutId);
        if (swipe instanceof SwipeLayout) {
            itemManager.bind((SwipeLayout) swipe, itemKey(section, position));
        }
        fillValues(section, position, view);
        return view;
    }

    private static Long itemKey(int section, int position) {
        return ((long) section << 32) | (position & 0xffffffffL);
    }

    public void setMode(Attributes.Mode mode) {
        itemManager.setMode(mode == null ? null : mode.toSwipeMode());
    }

    public boolean isOpen(int section, int position) {
        return itemManager.isOpen(itemKey(section, position));
    }

    public void closeAllItems() {
        itemManager.closeAllItems();
    }

    /** Items may have moved: every row is closed before the list is redrawn. */
    public void notifyDatasetChanged() {
        itemManager.closeAllItems();
        notifyDataSetChanged();
    }
}
