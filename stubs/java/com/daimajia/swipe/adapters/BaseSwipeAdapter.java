package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeItemManager;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

/**
 * Working replacement for the swipe-layout library, written for this project from its callers:
 * a list adapter whose rows hold a SwipeLayout. A row is built once by generateView and filled by
 * fillValues for each item it shows; the adapter keeps each item's open state.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final SwipeItemManager itemManager = new SwipeItemManager();

    /** The id of the SwipeLayout inside the row of the given item. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        View swipe = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof SwipeLayout) {
            itemManager.bind((SwipeLayout) swipe, position);
        }
        fillValues(position, view);
        return view;
    }

    public Attributes.Mode getMode() {
        return itemManager.getMode();
    }

    public void setMode(Attributes.Mode mode) {
        itemManager.setMode(mode);
    }

    public boolean isOpen(int position) {
        return itemManager.isOpen(position);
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
