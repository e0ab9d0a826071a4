package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid that takes the full height of its rows, for use inside a scrolling layout. While it
 * measures, isOnMeasure() is true, so that an adapter may skip binding rows only measured; a
 * row the adapter leaves unmade then is asked for again. A touch that falls on no item can be
 * heard through an OnTouchInvalidPositionListener.
 */
public class ExGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * The touch (a MotionEvent action) fell on no item; true when it is handled.
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private boolean onMeasure;
    private ListAdapter adapter;
    private OnTouchInvalidPositionListener onTouchInvalidPositionListener;

    public ExGridView(Context context) {
        super(context);
    }

    public ExGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isOnMeasure() {
        return onMeasure;
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        onTouchInvalidPositionListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new MeasureAwareAdapter(adapter));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onMeasure = true;
        try {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } finally {
            onMeasure = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchInvalidPositionListener != null && isEnabled()
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION
                && onTouchInvalidPositionListener.onTouchInvalidPosition(event.getActionMasked())) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hands every call on to the grid's adapter; a row it does not make while the grid measures
     * is asked for again as for a layout.
     */
    private class MeasureAwareAdapter implements ListAdapter {

        private final ListAdapter inner;

        MeasureAwareAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inner.getView(position, convertView, parent);
            if (view == null && onMeasure) {
                onMeasure = false;
                try {
                    view = inner.getView(position, convertView, parent);
                } finally {
                    onMeasure = true;
                }
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
