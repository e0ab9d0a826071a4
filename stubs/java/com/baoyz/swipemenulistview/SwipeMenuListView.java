package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.daimajia.swipe.SwipeItemManager;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

/**
 * Working replacement for the swipe-menu list library, written for this project from its callers.
 * A ListView that wraps each row of its adapter in a swipe layout (com.daimajia.swipe.SwipeLayout
 * does the dragging) with a menu of buttons made by the SwipeMenuCreator; one row is open at a
 * time. A tap on a button calls the OnMenuItemClickListener; unless it returns true the row closes.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @param index the button's place in the menu
         * @return true to keep the row open
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;
    private final SwipeItemManager itemManager = new SwipeItemManager();

    public SwipeMenuListView(Context context) {
        super(context);
        itemManager.setMode(Attributes.Mode.Single);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemManager.setMode(Attributes.Mode.Single);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemManager.setMode(Attributes.Mode.Single);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** A row: the swipe layout, its menu and the adapter position it shows now. */
    private static class Row {
        SwipeLayout layout;
        FrameLayout content;
        SwipeMenu menu;
        int position;
    }

    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView == null ? null : (Row) convertView.getTag();
            if (row == null) {
                row = createRow(position);
            }
            row.position = position;
            View oldContent = row.content.getChildCount() == 0 ? null : row.content.getChildAt(0);
            View content = adapter.getView(position, oldContent, row.content);
            if (content != oldContent) {
                row.content.removeAllViews();
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                row.content.addView(content);
            }
            itemManager.bind(row.layout, position);
            return row.layout;
        }

        private Row createRow(int position) {
            Context context = getContext();
            final Row row = new Row();
            row.layout = new SwipeLayout(context);
            row.layout.setTag(row);
            if (closeInterpolator != null) {
                row.layout.setCloseInterpolator(closeInterpolator);
            }
            if (openInterpolator != null) {
                row.layout.setOpenInterpolator(openInterpolator);
            }
            row.menu = new SwipeMenu(context, getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(row.menu);
            }

            LinearLayout menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int index = 0; index < row.menu.getMenuItems().size(); index++) {
                menuView.addView(createMenuButton(row, row.menu.getMenuItems().get(index), index));
            }
            row.layout.addView(menuView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

            row.content = new FrameLayout(context);
            row.layout.addView(row.content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The row takes the content's height; the menu is stretched to it.
            row.layout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }

        private View createMenuButton(final Row row, SwipeMenuItem item, final int index) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            button.setTextColor(item.getTitleColor());
            if (item.getBackground() != 0) {
                button.setBackgroundResource(item.getBackground());
            }
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = onMenuItemClickListener != null
                            && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
                    if (!keepOpen) {
                        // Forgotten at once, so a row rebound after the adapter changed is not
                        // opened again.
                        itemManager.closeAllItems();
                    }
                }
            });
            return button;
        }
    }
}
