package mimeno.datacube.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of properties of which one is chosen; the chosen one is drawn selected.
 */
public class AnalysisPropertyFilterAdapter extends BaseAdapter {

    public static class ReportMetadataPropertiesSelect {
        public ReportMetadataProperties reportMetadataProperties;
        public boolean selected;
    }

    private final Context context;
    private final List<ReportMetadataPropertiesSelect> items = new ArrayList<ReportMetadataPropertiesSelect>();

    public AnalysisPropertyFilterAdapter(Context context) {
        this.context = context;
    }

    /**
     * The properties, with the one equal to selected chosen.
     */
    public void setData(List<ReportMetadataProperties> properties, ReportMetadataProperties selected) {
        items.clear();
        for (ReportMetadataProperties property : properties) {
            ReportMetadataPropertiesSelect item = new ReportMetadataPropertiesSelect();
            item.reportMetadataProperties = property;
            item.selected = property == selected;
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void setSelected(ReportMetadataPropertiesSelect selectedItem) {
        for (ReportMetadataPropertiesSelect item : items) {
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
        ReportMetadataPropertiesSelect item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.tvName);
        name.setText(item.reportMetadataProperties.getDisplayName());
        name.setSelected(item.selected);
        return convertView;
    }
}
