package mimeno.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.entity.CorporationEntity;

import java.util.List;

/**
 * Lists the corporations a name search found: each row shows the name, with the alias under it
 * when there is one. A null list shows no rows.
 */
public class CorporationListAdapter extends BaseAdapter {

    private Context context;
    private List<CorporationEntity> corporations;

    public CorporationListAdapter(Context context, List<CorporationEntity> corporations) {
        this.context = context;
        this.corporations = corporations;
    }

    @Override
    public int getCount() {
        return corporations == null ? 0 : corporations.size();
    }

    @Override
    public Object getItem(int position) {
        return corporations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.corporation_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.corporation_list_item_name);
            holder.alias = (TextView) convertView.findViewById(R.id.corporation_list_item_alias);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CorporationEntity corporation = corporations.get(position);
        holder.name.setText(corporation.name);
        if (TextUtils.isEmpty(corporation.alias)) {
            holder.alias.setVisibility(View.GONE);
        } else {
            holder.alias.setVisibility(View.VISIBLE);
            holder.alias.setText(corporation.alias);
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView alias;
    }
}
