package mimeno.taskforce.ui.view.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose cells can be reordered by dragging while it is in edit mode: a touch on a cell the
 * adapter lets move picks it up, and as the finger passes over another movable cell the two
 * places are exchanged through the adapter's reorderItems. Out of edit mode it is a plain grid.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    private boolean mIsEditMode = false;
    private int mDragPosition = INVALID_POSITION;
    private OnDragListener mDragListener;
    private OnEditModeChangeListener mEditModeChangeListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DynamicGridAdapterInterface) {
            setNumColumns(((DynamicGridAdapterInterface) adapter).getColumnCount());
        }
    }

    public void setOnDragListener(OnDragListener dragListener) {
        mDragListener = dragListener;
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener editModeChangeListener) {
        mEditModeChangeListener = editModeChangeListener;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void startEditMode() {
        setEditMode(true);
    }

    public void stopEditMode() {
        mDragPosition = INVALID_POSITION;
        setEditMode(false);
    }

    private void setEditMode(boolean editMode) {
        mIsEditMode = editMode;
        if (mEditModeChangeListener != null) {
            mEditModeChangeListener.onEditModeChanged(editMode);
        }
    }

    private DynamicGridAdapterInterface getDynamicAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DynamicGridAdapterInterface ? (DynamicGridAdapterInterface) adapter : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DynamicGridAdapterInterface adapter = getDynamicAdapter();
        if (!mIsEditMode || adapter == null) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (position != INVALID_POSITION && adapter.canReorder(position)) {
                    mDragPosition = position;
                    if (mDragListener != null) {
                        mDragListener.onDragStarted(position);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION) {
                    if (position != INVALID_POSITION && position != mDragPosition && adapter.canReorder(position)) {
                        adapter.reorderItems(mDragPosition, position);
                        if (mDragListener != null) {
                            mDragListener.onDragPositionsChanged(mDragPosition, position);
                        }
                        mDragPosition = position;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragPosition != INVALID_POSITION) {
                    mDragPosition = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
