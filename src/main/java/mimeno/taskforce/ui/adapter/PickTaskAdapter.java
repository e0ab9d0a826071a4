/*
 * Lists the user's tasks so that one can be picked as the place to share a file. Tapping a row
 * starts TaskLogActivity with the chosen task and the file path and name this adapter holds.
 * setData and setRefreshData wrap each UserTask through generateAllTasks, which finds the owner
 * and assignee participants and starts asynchronous name lookups. Those lookups write into the
 * UserTaskData fields that getView reads. setDataByUserTasks wraps tasks without any participants
 * or names. getView shows the subject, the due-date text coloured red or blue, the unread log
 * count, a status icon and a favorite mark for each row.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.log.Logger;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskLogActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.DateUtils;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;

public class PickTaskAdapter extends BaseAdapter {

    LayoutInflater _inflater;
    private Activity _activity;
    /**
     * Path and name of the file being shared; shareFile passes both to TaskLogActivity unchanged.
     */
    private String filePath;
    private String shareFileName;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getShareFileName() {
        return shareFileName;
    }

    public void setShareFileName(String shareFileName) {
        this.shareFileName = shareFileName;
    }

    /**
     * Rows currently shown; setData swaps in a new list object, while setRefreshData and
     * setDataByUserTasks also empty the existing one first.
     */
    private ArrayList<UserTaskData> _allTasks;

    {
        _allTasks = new ArrayList<UserTaskData>();
    }

    public PickTaskAdapter(LayoutInflater inflater, Activity activity) {
        _activity = activity;
        _inflater = inflater;
    }

    public PickTaskAdapter(LayoutInflater inflater, Activity activity, String filePath, String shareFileName) {
        _activity = activity;
        _inflater = inflater;
        this.filePath = filePath;
        this.shareFileName = shareFileName;
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    public void setData(ArrayList<UserTask> userTasks) {
        _allTasks = generateAllTasks(userTasks);
        refreshAdapter();
    }

    /**
     * Clearing before replacing also empties any list a caller obtained earlier from getAllTasks.
     */
    public void setRefreshData(ArrayList<UserTask> userTasks) {
        _allTasks.clear();
        _allTasks = generateAllTasks(userTasks);
        refreshAdapter();
    }

    public ArrayList<UserTaskData> getAllTasks() {
        return _allTasks;
    }

    @Override
    public int getCount() {
        return _allTasks.size();
    }

    @Override
    public UserTask getItem(int position) {
        // Returns the wrapped UserTask, not the UserTaskData row, so the owner and assignee names
        // are not reachable through this method.
        return _allTasks.get(position).userTask;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.layout_share_task, null);
            holder.item = (LinearLayout) convertView.findViewById(R.id.item_linear);
            holder.subject = (TextView) convertView.findViewById(R.id.task_subject);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);//所有者
            holder.nextUserName = (TextView) convertView.findViewById(R.id.next_user_name);//执行人
            holder.nextUserRole = (ImageView) convertView.findViewById(R.id.next_user_role);//执行人角色
            holder.unreadTaskCount = (TextView) convertView.findViewById(R.id.unread_task_count);//未读日志数量

            holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);//任务状态图标
            holder.differenceBetweenNowAndDueDate = (TextView) convertView.findViewById(R.id.difference_between_now_and_due_date);//到期时间
            holder.favoriteBtn = convertView.findViewById(R.id.favoriteBtn);//收藏标记
            holder.favoriteBg = convertView.findViewById(R.id.back_favorite_mark);//收藏标记背景图
            holder.changeFolder = (ImageView) convertView.findViewById(R.id.change_folder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserTaskData task = _allTasks.get(position);
        // Rows are fully rebound on every call, because convertView may be a recycled row showing
        // another task.
        holder.subject.setText(task.userTask.task.subject);

        /**状态字体任务到期颜色更改*/
        if (task.userTask.task.status == GeneralTaskStatus.CLOSED) {
            String differentDateText = DateUtils.getTaskForceDate(task.userTask.task.completedDate,
                    task.userTask.task.dueDate);
            // Red marks a late task: text starting with the localized time_delayed string, or
            // containing "delayed" or "late". Any other text is shown in blue.
            if (differentDateText.startsWith(_activity.getString(R.string.time_delayed)) ||
                    differentDateText.contains("delayed") || differentDateText.contains("late")) {
                holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(255, 0, 0));
            } else {
                holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(31, 164, 255));
            }
            holder.differenceBetweenNowAndDueDate.setText(differentDateText);
        } else {
            String differentDateText = DateUtils.getTaskForceDate(task.userTask.task.dueDate);
            // Unlike the closed branch, the word "late" is not checked here, only the time_delayed
            // prefix and "delayed".
            if (differentDateText.startsWith(_activity.getResources().getString(R.string.time_delayed)) ||
                    differentDateText.contains("delayed")) {
                holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(255, 0, 0));
            } else {
                holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(31, 164, 255));
            }
            holder.differenceBetweenNowAndDueDate.setText(differentDateText);
        }

        holder.nextUserName.setVisibility(View.VISIBLE);
        holder.nextUserRole.setVisibility(View.VISIBLE);
        // The names may still be null if the directory lookups have not answered yet; the
        // callbacks do not request a redraw, so a late name appears only on a later refresh.
        holder.userName.setText(task.ownerName);
        holder.nextUserName.setText(task.assigneeName);

        if (task.userTask.unreadLogCount > 0) {
            // Counts are capped for display: 5 shows "5", 99 shows "99", 150 shows "99+"; zero or
            // less hides the badge.
            holder.unreadTaskCount.setText(task.userTask.unreadLogCount <= 99 ? String.valueOf(task.userTask.unreadLogCount) : "99+");
            holder.unreadTaskCount.setVisibility(View.VISIBLE);
        } else {
            holder.unreadTaskCount.setVisibility(View.GONE);
        }
        //显示任务状态
        int taskStatus = task.userTask.task.status.value();
        if (taskStatus == GeneralTaskStatus.CREATED.value()) {
            holder.statusIcon.setImageResource(R.drawable.task_status_accepted);
        } else if (taskStatus == GeneralTaskStatus.ONGOING.value()) {
            holder.statusIcon.setImageResource(R.drawable.task_status_started);
        } else if (taskStatus == GeneralTaskStatus.COMPLETED.value()) {
            holder.statusIcon.setImageResource(R.drawable.task_status_completed);
        } else if (taskStatus == GeneralTaskStatus.CLOSED.value()) {
            holder.statusIcon.setImageResource(R.drawable.task_status_closed);
        } else {
            // Statuses outside the four known values clear the icon so a recycled row does not
            // keep the previous task's icon.
            holder.statusIcon.setImageDrawable(null);
        }

        //显示是否收藏
        if (Guid.isNullOrEmpty(task.userTask.folderId)) {
            //未收藏，则隐藏收藏标记
            holder.favoriteBtn.setVisibility(View.GONE);
            holder.favoriteBg.setBackgroundResource(R.drawable.task_favorite_cancel);
        } else {
            //已收藏，则显示收藏标记
            holder.favoriteBtn.setVisibility(View.VISIBLE);
            holder.favoriteBg.setBackgroundResource(R.drawable.task_favorite_add);
        }

        // The row is forced to the screen width reported by DensityUtils, with height wrapping its
        // content.
        holder.item.setLayoutParams(new LinearLayout.LayoutParams(
                DensityUtils.getScreenWidth(_activity), ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The share only starts when isFastDoubleClick returns false, so a rapid second
                // tap does nothing.
                if (!Utils.isFastDoubleClick()) {
                    // The task is looked up again at click time from the captured position, using
                    // whatever list the adapter holds then.
                    final UserTask task = getItem(position);
                    shareFile(task.task); //分享文件
                }
            }
        });
        return convertView;
    }

    /**
     * 分享文件
     */
    public void shareFile(GeneralTask generalTask) {
        // The extras carry the task, a true flag under "Moss", and this adapter's filePath and
        // shareFileName, which may still be null if they were never set.
        Intent intent = new Intent(_activity, TaskLogActivity.class);
        intent.putExtra("generalTask", generalTask);
        intent.putExtra("Moss", true);
        intent.putExtra("filePath", filePath);
        intent.putExtra("shareFileName", shareFileName);
        // The result is delivered to the hosting activity's onActivityResult with request code
        // 500.
        _activity.startActivityForResult(intent, 500);
    }

    class ViewHolder {
        LinearLayout item;
        TextView subject;
        TextView userName;
        TextView nextUserName;
        ImageView nextUserRole;
        TextView unreadTaskCount;
        ImageView statusIcon;
        TextView differenceBetweenNowAndDueDate;
        View favoriteBtn;
        View favoriteBg;
        ImageView changeFolder;
    }

    /**
     * Row model pairing a UserTask with its owner and assignee participants and their display
     * names, which generateAllTasks fills in.
     */
    public static final class UserTaskData {

        public final UserTask userTask;
        public TaskParticipant owner;
        public TaskParticipant assignee;
        public String ownerName;
        public String assigneeName;
        public boolean isOpen;

        public UserTaskData(UserTask userTask) {
            this.userTask = userTask;
        }
    }

    /**
     * Rows built here have no owner, assignee or names, so their name labels show no text.
     */
    public void setDataByUserTasks(ArrayList<UserTask> userTasks) {
        _allTasks.clear();
        for (UserTask userTask : userTasks) {
            UserTaskData userTaskData = new UserTaskData(userTask);
            _allTasks.add(userTaskData);
        }

        refreshAdapter();
    }

    /**
     * Matches by task id and replaces only the first match, resetting its unread count to zero. A
     * null task is ignored without a redraw, while a task with no match still triggers one.
     */
    public void updateOneTask(GeneralTask task) {
        if(task!=null) {
            for (UserTaskData userTask : _allTasks) {
                if (userTask.userTask.task.id.equals(task.id)) {
                    userTask.userTask.task = task;
                    userTask.userTask.unreadLogCount = 0;
                    break;
                }
            }
            refreshAdapter();
        }
    }

    /**
     * Each task must have both an OWNER and an ASSIGNEE participant; if either is missing its
     * field stays null and the getUser call below dereferences it.
     */
    private ArrayList<UserTaskData> generateAllTasks(ArrayList<UserTask> userTasks) {

        ArrayList<UserTaskData> allTasks = new ArrayList<UserTaskData>();
        for (UserTask userTask : userTasks) {

            TaskParticipant assignee = null;
            TaskParticipant owner = null;

            // The scan stops as soon as both roles have been seen. Until then a later participant
            // with the same role replaces an earlier one: for ASSIGNEE a, ASSIGNEE b, OWNER c, the
            // assignee is b and the scan ends at c.
            for (TaskParticipant taskParticipant : userTask.task.participants) {
                if (TaskParticipantRole.ASSIGNEE.equals(taskParticipant.role)) {
                    assignee = taskParticipant;
                    if (owner != null) {
                        break;
                    }
                } else if (TaskParticipantRole.OWNER.equals(taskParticipant.role)) {
                    owner = taskParticipant;
                    if (assignee != null) {
                        break;
                    }
                }
            }

            final UserTaskData taskData = new UserTaskData(userTask);
            taskData.owner = owner;
            taskData.assignee = assignee;

            // The row is added to the result before either lookup answers, so ownerName and
            // assigneeName are filled whenever the callbacks run.
            CollaborationHeart.getDirectoryRepository().getUser(taskData.owner.userId, new DirectoryRepository.OnUserData() {

                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    taskData.ownerName = user.name;
                }

                @Override
                public void onFailure() {
                    // On failure the name stays null and only an error is logged with the owner's
                    // id.
                    Logger.error("TaskAdapter", "Failed to get user from DirectoryRepository." + taskData.owner.userId.toString());
                }
            });


            CollaborationHeart.getDirectoryRepository().getUser(taskData.assignee.userId, new DirectoryRepository.OnUserData() {

                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    taskData.assigneeName = user.name;
                }

                @Override
                public void onFailure() {
                    Logger.error("TaskAdapter", "Failed to get user from DirectoryRepository." + taskData.assignee.userId.toString());
                }
            });
            allTasks.add(taskData);
        }
        return allTasks;
    }
}
