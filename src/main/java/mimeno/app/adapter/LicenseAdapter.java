/*
 * Shows license subscriptions in an expandable list of at most two groups, with non-expired items
 * under key false and expired ones under key true. Group 0 always reads the false list and group 1
 * the true list, whatever setData stored. Group rows show only a heading, and child rows add the
 * remaining days for non-expired items. Observer registration does nothing, so the adapter never
 * tells the list view itself that its data changed.
 */
package mimeno.app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.invokeitems.LicenseReminder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseAdapter implements ExpandableListAdapter {


    private Context context;

    /**
     * Keyed by whether the items are expired. Each key is present only after a non-empty list was
     * given for it.
     */
    Map<Boolean, List<LicenseReminder.SubscriptionsItem>> maps = new HashMap<Boolean, List<LicenseReminder.SubscriptionsItem>>();

    public LicenseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null or empty lists are skipped rather than stored, and keys are never removed. A later call
     * with an empty list therefore keeps the earlier items for that key.
     */
    public void setData(List<LicenseReminder.SubscriptionsItem> expirItems, List<LicenseReminder.SubscriptionsItem> nonExpirItems) {
        if (expirItems != null && expirItems.size() > 0) {
            maps.put(true, expirItems);
        }
        if (nonExpirItems != null && nonExpirItems.size() > 0) {
            maps.put(false, nonExpirItems);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        //0 为未过期的license
        return maps.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 counts the non-expired list; any other position counts the expired one.
        if (groupPosition == 0) {
            return maps.get(false).size();
        } else {
            return maps.get(true).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.license_dialog_list_item, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.days = (TextView) convertView.findViewById(R.id.days);
            viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Group rows hide the days column and carry only the heading. Visibility is set on every
        // bind because group and child rows use the same layout and holder.
        viewHolder.days.setVisibility(View.GONE);
        viewHolder.bottomLine.setVisibility(View.VISIBLE);
        if (groupPosition == 0) {
            viewHolder.name.setText(context.getString(R.string.license_non_expired_prompt));
        } else {
            viewHolder.name.setText(context.getString(R.string.license_expired_prompt));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.license_dialog_list_item, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.days = (TextView) convertView.findViewById(R.id.days);
            viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.bottomLine.setVisibility(View.VISIBLE);
        LicenseReminder.SubscriptionsItem subscriptionsItem;
        //未过期
        if (groupPosition == 0) {
            subscriptionsItem = maps.get(false).get(childPosition);
            viewHolder.days.setVisibility(View.VISIBLE);
            // The remaining days from surplusDays are filled into the license_days_prompt format
            // string.
            viewHolder.days.setText(context.getString(R.string.license_days_prompt, subscriptionsItem.surplusDays));
        } else {
            subscriptionsItem = maps.get(true).get(childPosition);
            // Expired items show only their name.
            viewHolder.days.setVisibility(View.GONE);
        }
        viewHolder.name.setText(subscriptionsItem.name);

        return convertView;
    }

    /**
     * Child rows are for display only and cannot be selected.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Reported as non-empty whatever the map holds.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * Shared by group and child rows, which inflate the same layout.
     */
    public class ViewHolder {
        TextView name;
        TextView days;
        View bottomLine;
    }
}
