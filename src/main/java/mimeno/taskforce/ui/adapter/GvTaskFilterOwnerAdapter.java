/*
 * Feeds a grid of selectable owner chips for a task filter, with a collapsed view of the first
 * four owners and an expanded view of all of them. setData fills both the displayed list `owners`
 * and the full copy `tempData`. didRetract trims `owners` to four and didExpand refills it from
 * `tempData`. Both lists hold the same TaskFilterUser objects, so the isSelected flag that getView
 * styles each chip from is shared between them. Names are not stored here: getView asks the
 * directory repository for each owner and writes the answer into the row's label when the callback
 * arrives.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.taskforce.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.TaskFilterUser;

import java.util.ArrayList;
import java.util.List;

public class GvTaskFilterOwnerAdapter extends BaseAdapter {
    private Activity mActivity;

    /**
     * Full list from the last setData call; didExpand copies it back into `owners`.
     */
    private List<TaskFilterUser> tempData = new ArrayList<>();

    /**
     * List the grid actually shows: either the same items as `tempData`, or only its first four
     * after didRetract.
     */
    private List<TaskFilterUser> owners = new ArrayList<>();

    public GvTaskFilterOwnerAdapter(Activity activity){
        mActivity=activity;
    }

    /**
     * Only references are copied, so toggling isSelected on an item of `owners` also changes the
     * matching item in `tempData`.
     */
    public void setData(List<TaskFilterUser> list) {
        owners.clear();
        owners.addAll(list);

        tempData.clear();
        tempData.addAll(list);

        notifyDataSetChanged();
    }

    public void didRetract() {
        // Four or fewer owners are left as they are and no redraw is requested; with seven owners,
        // indices 0 to 3 stay and 4 to 6 are dropped from view.
        if (owners == null || owners.isEmpty() || owners.size() <= 4) return;
        List<TaskFilterUser> firstOwners = new ArrayList<>();
        // The sublist is copied out first because subList is a view backed by `owners`, which the
        // next line clears.
        firstOwners.addAll(owners.subList(0, 4));
        owners.clear();
        owners.addAll(firstOwners);
        notifyDataSetChanged();
    }

    public void didExpand() {
        owners.clear();
        owners.addAll(tempData);
        notifyDataSetChanged();
    }

    public void selectedClear(){
        // Only the currently shown items are reset; after didRetract, owners past the fourth keep
        // their flag and still show as selected after didExpand.
        for (int i = 0; i< owners.size(); i++){
            owners.get(i).isSelected=false;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so the caller sees the retracted or expanded state and any edits it
     * makes affect the grid.
     */
    public List<TaskFilterUser> getData() {
        return owners;
    }

    @Override
    public int getCount() {
        return owners.size();
    }

    @Override
    public Object getItem(int position) {
        return owners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.layout_task_gridview_condition_filter_item, null);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set background and text color, because a recycled row still carries the
        // styling of its previous owner.
        TaskFilterUser user = owners.get(position);

        //判断是否选中
        if (user.isSelected){
            viewHolder.nameTv.setBackgroundResource(R.drawable.task_condition_filter_name_selected_bg);
            viewHolder.nameTv.setTextColor(mActivity.getResources().getColor(R.color.task_filter_text_selected_color));
        }else {
            viewHolder.nameTv.setBackgroundResource(R.drawable.task_condition_filter_name_bg);
            viewHolder.nameTv.setTextColor(mActivity.getResources().getColor(R.color.task_filter_text_normal_color));
        }

        Guid ownerId = user.userId;
        // The holder remembers which owner it now shows, so an answer that arrives after the row
        // was reused for another position can be recognised and ignored.
        viewHolder.ownerId = ownerId;

        // When equalsBy8 returns true against the id from DirectoryConfiguration.getUserId, the
        // name comes from getUser; any other non-empty id goes through getExternalUser.
        if (DirectoryConfiguration.getUserId(mActivity).equalsBy8(ownerId)) {
            //内部人员
            final ViewHolder holder = viewHolder;
            CollaborationHeart.getDirectoryRepository().getUser(ownerId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    // A null or empty name becomes a blank label, so the old text of a recycled
                    // row is never left in place. A late answer for a recycled cell is dropped.
                    if (ownerId.equals(holder.ownerId)) {
                        holder.nameTv.setText(TextUtils.isEmpty(user.name)?"":user.name);
                    }
                }

                @Override
                public void onFailure() {
                    holder.nameTv.setText("");
                }
            });
        }else if(!Guid.isNullOrEmpty(ownerId)){
            //外部人员
            final ViewHolder holder = viewHolder;
            // The external lookup needs the current user's id as well as the owner's.
            CollaborationHeart.getDirectoryRepository().getExternalUser(DirectoryConfiguration.getUserId(mActivity), ownerId, new DirectoryRepository.OnExternalUserData() {
                @Override
                public void onSuccess(DirectoryExternalUser user, boolean fromNetwork) {
                    if (ownerId.equals(holder.ownerId)) {
                        holder.nameTv.setText(TextUtils.isEmpty(user.name)?"":user.name);
                    }
                }
                @Override
                public void onFailure() {
                    holder.nameTv.setText("");
                }
            });
        }else{
            //人员id为空
            viewHolder.nameTv.setText("");
        }

        return convertView;
    }

    class ViewHolder {
        TextView nameTv;
        Guid ownerId;
    }
}
