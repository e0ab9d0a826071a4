package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.CheckPointListActivity;
import mimeno.taskforce.ui.EditTextActivity;
import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.view.CheckPointFloatHeaderListView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of a task's check points. Out of edit mode a row's box ticks or unticks the check
 * point. In edit mode a row's title opens the text editor (request 1, position in "Position"), its
 * person opens the people header above the list (a pick there gives the check point to that
 * person, or to all for the empty id), its time opens the time header (the time picked there
 * becomes its due time), and its cross removes it. The adapter works on the list it was given, so
 * the screen's list follows every change; positions are renumbered in list order.
 */
public class CheckPointListAdapter extends BaseAdapter implements CheckPointListActivity.HeaderViewAvatarOnClickListener,
        CheckPointListActivity.HeaderViewTimeSelectedCompleteListener {

    public static final int EDIT_TITLE_REQUEST = 1;

    private Activity mActivity;
    private CheckPointListActivity mCheckPointListActivity;
    private ArrayList<Guid> mUserIds;
    private CheckPointFloatHeaderListView mListView;
    private List<CheckPoint> mCheckPoints;
    private boolean mIsFromTaskLogActivity;
    private Guid mTaskId;
    private boolean mIsEditStatus;
    private Date mTaskTimeStamp;
    private View mSelectedUserHeaderView;
    private View mSelectedTimeHeaderView;
    /**
     * The row whose person or due time a header is open for, or -1.
     */
    private int mEditingPosition = -1;

    public CheckPointListAdapter(Activity activity, ArrayList<Guid> userIds, CheckPointListActivity checkPointListActivity,
                                 CheckPointFloatHeaderListView listView, List<CheckPoint> checkPoints,
                                 boolean isFromTaskLogActivity, Guid taskId) {
        mActivity = activity;
        mUserIds = userIds;
        mCheckPointListActivity = checkPointListActivity;
        mListView = listView;
        mCheckPoints = checkPoints == null ? new ArrayList<CheckPoint>() : checkPoints;
        mIsFromTaskLogActivity = isFromTaskLogActivity;
        mTaskId = taskId;
        renumber();
    }

    public List<CheckPoint> getCheckPoints() {
        return mCheckPoints;
    }

    public void setCheckPoints(List<CheckPoint> checkPoints) {
        mCheckPoints = checkPoints == null ? new ArrayList<CheckPoint>() : checkPoints;
        renumber();
        notifyDataSetChanged();
    }

    public void setCheckPointsOrIsEditStatus(List<CheckPoint> checkPoints, boolean isEditStatus) {
        mIsEditStatus = isEditStatus;
        if (!isEditStatus) {
            closeHeaders();
        }
        setCheckPoints(checkPoints);
    }

    public void setIsEditStatus(boolean isEditStatus) {
        mIsEditStatus = isEditStatus;
        if (!isEditStatus) {
            closeHeaders();
        }
        notifyDataSetChanged();
    }

    public boolean getEditStatus() {
        return mIsEditStatus;
    }

    public Date get_taskTimeStamp() {
        return mTaskTimeStamp;
    }

    public void set_taskTimeStamp(Date taskTimeStamp) {
        mTaskTimeStamp = taskTimeStamp;
    }

    public void setSelectedUserHeaderView(View view) {
        mSelectedUserHeaderView = view;
        view.setVisibility(View.GONE);
    }

    public void setSelectedTimeHeaderView(View view) {
        mSelectedTimeHeaderView = view;
        view.setVisibility(View.GONE);
    }

    /**
     * Adds a check point for all at the end of the list and opens the editor for its title.
     */
    public void addCheckPoint(CheckPoint checkPoint) {
        if (mTaskId != null) {
            checkPoint.taskId = mTaskId;
        }
        checkPoint.status = TaskCheckPointStatus.Unchecked;
        mCheckPoints.add(checkPoint);
        renumber();
        notifyDataSetChanged();
        if (mIsEditStatus) {
            startEditTitle(mCheckPoints.size() - 1);
        }
    }

    private void renumber() {
        for (int i = 0; i < mCheckPoints.size(); i++) {
            mCheckPoints.get(i).position = i;
        }
    }

    @Override
    public int getCount() {
        return mCheckPoints.size();
    }

    @Override
    public CheckPoint getItem(int position) {
        return mCheckPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.todo_list_item, null);
            holder = new ViewHolder();
            holder.status = (CheckBox) convertView.findViewById(R.id.cb_status);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dueTime = (TextView) convertView.findViewById(R.id.tv_due_time);
            holder.delete = (ImageView) convertView.findViewById(R.id.iv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CheckPoint checkPoint = mCheckPoints.get(position);
        holder.userId = checkPoint.userId;

        holder.status.setOnCheckedChangeListener(null);
        holder.status.setChecked(checkPoint.status == TaskCheckPointStatus.Checked);
        holder.status.setEnabled(!mIsEditStatus);
        holder.status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkPoint.status = isChecked ? TaskCheckPointStatus.Checked : TaskCheckPointStatus.Unchecked;
            }
        });

        holder.title.setText(TextUtils.isEmpty(checkPoint.title) ? "" : checkPoint.title);
        holder.dueTime.setText(checkPoint.dueTime == null ? ""
                : DateTimeUtility.getDateTimeString(checkPoint.dueTime, "yyyy-MM-dd HH:mm"));
        showUser(holder, checkPoint.userId);
        holder.delete.setVisibility(mIsEditStatus ? View.VISIBLE : View.GONE);

        if (mIsEditStatus) {
            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditTitle(position);
                }
            });
            View.OnClickListener pickUser = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHeader(position, mSelectedUserHeaderView, mSelectedTimeHeaderView);
                }
            };
            holder.avatar.setOnClickListener(pickUser);
            holder.name.setOnClickListener(pickUser);
            holder.dueTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHeader(position, mSelectedTimeHeaderView, mSelectedUserHeaderView);
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < mCheckPoints.size()) {
                        mCheckPoints.remove(position);
                        closeHeaders();
                        renumber();
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            holder.title.setOnClickListener(null);
            holder.avatar.setOnClickListener(null);
            holder.name.setOnClickListener(null);
            holder.dueTime.setOnClickListener(null);
            holder.title.setClickable(false);
            holder.avatar.setClickable(false);
            holder.name.setClickable(false);
            holder.dueTime.setClickable(false);
        }
        return convertView;
    }

    private void startEditTitle(int position) {
        Intent intent = new Intent(mActivity, EditTextActivity.class);
        intent.putExtra("Title", mCheckPoints.get(position).title);
        intent.putExtra("Position", position);
        mActivity.startActivityForResult(intent, EDIT_TITLE_REQUEST);
    }

    /**
     * Opens the header for the row (closing the other one); a second tap on the same row closes
     * it again.
     */
    private void openHeader(int position, View header, View otherHeader) {
        if (header == null) {
            return;
        }
        if (otherHeader != null && otherHeader.getVisibility() == View.VISIBLE) {
            mCheckPointListActivity.startAnimation(otherHeader);
        }
        boolean sameRowOpen = header.getVisibility() == View.VISIBLE && mEditingPosition == position;
        if (sameRowOpen) {
            mEditingPosition = -1;
            mCheckPointListActivity.startAnimation(header);
        } else {
            mEditingPosition = position;
            if (header.getVisibility() != View.VISIBLE) {
                mCheckPointListActivity.startAnimation(header);
            }
        }
    }

    private void closeHeaders() {
        mEditingPosition = -1;
        if (mSelectedUserHeaderView != null) {
            mSelectedUserHeaderView.setVisibility(View.GONE);
        }
        if (mSelectedTimeHeaderView != null) {
            mSelectedTimeHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * A person picked in the people header: the avatar's tag is the user id.
     */
    @Override
    public void onClickHeaderViewAvatarListener(View v, ListView listview) {
        if (mEditingPosition < 0 || mEditingPosition >= mCheckPoints.size()) {
            return;
        }
        Guid userId = (Guid) v.getTag();
        mCheckPoints.get(mEditingPosition).userId = userId == null ? Guid.empty : userId;
        mEditingPosition = -1;
        if (mSelectedUserHeaderView != null && mSelectedUserHeaderView.getVisibility() == View.VISIBLE) {
            mCheckPointListActivity.startAnimation(mSelectedUserHeaderView);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onHeaderViewTimeSelectedCompleteListener(Date selectedTime) {
        if (mEditingPosition < 0 || mEditingPosition >= mCheckPoints.size() || selectedTime == null) {
            return;
        }
        mCheckPoints.get(mEditingPosition).dueTime = selectedTime;
        mEditingPosition = -1;
        if (mSelectedTimeHeaderView != null && mSelectedTimeHeaderView.getVisibility() == View.VISIBLE) {
            mCheckPointListActivity.startAnimation(mSelectedTimeHeaderView);
        }
        notifyDataSetChanged();
    }

    private void showUser(final ViewHolder holder, final Guid userId) {
        if (Guid.isNullOrEmpty(userId)) {
            holder.avatar.setImageResource(R.drawable.all_default_avatar_no_side);
            holder.name.setText(R.string.new_task_all_assign);
            return;
        }
        holder.name.setText("");
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (!userId.equals(holder.userId)) {
                    return;
                }
                holder.name.setText(user.name);
                if (Guid.isNullOrEmpty(user.portraitId)) {
                    holder.avatar.setImageResource(R.drawable.all_default_avatar_no_side);
                } else {
                    String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                            Constants.portraitSizeS, Constants.portraitSizeS, "png");
                    BOImageLoader.getInstance().DisplayImage(url, holder.avatar);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    class ViewHolder {
        Guid userId;
        CheckBox status;
        TextView title;
        ImageView avatar;
        TextView name;
        TextView dueTime;
        ImageView delete;
    }
}
