package mimeno.wishingwell.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The places a search for an address found: each row shows the place's name and its street.
 */
public class AddAddressAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PoiItem> poiItems = new ArrayList<PoiItem>();

    public AddAddressAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Replaces the places shown; null shows none.
     */
    public void setData(List<PoiItem> poiItems) {
        this.poiItems = poiItems == null ? new ArrayList<PoiItem>() : poiItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poiItems.size();
    }

    @Override
    public PoiItem getItem(int position) {
        return poiItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_address_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.address_item_title);
            holder.snippet = (TextView) convertView.findViewById(R.id.address_item_snippet);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiItem poiItem = getItem(position);
        holder.title.setText(poiItem.getTitle());
        holder.snippet.setText(poiItem.getSnippet());
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView snippet;
    }
}
