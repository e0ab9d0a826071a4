package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over its own list of items, each row inflated from one layout and filled by
 * convert; every change redraws the list.
 */
public abstract class DCAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutId;
    private final ArrayList<T> data = new ArrayList<T>();

    public DCAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public DCAdapter(Context context, List<T> list, int layoutId) {
        this(context, layoutId);
        if (list != null) {
            data.addAll(list);
        }
    }

    public abstract void convert(BaseViewHolder holder, T item, int position);

    public Context getContext() {
        return context;
    }

    /**
     * The adapter's own list; changing it directly needs a notifyDataSetChanged.
     */
    public List<T> getData() {
        return data;
    }

    /**
     * Replaces the items with those of the list; null leaves the adapter empty.
     */
    public void setData(List<T> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addAll(int position, List<T> list) {
        if (list != null) {
            data.addAll(position, list);
        }
        notifyDataSetChanged();
    }

    public void add(T item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        data.add(position, item);
        notifyDataSetChanged();
    }

    public T remove(int position) {
        T item = data.remove(position);
        notifyDataSetChanged();
        return item;
    }

    public void replace(int position, T item) {
        data.set(position, item);
        notifyDataSetChanged();
    }

    /**
     * Puts the item in place of the equal one; nothing changes when there is none.
     */
    public void replace(T item) {
        int position = data.indexOf(item);
        if (position >= 0) {
            replace(position, item);
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = BaseViewHolder.get(context, convertView, parent, layoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }
}
