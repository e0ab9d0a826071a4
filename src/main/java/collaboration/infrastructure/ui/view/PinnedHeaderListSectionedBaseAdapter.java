package collaboration.infrastructure.ui.view;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of a list made of sections, each a header row followed by its item rows. Subclasses
 * give the sections and their items; the list positions are worked out here. A
 * PinnedHeaderPullToRefreshListView keeps the header of the top section pinned above the rows.
 */
public abstract class PinnedHeaderListSectionedBaseAdapter extends BaseAdapter {

    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    private final SparseArray<Integer> sectionCache = new SparseArray<Integer>();
    private final SparseArray<Integer> positionInSectionCache = new SparseArray<Integer>();
    private final SparseArray<Integer> sectionCountCache = new SparseArray<Integer>();
    private int count = -1;
    private int sectionCount = -1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        clearCaches();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        clearCaches();
        super.notifyDataSetInvalidated();
    }

    private void clearCaches() {
        sectionCache.clear();
        positionInSectionCache.clear();
        sectionCountCache.clear();
        count = -1;
        sectionCount = -1;
    }

    @Override
    public final int getCount() {
        if (count >= 0) {
            return count;
        }
        int total = 0;
        for (int section = 0; section < internalSectionCount(); section++) {
            total += internalCountForSection(section) + 1;
        }
        count = total;
        return total;
    }

    @Override
    public final Object getItem(int position) {
        int positionInSection = getPositionInSectionForPosition(position);
        return positionInSection < 0 ? null : getItem(getSectionForPosition(position), positionInSection);
    }

    @Override
    public final long getItemId(int position) {
        int positionInSection = getPositionInSectionForPosition(position);
        return positionInSection < 0 ? -1 : getItemId(getSectionForPosition(position), positionInSection);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeader(position)) {
            return getSectionHeaderView(getSectionForPosition(position), convertView, parent);
        }
        return getItemView(getSectionForPosition(position), getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    /**
     * Whether the row at the list position is a section header.
     */
    public final boolean isSectionHeader(int position) {
        int sectionStart = 0;
        for (int section = 0; section < internalSectionCount(); section++) {
            if (position == sectionStart) {
                return true;
            }
            if (position < sectionStart) {
                return false;
            }
            sectionStart += internalCountForSection(section) + 1;
        }
        return false;
    }

    /**
     * The section the row at the list position is in (its header included).
     */
    public final int getSectionForPosition(int position) {
        Integer cached = sectionCache.get(position);
        if (cached != null) {
            return cached;
        }
        int sectionStart = 0;
        for (int section = 0; section < internalSectionCount(); section++) {
            int sectionEnd = sectionStart + internalCountForSection(section) + 1;
            if (position >= sectionStart && position < sectionEnd) {
                sectionCache.put(position, section);
                return section;
            }
            sectionStart = sectionEnd;
        }
        return 0;
    }

    /**
     * The index within its section of the item at the list position; -1 for a section header.
     */
    public int getPositionInSectionForPosition(int position) {
        Integer cached = positionInSectionCache.get(position);
        if (cached != null) {
            return cached;
        }
        int sectionStart = 0;
        for (int section = 0; section < internalSectionCount(); section++) {
            int sectionEnd = sectionStart + internalCountForSection(section) + 1;
            if (position >= sectionStart && position < sectionEnd) {
                int positionInSection = position - sectionStart - 1;
                positionInSectionCache.put(position, positionInSection);
                return positionInSection;
            }
            sectionStart = sectionEnd;
        }
        return 0;
    }

    private int internalSectionCount() {
        if (sectionCount < 0) {
            sectionCount = getSectionCount();
        }
        return sectionCount;
    }

    private int internalCountForSection(int section) {
        Integer cached = sectionCountCache.get(section);
        if (cached != null) {
            return cached;
        }
        int countForSection = getCountForSection(section);
        sectionCountCache.put(section, countForSection);
        return countForSection;
    }
}
