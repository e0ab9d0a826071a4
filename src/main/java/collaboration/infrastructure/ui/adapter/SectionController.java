package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import collaboration.infrastructure.ui.R;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag control for the department sort list, whose rows are a header, the departments, a second
 * header, then the users. A drag starts on any department or user row, never on a header, and its
 * floating row is held inside the section it started in, so departments and users are sorted
 * apart.
 */
public class SectionController extends DragSortController {

    private DragSortListView mDslv;
    private EditDepartmentSortAdapter mAdapter;
    /** The row count of the whole list: the end of the users section. */
    private int mDivPos;
    private int mOrigin = -1;

    public SectionController(DragSortListView dslv, EditDepartmentSortAdapter adapter, Activity activity) {
        super(dslv, 0, DragSortController.ON_DOWN, 0);
        mDslv = dslv;
        mAdapter = adapter;
        setRemoveEnabled(false);
        setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    public void setmDivPos(int divPos) {
        mDivPos = divPos;
    }

    private int getDepartmentCount() {
        return mAdapter.getArrayDirectoryOrganizations().size();
    }

    private boolean isHeader(int position) {
        return position == 0 || position == getDepartmentCount() + 1;
    }

    /**
     * The row under the touch, or MISS on a header or outside the rows.
     */
    @Override
    public int startDragPosition(MotionEvent ev) {
        int position = mDslv.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == DragSortListView.INVALID_POSITION || position >= mDivPos || isHeader(position)) {
            return MISS;
        }
        return position;
    }

    @Override
    public View onCreateFloatView(int position) {
        mOrigin = position;
        return super.onCreateFloatView(position);
    }

    /**
     * Keeps the floating row between the header above its section and the section's last row,
     * as far as those rows are on screen.
     */
    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
        int departmentCount = getDepartmentCount();
        int sectionHeader;
        int sectionEnd;
        if (mOrigin <= departmentCount) {
            sectionHeader = 0;
            sectionEnd = departmentCount;
        } else {
            sectionHeader = departmentCount + 1;
            sectionEnd = mDivPos - 1;
        }
        int first = mDslv.getFirstVisiblePosition();
        int last = mDslv.getLastVisiblePosition();
        if (sectionHeader >= first && sectionHeader <= last) {
            int top = mDslv.getChildAt(sectionHeader - first).getBottom();
            if (position.y < top) {
                position.y = top;
            }
        }
        if (sectionEnd >= first && sectionEnd <= last) {
            int bottom = mDslv.getChildAt(sectionEnd - first).getBottom() - floatView.getHeight();
            if (position.y > bottom) {
                position.y = bottom;
            }
        }
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        super.onDestroyFloatView(floatView);
        mOrigin = -1;
    }
}
