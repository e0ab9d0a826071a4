package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.datacube.entity.Sort;
import mimeno.datacube.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sorts to choose from, of which one is chosen; the chosen one is drawn selected.
 */
public class AnalysisSortFilterAdapter extends BaseAdapter {

    public static class SortSelected {
        public Sort sort;
        public boolean selected;
    }

    private final Context context;
    private final List<SortSelected> items = new ArrayList<SortSelected>();

    public AnalysisSortFilterAdapter(Context context) {
        this.context = context;
    }

    /**
     * The sorts, with the one on the same property as selected chosen.
     */
    public void setData(List<Sort> sorts, Sort selected) {
        items.clear();
        for (Sort sort : sorts) {
            SortSelected item = new SortSelected();
            item.sort = sort;
            item.selected = sort.equals(selected);
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void setSelected(SortSelected selectedItem) {
        for (SortSelected item : items) {
            item.selected = item == selectedItem;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dc_filter_gridview_item, parent, false);
        }
        SortSelected item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.tvName);
        name.setText(item.sort.getSortName());
        name.setSelected(item.selected);
        return convertView;
    }
}
