package mimeno.conchshell.ui.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import mimeno.conchshell.entity.BreezeReadStatistics;
import mimeno.conchshell.entity.BreezeReadUser;
import mimeno.conchshell.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;

import java.util.ArrayList;

/**
 * Two groups, always both: group 0 the users who have read the breeze, group 1 those who have not.
 * Each group's title carries its count; a child row shows the user's name and, once read, when.
 */
public class BreezeReadUserAdapter extends BaseExpandableListAdapter {
    private static final int GROUP_HAS_READ = 0;
    private static final int GROUP_NOT_READ = 1;

    private Context mContext;
    private BreezeReadStatistics breezeReadStatistics;

    public BreezeReadUserAdapter(Context context) {
        this.mContext = context;
    }

    public void setBreezeReadStatistics(BreezeReadStatistics breezeReadStatistics) {
        this.breezeReadStatistics = breezeReadStatistics;
    }

    /**
     * All the users shown, read and unread together.
     */
    public int getCount() {
        return getChildrenCount(GROUP_HAS_READ) + getChildrenCount(GROUP_NOT_READ);
    }

    private ArrayList<BreezeReadUser> getUsers(int groupPosition) {
        if (breezeReadStatistics == null) {
            return null;
        }
        return groupPosition == GROUP_HAS_READ ? breezeReadStatistics.getHasReadUsers()
                : breezeReadStatistics.getNotReadUsers();
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<BreezeReadUser> users = getUsers(groupPosition);
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getUsers(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getUsers(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.breeze_read_user_group_item, null);
        }
        TextView groupTitle = (TextView) convertView.findViewById(R.id.group_title);
        int count = getChildrenCount(groupPosition);
        groupTitle.setText(mContext.getString(groupPosition == GROUP_HAS_READ ? R.string.has_read_users
                : R.string.not_read_users, count));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.breeze_read_user_item, null);
        }
        final TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        BreezeReadUser readUser = (BreezeReadUser) getChild(groupPosition, childPosition);

        // Cleared first: the name arrives asynchronously and a reused row would show the last one.
        name.setText("");
        final Guid userId = readUser.getUserId();
        name.setTag(userId);
        if (Guid.isNullOrEmpty(userId)) {
            name.setText(R.string.content_empty);
        } else {
            CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    // The row may have been handed to another user meanwhile.
                    if (user != null && userId.equals(name.getTag())) {
                        name.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }

        if (readUser.isHasRead() && readUser.getReadTime() != null) {
            time.setVisibility(View.VISIBLE);
            time.setText(TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.News,
                    DateTimeUtility.convertUtcToLocal(readUser.getReadTime())));
        } else {
            time.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
