package mimeno.wishingwell.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import mimeno.wishingwell.ui.R;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag control for the approver list: any approver row starts a drag on touch, and the floating
 * row stays between the first row and the "add approver" row after the last approver (the
 * divider position, kept up to date as approvers are removed).
 */
public class SectionController extends DragSortController {

    private DragSortListView mDslv;
    private ApproveAdapter mAdapter;
    private int mDivPos;

    public SectionController(DragSortListView dslv, ApproveAdapter adapter, Activity activity) {
        super(dslv, 0, DragSortController.ON_DOWN, 0);
        mDslv = dslv;
        mAdapter = adapter;
        mDivPos = adapter.getDivPosition();
        setRemoveEnabled(false);
        setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    public void setmDivPos(int divPos) {
        mDivPos = divPos;
    }

    /**
     * The approver row under the touch, or MISS on the "add approver" row or outside the rows.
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
     * Keeps the floating row below the top of the first row and above the "add approver" row, as
     * far as those rows are on screen.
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
