package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import mimeno.taskforce.ui.R;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag control for the check point sort list: any check point row starts a drag on touch, and
 * the floating row stays between the first row and the split line after the last check point
 * (the divider position, kept up to date as rows are removed).
 */
public class SectionController extends DragSortController {

    private DragSortListView mDslv;
    private TodoListDragSortAdapter mAdapter;
    private int mDivPos;

    public SectionController(DragSortListView dslv, TodoListDragSortAdapter adapter, Activity activity) {
        super(dslv, 0, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
        mDslv = dslv;
        mAdapter = adapter;
        mDivPos = adapter.getDivPosition();
        setRemoveEnabled(true);
        setBackgroundColor(activity.getResources().getColor(R.color.todo_list_drag_float_color));
    }

    public void setmDivPos(int divPos) {
        mDivPos = divPos;
    }

    /**
     * The row under the touch, or MISS outside the check point rows.
     */
    @Override
    public int startDragPosition(MotionEvent ev) {
        int position = mDslv.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == DragSortListView.INVALID_POSITION || position >= mDivPos || position >= mAdapter.getCount()) {
            return MISS;
        }
        return position;
    }

    /**
     * Keeps the floating row below the top of the first row and above the split line, as far as
     * those rows are on screen.
     */
    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
        int first = mDslv.getFirstVisiblePosition();
        int last = mDslv.getLastVisiblePosition();
        if (first == 0 && mDslv.getChildCount() > 0) {
            int top = mDslv.getChildAt(0).getTop();
            if (position.y < top) {
                position.y = top;
            }
        }
        int lastRow = mDivPos - 1;
        if (lastRow >= first && lastRow <= last) {
            View lastView = mDslv.getChildAt(lastRow - first);
            if (lastView != null) {
                int bottom = lastView.getBottom() - floatView.getHeight();
                if (position.y > bottom) {
                    position.y = bottom;
                }
            }
        }
    }
}
