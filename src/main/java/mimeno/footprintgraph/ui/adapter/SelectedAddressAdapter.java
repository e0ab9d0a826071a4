/*
 * Lists up to 50 map POIs as rows of title and snippet, followed by one extra prompt row. setData
 * replaces the rows and refreshes the list. setLocatedTitle names the POI whose row gets the
 * selected mark. It does not refresh by itself, so the mark changes only on the next redraw.
 * getCount, getItem and getView all treat a position at or past the POI count as the prompt row.
 */
package mimeno.footprintgraph.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.footprintgraph.ui.R;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class SelectedAddressAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private ArrayList<PoiItem> _pois = new ArrayList<PoiItem>();
    private String locatedTitle = "";

    public SelectedAddressAdapter(Context context) {
        this._inflater = LayoutInflater.from(context);
    }

    /**
     * pois must not be null. Entries are copied into _pois, so with 80 entries only the first 50
     * are kept.
     */
    public void setData(List<PoiItem> pois) {
        _pois.clear();
        if (pois.size() <= 50) {
            _pois.addAll(pois);
        } else {
            _pois.addAll(pois.subList(0, 50));
        }
        notifyDataSetChanged();
    }

    public void setLocatedTitle(String locatedTitle) {
        this.locatedTitle = locatedTitle;
    }

    @Override
    public int getCount() {
        // One more than the POI count, for the trailing prompt row. With no POIs the list still
        // shows that single row.
        return _pois.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The prompt row has no POI, so it yields null.
        return position >= _pois.size() ? null : _pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            // Views are looked up once and cached in a Holder on the row's tag, so recycled rows
            // skip findViewById.
            convertView = this._inflater.inflate(R.layout.selected_address_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.snippet = (TextView) convertView.findViewById(R.id.snippet);
            holder.selected = (ImageView) convertView.findViewById(R.id.selected_mark);
            holder.prompt = (TextView) convertView.findViewById(R.id.address_type_prompt);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Positions at or past the POI count are the prompt row. INVISIBLE keeps the hidden views'
        // space in the layout while the prompt shows.
        if (position >= _pois.size()) {
            // 最后一项
            holder.title.setVisibility(View.INVISIBLE);
            holder.snippet.setVisibility(View.INVISIBLE);
            holder.selected.setVisibility(View.INVISIBLE);
            holder.prompt.setVisibility(View.VISIBLE);
        } else {
            // Every visibility is reset because a recycled row may have been the prompt row.
            holder.title.setVisibility(View.VISIBLE);
            holder.snippet.setVisibility(View.VISIBLE);
            holder.selected.setVisibility(View.VISIBLE);
            holder.prompt.setVisibility(View.GONE);
            PoiItem poiItem = (PoiItem) _pois.get(position);
            // The mark made visible above is settled here. Only a non-empty title equal to
            // locatedTitle keeps it. An empty title clears the text and hides the mark, so no
            // recycled value remains.
            if (!TextUtils.isEmpty(poiItem.getTitle())) {
                holder.title.setText(poiItem.getTitle());
                // 与定位标题相同时显示选中标记
                if (poiItem.getTitle().equals(locatedTitle)) {
                    holder.selected.setVisibility(View.VISIBLE);
                } else {
                    holder.selected.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText("");
                holder.selected.setVisibility(View.GONE);
            }
            // An empty snippet is written as blank text, so a recycled row shows none of its
            // previous snippet.
            if (!TextUtils.isEmpty(poiItem.getSnippet())) {
                holder.snippet.setText(poiItem.getSnippet());
            } else {
                holder.snippet.setText("");
            }
        }
        return convertView;
    }

    class Holder {
        TextView title, snippet, prompt;
        ImageView selected;
    }

}
