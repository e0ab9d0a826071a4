package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * A pull-to-refresh list of sections (a PinnedHeaderListSectionedBaseAdapter) whose top
 * section's header stays pinned above the rows while they scroll, pushed up by the next one.
 */
public class PinnedHeaderPullToRefreshListView extends PullToRefreshListView {

    public PinnedHeaderPullToRefreshListView(Context context) {
        super(context);
    }

    public PinnedHeaderPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createListView(Context context, AttributeSet attrs) {
        return new MyPinnedHeaderListView(context, attrs);
    }

    /**
     * The list inside: draws the pinned header over its rows.
     */
    public static class MyPinnedHeaderListView extends ListView {

        private View pinnedHeader;
        private int pinnedSection = -1;
        private int pinnedOffset;

        public MyPinnedHeaderListView(Context context) {
            super(context);
        }

        public MyPinnedHeaderListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private PinnedHeaderListSectionedBaseAdapter sectionedAdapter() {
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            return adapter instanceof PinnedHeaderListSectionedBaseAdapter
                    ? (PinnedHeaderListSectionedBaseAdapter) adapter : null;
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            pinnedHeader = null;
            pinnedSection = -1;
            super.setAdapter(adapter);
        }

        @Override
        protected void handleDataChanged() {
            super.handleDataChanged();
            pinnedSection = -1;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            PinnedHeaderListSectionedBaseAdapter adapter = sectionedAdapter();
            int position = getFirstVisiblePosition() - getHeaderViewsCount();
            if (adapter == null || adapter.getCount() == 0 || position < 0 || position >= adapter.getCount()
                    || getChildCount() == 0) {
                return;
            }
            int section = adapter.getSectionForPosition(position);
            if (section != pinnedSection || pinnedHeader == null) {
                pinnedHeader = adapter.getSectionHeaderView(section, pinnedHeader, this);
                pinnedSection = section;
            }
            if (pinnedHeader == null) {
                return;
            }
            measureHeader(pinnedHeader);
            int headerHeight = pinnedHeader.getMeasuredHeight();
            pinnedOffset = 0;
            for (int i = 0; i < getChildCount(); i++) {
                int childPosition = position + i;
                if (childPosition >= adapter.getCount()) {
                    break;
                }
                if (i > 0 && adapter.isSectionHeader(childPosition)) {
                    View next = getChildAt(i);
                    if (next.getTop() < headerHeight) {
                        pinnedOffset = next.getTop() - headerHeight;
                    }
                    break;
                }
            }
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedHeader.getMeasuredWidth(), headerHeight);
            pinnedHeader.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        private void measureHeader(View header) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }
}
