package mimeno.taskforce.ui.view.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a DynamicGridView over a list of items. The adapter works on the list it was last
 * given (set), so a screen keeping that list sees every reorder, removal and addition. Item ids
 * follow the items, not their places, so the grid can tell which item moved.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
    private Context mContext;
    private List<Object> mItems;
    private int mColumnCount;

    @SuppressWarnings("unchecked")
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mItems = (List<Object>) items;
        mColumnCount = columnCount;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * From now on the adapter works on the given list itself.
     */
    @SuppressWarnings("unchecked")
    public void set(List<?> items) {
        mItems = (List<Object>) items;
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void add(List<?> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position < mItems.size() ? System.identityHashCode(mItems.get(position)) : -1 - position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        notifyDataSetChanged();
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    /**
     * Moves the item at originalPosition to newPosition; the items between shift by one.
     */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < mItems.size()) {
            Object item = mItems.remove(originalPosition);
            mItems.add(newPosition, item);
            notifyDataSetChanged();
        }
    }
}
