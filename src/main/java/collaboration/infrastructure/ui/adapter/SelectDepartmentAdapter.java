package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.ui.R;

import java.util.ArrayList;

/**
 * One level of departments to choose a target from. A department with sub-departments has an arrow
 * that opens its level; the department being moved or deleted is shown but cannot be checked or
 * entered, so it can never become its own target.
 */
public class SelectDepartmentAdapter extends BaseAdapter {

    public interface ToRightClickListener {
        void didToRightClicked(View v, int position);
    }

    private LayoutInflater inflater;
    private Guid departmentId;
    private ArrayList<DirectoryOrganization> organizations = new ArrayList<DirectoryOrganization>();
    private ArrayList<DirectoryOrganizationsStatistics> statistics = new ArrayList<DirectoryOrganizationsStatistics>();
    private int selectedPosition = -1;
    private ToRightClickListener toRightClickListener;

    public SelectDepartmentAdapter(Context context, Guid parentId) {
        this(context, parentId, null);
    }

    public SelectDepartmentAdapter(Context context, Guid parentId, Guid departmentId) {
        inflater = LayoutInflater.from(context);
        this.departmentId = departmentId;
    }

    public void setToRightClickListener(ToRightClickListener listener) {
        toRightClickListener = listener;
    }

    /**
     * selectedPosition is the row drawn checked, -1 for none.
     */
    public void setOrganizationData(ArrayList<DirectoryOrganization> organizations,
                                    ArrayList<DirectoryOrganizationsStatistics> statistics, int selectedPosition) {
        this.organizations = organizations == null ? new ArrayList<DirectoryOrganization>() : organizations;
        this.statistics = statistics == null ? new ArrayList<DirectoryOrganizationsStatistics>() : statistics;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * The row tapped, drawn checked from the next notifyDataSetChanged on; -1 for none.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private int getSubOrganizationCount(Guid organizationId) {
        for (DirectoryOrganizationsStatistics statistic : statistics) {
            if (organizationId.equals(statistic.id)) {
                return statistic.subOrganizationCount;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return organizations.size();
    }

    @Override
    public DirectoryOrganization getItem(int position) {
        return organizations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_department_item, null);
        }
        DirectoryOrganization organization = organizations.get(position);
        boolean isHandledDepartment = organization.id.equals(departmentId);

        TextView name = (TextView) convertView.findViewById(R.id.department_name);
        name.setText(organization.name);
        name.setEnabled(!isHandledDepartment);

        ImageView mark = (ImageView) convertView.findViewById(R.id.selected_mark);
        mark.setVisibility(isHandledDepartment ? View.INVISIBLE : View.VISIBLE);
        mark.setImageResource(position == selectedPosition
                ? R.drawable.icon_department_select_checked : R.drawable.icon_department_select_unchecked);

        View toRight = convertView.findViewById(R.id.department_to_right);
        toRight.setVisibility(!isHandledDepartment && getSubOrganizationCount(organization.id) > 0 ? View.VISIBLE : View.GONE);
        toRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toRightClickListener != null) {
                    toRightClickListener.didToRightClicked(v, position);
                }
            }
        });
        return convertView;
    }
}
