/*
 * Displays address types as a check list, showing each type's Chinese or English name by system
 * language, a checked or unchecked icon, and a different bottom divider on the last row.
 * setDataList keeps the caller's list by reference, so setCheck flips isCheck on the caller's own
 * objects and refreshes the view. getCheckedAddressType then collects the checked ones.
 * setDataList must come before setCheck or getCheckedAddressType, which both read the list without
 * a null check.
 */
package mimeno.footprintgraph.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.footprintgraph.ui.CheckAddressTypeActivity.AddressType;
import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.utilities.AppProfileUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressTypeAdapter extends BaseAdapter {

    private Context context;
    private List<AddressType> dataList;

    public AddressTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a row before setDataList.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Every position returns null and id 0, so callers read rows through getDataList instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Views are recycled through a ViewHolder tag, so the lookups run once per inflated row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.address_type_item, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.checkStatus = (ImageView) convertView.findViewById(R.id.check_status);
            viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            viewHolder.bottomLine2 = convertView.findViewById(R.id.bottom_line2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        AddressType addressType = dataList.get(position);
        // A Chinese system language shows cnName; any other shows enName.
        if (AppProfileUtils.systemLanguageIsCn()) {
            viewHolder.name.setText(addressType.cnName);
        } else {
            viewHolder.name.setText(addressType.enName);
        }
        
        if (addressType.isCheck) {
            viewHolder.checkStatus.setBackgroundResource(R.drawable.address_type_check);
        } else {
            viewHolder.checkStatus.setBackgroundResource(R.drawable.address_type_not_check);
        }
        
        // Both dividers are set on every bind because a recycled view may carry the other row's
        // state; only the last row shows bottomLine2.
        if (position == dataList.size() - 1) {
            viewHolder.bottomLine2.setVisibility(View.VISIBLE);
            viewHolder.bottomLine.setVisibility(View.GONE);
        } else {
            viewHolder.bottomLine2.setVisibility(View.GONE);
            viewHolder.bottomLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public List<AddressType> getDataList() {
        return dataList;
    }

    public void setDataList(List<AddressType> dataList) {
        this.dataList = dataList;
    }
    
    public List<AddressType> getCheckedAddressType() {
        List<AddressType> resultList = new ArrayList<AddressType>();
        // Throws if setDataList was never called, since the list is read without a null check.
        for (AddressType typeItem : dataList) {
            if (typeItem.isCheck) {
                resultList.add(typeItem);
            }
        }
        return resultList;
    }
    
    public void setCheck(int position) {
        // Positions at or past the end are ignored: with three types, setCheck(3) changes nothing.
        if (position < dataList.size()) {
            AddressType addressType = dataList.get(position);
            addressType.isCheck = !addressType.isCheck;
            notifyDataSetChanged();
        }
    }
    
    class ViewHolder {
        public ImageView checkStatus;
        
        public TextView name;
        
        public View bottomLine;
        public View bottomLine2;
    }

}
