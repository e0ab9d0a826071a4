package collaboration.infrastructure.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.ui.R;

import java.util.ArrayList;

/**
 * Sub-organizations of one organization, each with its statistics (matched by organization id)
 * once they have arrived. Organizations and statistics may come in either order.
 */
public class GroupAdapter extends BaseAdapter {

    public static class OrganizationAndStatistics {
        public DirectoryOrganization directoryOrganization;
        public DirectoryOrganizationsStatistics directoryOrganizationsStatistics;
    }

    private LayoutInflater inflater;
    private ArrayList<OrganizationAndStatistics> items = new ArrayList<OrganizationAndStatistics>();
    private ArrayList<DirectoryOrganizationsStatistics> statistics = new ArrayList<DirectoryOrganizationsStatistics>();

    public GroupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setOrganizationData(ArrayList<DirectoryOrganization> organizations) {
        items = new ArrayList<OrganizationAndStatistics>();
        for (DirectoryOrganization organization : organizations) {
            OrganizationAndStatistics item = new OrganizationAndStatistics();
            item.directoryOrganization = organization;
            items.add(item);
        }
        matchStatistics();
    }

    public void setStatisticsData(ArrayList<DirectoryOrganizationsStatistics> statistics) {
        this.statistics = statistics;
        matchStatistics();
    }

    /**
     * An organization with no statistics of its own gets an empty one (no users, no
     * sub-organizations), so callers can always read it.
     */
    private void matchStatistics() {
        for (OrganizationAndStatistics item : items) {
            item.directoryOrganizationsStatistics = new DirectoryOrganizationsStatistics();
            for (DirectoryOrganizationsStatistics statistic : statistics) {
                if (item.directoryOrganization.id.equals(statistic.id)) {
                    item.directoryOrganizationsStatistics = statistic;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrganizationAndStatistics getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_item, null);
        }
        OrganizationAndStatistics item = items.get(position);
        ((TextView) convertView.findViewById(R.id.group_name)).setText(item.directoryOrganization.name);
        ((TextView) convertView.findViewById(R.id.group_user_count)).setText(
                inflater.getContext().getString(R.string.group_user_count, item.directoryOrganizationsStatistics.allUserCount));
        return convertView;
    }
}
