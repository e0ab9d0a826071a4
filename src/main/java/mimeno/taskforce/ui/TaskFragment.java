/*
 * Loads the current user's tasks from the task engine, splits them by the user's role (assignee,
 * owner, observer), and shows one role at a time in a pull-to-refresh list chosen from a radio
 * group in the title bar. A fetch fills allTasks, then a background task rebuilds the three role
 * lists and unread totals, applies the visible tab's TaskListFilter (sort, status, owners,
 * assignees, tags), and refills that tab's TaskCount before the UI thread updates the adapter,
 * header counts, unread dots and the posted total. Notifications registered in onAttach and
 * activity results patch allTasks in place and rerun the same background pass instead of
 * refetching. Filter popups edit the per-tab filters and re-filter synchronously on the UI thread.
 * Transferring a task picks a new owner in another activity, rewrites the owner participant
 * locally, sends the whole task with UpdateTask and undoes the local change if the request fails.
 */
package mimeno.taskforce.ui;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.taskforce.ui.adapter.GvTaskFilterAssignAdapter;
import mimeno.taskforce.ui.adapter.GvTaskFilterOwnerAdapter;
import mimeno.taskforce.ui.adapter.GvTaskFilterTagsAdapter;
import mimeno.taskforce.ui.adapter.TaskAdapter;
import mimeno.taskforce.ui.search.TaskSearchHistoryActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.UnreadRadioButton;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.ParticipatedTaskCount;
import com.garmedor.taskforce.entity.TaskCount;
import com.garmedor.taskforce.entity.TaskFilterTag;
import com.garmedor.taskforce.entity.TaskFilterUser;
import com.garmedor.taskforce.entity.TaskListFilter;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskStatusFilter;
import com.garmedor.taskforce.entity.TaskTimeSort;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskCounts;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;
import com.garmedor.taskforce.httpinvokeitems.UpdateTask;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own RadioGroup listener: onCheckedChanged maps the checked title bar button
 * to currentType, which every filter, count and adapter call below reads to decide which role's
 * data and filter to use.
 */
public class TaskFragment extends BOFragment implements RadioGroup.OnCheckedChangeListener {
    private LayoutInflater _inflater;
    private ViewGroup rootView;
    private TextView taskCountTv;
    private PullToRefreshListView list;
    private ImageView completedTaskUnRead;
    private TaskAdapter _adapter;
    private Activity _hostActivity;
    /**
     * Loaded from resources in onCreateView and indexed by popup list positions: the time array by
     * 0 or 1, the status array by 0 to 3, and the condition array by 0 when no condition is set or
     * 1 when any owner, assignee or tag is selected.
     */
    private String[] timeFilterArray, statusFilterArray, conditionFilterArray;
    private SharedPreferences sp;
    private TextView timeFilterBtn, statusFilterBtn, conditionFilterBtn, tv_completed_num, tv_completed, noDataView;
    private View search, invisTaskFilterView;
    /**
     * Read and cleared in onResume; when it holds a non-empty id the matching task is dropped from
     * the local lists the next time this fragment resumes.
     */
    public static Guid sDelTaskId = null;
    /**
     * Request code for the friend picker started by the transfer action; onActivityResult matches
     * it to run the transfer.
     */
    private int RETURN_TRANSFER_TASK_FROM_PICK_FRIENDS_ACTIVITY = 100;
    /**
     * The task picked for transfer, stored when the picker is launched and read when its result
     * returns in onActivityResult.
     */
    private GeneralTask transferGeneralTask;
    /**
     * The owner's user id before the transfer rewrote it, kept so undoTransfer can put it back
     * when the update request fails.
     */
    private Guid transferOldOwnerId;
    /**
     * The observer entry added for the old owner during a transfer, or null when none was added;
     * passed to undoTransfer so the added entry can be taken out again.
     */
    private TaskParticipant transferAddedObserver;
    /**
     * Latest per-role counts from GetParticipatedTaskCounts; stays null until the first successful
     * response, and both the completed-task entry click and setCompletedNum return early while it
     * is null.
     */
    private List<ParticipatedTaskCount> participatedTaskCountList;
    /**
     * Each role's TaskCount is cleared and refilled from that role's filtered list only when that
     * role is the visible tab, and is then pushed to the header through observableTaskCount.
     */
    private TaskCount assigneeTaskCount = new TaskCount();
    private TaskCount ownerTaskCount = new TaskCount();
    private TaskCount observerTaskCount = new TaskCount();
    /**
     * One filter per tab, so sort, status and condition choices made on one tab never change the
     * others; the filter code reads taskTimeSort, taskStatusFilter, ownerIds, assigneeIds and tags
     * from them.
     */
    TaskListFilter assigneeFilter = new TaskListFilter();
    TaskListFilter ownerFilter = new TaskListFilter();
    TaskListFilter observerFilter = new TaskListFilter();
    /**
     * Tab indices compared with currentType in every switch; currentType starts at 0, so the
     * assignee tab is the one filtered and shown until a title bar button is checked.
     */
    private final int assigneeType = 0;
    private final int ownerType = 1;
    private final int observerType = 2;

    private UnreadRadioButton assigneeTitleBarBtn, ownerTitleBarBtn, observerTitleBarBtn;
    private ListView searchHistory;
    private int currentType;
    private ValueAnimator valueAnimator;
    private int _filterViewHeight, invisTaskFilterViewHeight;
    private boolean isInvisAnimFinish = true;
    /**
     * These hold the flags of the most recent getTasks call; RefreshTaskAsyncTask.onPostExecute
     * reads them to decide whether to dismiss the loading view and how to end the refresh
     * indicator.
     */
    private boolean _isAutoRefresh = false;
    private boolean _isPullDownRefresh = false;
    private int mPrevScrollY;
    private View taskFilterHeaderView;


    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
    }

    private Guid taskFilterUserId = Guid.empty;
    /**
     * Index chosen in the time popup or passed to setSort: 0 for most recently updated first and 1
     * for due time, converted with TaskTimeSort.valueOf wherever a sort is applied.
     */
    private int taskFilterSortId = 0;
    /**
     * Full task list from the last successful fetch. It is replaced on every fetch, patched in
     * place by the observers and onActivityResult, and re-split by each background task into the
     * three role lists.
     */
    private ArrayList<UserTask> allTasks = new ArrayList<>();
    /**
     * Rebuilt by separateUserTasks from allTasks or a subset of it; each list holds the tasks
     * where the current user has that role, and getCurrentShowTasks hands out the list itself, not
     * a copy.
     */
    private ArrayList<UserTask> assigneeData = new ArrayList<UserTask>();
    private ArrayList<UserTask> ownerData = new ArrayList<UserTask>();
    private ArrayList<UserTask> observerData = new ArrayList<UserTask>();

    /**
     * Parallel lists of candidate users; getFilterUserId treats position 0 as "everyone" and maps
     * position n to filterUserIds.get(n - 1).
     */
    private ArrayList<Guid> filterUserIds = new ArrayList<Guid>();
    private ArrayList<String> filterUserNames = new ArrayList<String>();
    /**
     * Sum of unreadLogCount over the tasks in each role list, recomputed from zero by
     * separateUserTasks and shown as dots on the title bar buttons.
     */
    public int assigneeUnreadCount = 0;
    public int ownerUnreadCount = 0;
    public int observerUnreadCount = 0;

    /**
     * A task counts as starred only when its notes are wrapped in bars and the first bar-separated
     * entry equals the task_star string S; "|S|work|" is starred, while "|work|S|" is not because
     * only the first entry is checked.
     */
    public boolean isStar(UserTask userTask) {
        boolean isStarTag = false;
        if (userTask == null) {
            return isStarTag;
        }
        String tags = userTask.notes;
        if (TextUtils.isEmpty(tags)) {
            return isStarTag;
        }
        // Notes need at least two characters so that the substring below, which drops one bar from
        // each end, has valid bounds; a single "|" stops here.
        if (tags.length() < 2) {
            return isStarTag;
        }
        if (!tags.startsWith("|") || !tags.endsWith("|")) {
            return isStarTag;
        }
        // Drops the outer bars: "|S|work|" becomes "S|work", which the split turns into ["S",
        // "work"].
        String noteString = tags.substring(1, tags.length() - 1);
        // String.split drops trailing empty strings, so notes of "|||" give an inner string "|"
        // that splits to an empty array and is rejected by the length check, while "||" gives [""]
        // and fails the comparison.
        String[] notes = noteString.split("\\|");
        if (notes.length < 1) {
            return isStarTag;
        } else if (notes.length == 1) {
            if (getString(R.string.task_star).equals(notes[0])) {
                isStarTag = true;
            }
        } else {
            if (getString(R.string.task_star).equals(notes[0])) {
                isStarTag = true;
            }
        }
        return isStarTag;
    }

    /**
     * Rebuilds the three role lists and their unread totals from scratch, so calling it twice with
     * the same input gives the same result. It runs under the fragment's lock, which readers of the
     * role lists on the UI thread also take, so none of them sees a list half rebuilt.
     */
    private synchronized void separateUserTasks(ArrayList<UserTask> tasks) {
        // Lists and totals are cleared first, so every call starts from nothing and a null
        // argument leaves all three lists empty and all three totals at zero.
        assigneeData.clear();
        ownerData.clear();
        observerData.clear();
        assigneeUnreadCount = 0;
        ownerUnreadCount = 0;
        observerUnreadCount = 0;
        if (tasks != null) {
            // The current user's id is fetched once per rebuild and compared with every
            // participant entry below.
            Guid currentUserId = DirectoryConfiguration.getUserId(CollaborationHeart.getAppContext());
            for (UserTask task : tasks) {
                // 任务取消或关闭时,不展示
                if (task.task.status == GeneralTaskStatus.CLOSED || task.task.status == GeneralTaskStatus.CANCELLED)
                    continue;

                // A task is added once for each of the user's participant entries with a matching
                // role, so a user who is both owner and assignee of a task sees it on both tabs
                // and its unread count adds to both totals.
                for (TaskParticipant participant : task.task.participants) {
                    if (participant.userId.equals(currentUserId)) {
                        if (participant.role == TaskParticipantRole.ASSIGNEE) {
                            assigneeData.add(task);
                            assigneeUnreadCount += task.unreadLogCount;

                        } else if (participant.role == TaskParticipantRole.OWNER) {
                            ownerData.add(task);
                            ownerUnreadCount += task.unreadLogCount;
                        } else if (participant.role == TaskParticipantRole.OBSERVER) {
                            observerData.add(task);
                            observerUnreadCount += task.unreadLogCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any participant entry carries the given user id, whatever its role; a null or
     * empty participant list gives false. userTask.task must be non-null.
     */
    public boolean inTask(UserTask userTask, Guid userId) {
        if (userTask.task.participants != null && userTask.task.participants.size() > 0) {
            for (TaskParticipant participant : userTask.task.participants) {
                if (participant.userId.equals(userId))
                    return true;
            }
        }
        return false;
    }

    private boolean isInFilterUsers(ArrayList<Guid> userIds, Guid userId) {
        for (Guid uId : userIds) {
            if (uId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position 0 and any position past the end both give Guid.empty; with two ids, position 1
     * gives the first id, position 2 the second, and position 3 gives Guid.empty.
     */
    public Guid getFilterUserId(int position) {
        return position == 0 ? Guid.empty : position <= filterUserIds.size() ? filterUserIds.get(position - 1) : Guid.empty;
    }

    /**
     * An empty or null id rebuilds the role lists from all tasks; otherwise only tasks with that
     * user as any participant are split. Both paths re-sort with the stored sort id, and neither
     * touches the adapter, so callers must push the lists themselves.
     */
    public void filterByUser(Guid userId) {
        if (Guid.isNullOrEmpty(userId)) {
            separateUserTasks(allTasks);
            sort(TaskTimeSort.valueOf(taskFilterSortId));
        } else {
            ArrayList<UserTask> taskDataList = new ArrayList<UserTask>();
            for (UserTask userTask : allTasks) {
                if (inTask(userTask, userId)) {
                    taskDataList.add(userTask);
                }
            }
            separateUserTasks(taskDataList);
            sort(TaskTimeSort.valueOf(taskFilterSortId));
        }
    }

    /**
     * Stores the sort index for later re-sorts, then sorts all three role lists in place right
     * away.
     */
    public void setSort(int sort) {
        taskFilterSortId = sort;
        sort(TaskTimeSort.valueOf(taskFilterSortId));
    }

    /**
     * Sorts the live role lists in place with the same comparators the filter uses; a sort value
     * without a case leaves the lists in their current order.
     */
    private void sort(TaskTimeSort taskSort) {
        switch (taskSort) {
            case RecentUpdateTimeDescending:
                Collections.sort(ownerData, new TimeStampSortRule());
                Collections.sort(assigneeData, new TimeStampSortRule());
                Collections.sort(observerData, new TimeStampSortRule());
                break;
            case DueTimeDescending:
                Collections.sort(ownerData, new DueDateSortRule());
                Collections.sort(assigneeData, new DueDateSortRule());
                Collections.sort(observerData, new DueDateSortRule());
                break;
        }
    }

    /**
     * Returns the fragment's own list, so changes a caller makes to it are seen here too.
     */
    public ArrayList<String> getFilterUserNames() {
        return filterUserNames;
    }

    /**
     * Returns the live role list for the visible tab, not a copy; the condition popup copies it
     * under the fragment lock before iterating. An unknown tab value gives a new empty list.
     */
    public ArrayList<UserTask> getCurrentShowTasks() {
        ArrayList<UserTask> currentShowTasks;
        switch (currentType) {
            case assigneeType:
                currentShowTasks = assigneeData;
                break;
            case ownerType:
                currentShowTasks = ownerData;
                break;
            case observerType:
                currentShowTasks = observerData;
                break;
            default:
                currentShowTasks = new ArrayList<UserTask>();
        }
        return currentShowTasks;
    }

    // 过滤方法
    private synchronized List<UserTask> filterTaskByCondition(final List<UserTask> userTasks, TaskListFilter filter) {
        // Posted to the UI thread because this method also runs inside background tasks; when
        // called on the UI thread, runOnUiThread runs the closing at once, before filtering
        // starts.
        _hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _adapter.closeAllItems();
            }
        });
        // Builds a new list in four stages, each reducing it through the temp list: copy and sort,
        // status, owners, then assignees combined with tags. A null input returns an empty list,
        // and the role list passed in is never reordered because only the copy is sorted.
        final List<UserTask> filterUserTasks = new ArrayList<>();
        final List<UserTask> tempFilterUserTasks = new ArrayList<>();
        if (userTasks != null) {
            filterUserTasks.clear();
            filterUserTasks.addAll(userTasks);
            switch (filter.taskTimeSort) {
                case RecentUpdateTimeDescending:
                    Collections.sort(filterUserTasks, new TimeStampSortRule());
                    break;
                case DueTimeDescending:
                    Collections.sort(filterUserTasks, new DueDateSortRule());
                    break;
            }
            //任务状态过滤
            if (!filter.taskStatusFilter.equals(TaskStatusFilter.All)) {
                //状态过滤
                for (int i = 0; i < filterUserTasks.size(); i++) {
                    // With a status other than All, only tasks whose status equals the mapped
                    // GeneralTaskStatus stay, so choosing Ongoing keeps ONGOING tasks and drops
                    // CREATED, COMPLETED and PARTIALCOMPLETED ones.
                    UserTask userTask = filterUserTasks.get(i);
                    // Stays CREATED for any filter value the switch below does not list.
                    GeneralTaskStatus generalTaskStatus = GeneralTaskStatus.CREATED;
                    switch (filter.taskStatusFilter) {
                        case Created:
                            generalTaskStatus = GeneralTaskStatus.CREATED;
                            break;
                        case Ongoing:
                            generalTaskStatus = GeneralTaskStatus.ONGOING;
                            break;
                        case Completed:
                            generalTaskStatus = GeneralTaskStatus.COMPLETED;
                            break;
                    }
                    if (userTask.task.status.equals(generalTaskStatus)) {
                        tempFilterUserTasks.add(userTask);
                    }
                }
                filterUserTasks.clear();
                filterUserTasks.addAll(tempFilterUserTasks);
                tempFilterUserTasks.clear();
            }
            //任务指派者或负责者过滤
            if (filter.ownerIds == null || filter.ownerIds.size() == 0) {
                //如果负责者过滤为空则直接进行指派者筛选
            } else {
                //负责者过滤
                for (int i = 0; i < filterUserTasks.size(); i++) {
                    // A task is kept once for each selected owner id for which isOwner holds, in
                    // the sorted order, and dropped when none matches; with no owner ids selected
                    // this stage keeps everything.
                    UserTask userTask = filterUserTasks.get(i);
                    for (int j = 0; j < filter.ownerIds.size(); j++) {
                        Guid ownerId = filter.ownerIds.get(j);
                        if (userTask.task.isOwner(ownerId)) {
                            tempFilterUserTasks.add(userTask);
                        }
                    }
                }
                filterUserTasks.clear();
                filterUserTasks.addAll(tempFilterUserTasks);
                tempFilterUserTasks.clear();
            }
            // With no assignees selected only the tag test applies; with no tags either, every
            // remaining task passes this stage unchanged.
            if (filter.assigneeIds == null || filter.assigneeIds.size() == 0) {
                //如果指派者过滤为空则直接进行
                for (int i = 0; i < filterUserTasks.size(); i++) {
                    UserTask userTask = filterUserTasks.get(i);
                    if (filter.tags == null || filter.tags.size() == 0) {
                        tempFilterUserTasks.add(userTask);
                    } else {
                        // Notes are split on bars, empty pieces skipped, and the task kept once at
                        // the first piece found in filter.tags; "|S|work|" splits to ["", "S",
                        // "work"], so with tags ["work"] the task is kept, and with empty notes it
                        // is dropped.
                        String notes = userTask.notes;
                        if (!TextUtils.isEmpty(notes)) {
                            String[] noteArray = notes.split("\\|");
                            for (int l = 0; l < noteArray.length; l++) {
                                String note = noteArray[l];
                                if (!TextUtils.isEmpty(note)) {
                                    if (filter.tags.contains(note)) {
                                        tempFilterUserTasks.add(userTask);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                filterUserTasks.clear();
                filterUserTasks.addAll(tempFilterUserTasks);
                tempFilterUserTasks.clear();
            } else {
                //指派者过滤
                for (int i = 0; i < filterUserTasks.size(); i++) {
                    // The task is tested once per selected assignee id; for each id where
                    // isAssignee holds it must also pass the same tag test used above before it is
                    // kept.
                    UserTask userTask = filterUserTasks.get(i);
                    for (int k = 0; k < filter.assigneeIds.size(); k++) {
                        Guid assigneeId = filter.assigneeIds.get(k);
                        if (userTask.task.isAssignee(assigneeId)) {
                            if (filter.tags == null || filter.tags.size() == 0) {
                                tempFilterUserTasks.add(userTask);
                            } else {
                                String notes = userTask.notes;
                                if (!TextUtils.isEmpty(notes)) {
                                    String[] noteArray = notes.split("\\|");
                                    for (int l = 0; l < noteArray.length; l++) {
                                        String note = noteArray[l];
                                        if (!TextUtils.isEmpty(note)) {
                                            if (filter.tags.contains(note)) {
                                                tempFilterUserTasks.add(userTask);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                filterUserTasks.clear();
                filterUserTasks.addAll(tempFilterUserTasks);
                tempFilterUserTasks.clear();
            }
        }
        return filterUserTasks;
    }

    /**
     * Only the visible tab's TaskCount is reset and refilled, so the other tabs keep their last
     * numbers until they are shown again.
     */
    private void updateCurrentTaskCount(List<UserTask> userTasks) {
        switch (currentType) {
            case assigneeType:
                assigneeTaskCount.clear();
                assigneeTaskCount.updateIncrease(userTasks);
                break;
            case ownerType:
                ownerTaskCount.clear();
                ownerTaskCount.updateIncrease(userTasks);
                break;
            case observerType:
                observerTaskCount.clear();
                observerTaskCount.updateIncrease(userTasks);
                break;
        }
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set first, so setChanged
     * must precede each notify; ObservableTaskCount makes setChanged public for this.
     */
    private void notifyCurrentTaskCountObserver() {
        switch (currentType) {
            case assigneeType:
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(assigneeTaskCount);
                break;
            case ownerType:
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(ownerTaskCount);
                break;
            case observerType:
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(observerTaskCount);
                break;
        }
    }

    /**
     * Returns the visible tab's live filter, so edits through the result change that tab's stored
     * settings; an unknown tab value gets a fresh default filter.
     */
    private TaskListFilter getCurrentFilter() {
        TaskListFilter filter;
        switch (currentType) {
            case assigneeType:
                filter = assigneeFilter;
                break;
            case ownerType:
                filter = ownerFilter;
                break;
            case observerType:
                filter = observerFilter;
                break;
            default:
                filter = new TaskListFilter();
        }
        return filter;
    }

    /**
     * The header text observer is added to it in onCreateView; every count refresh goes through
     * setChanged and notifyObservers on this object.
     */
    public ObservableTaskCount observableTaskCount = new ObservableTaskCount();

    /**
     * Builds two filter bars, one overlay bar in the root layout and one in an inflated header,
     * both opening the same popups; then sets up the count header, the list, the search history
     * list and the transfer action, and starts the first task and count fetches.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        this._inflater = inflater;
        // The layout is inflated before the null container check, so a null container returns null
        // without listeners, adapter or fetches being set up.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_task, container, false);
        if (container == null) {
            return null;
        }
        // Needs _hostActivity, which onAttach sets before the framework calls onCreateView.
        initActionBarView();
        sp = _hostActivity.getSharedPreferences("ioffice_introduction", Context.MODE_PRIVATE);
        invisTaskFilterView = rootView.findViewById(R.id.invis_task_filter_view);
        ImageView invisSearch = (ImageView) rootView.findViewById(R.id.invis_itask_search_btn);
        invisSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                // Open swipe rows are closed before leaving for the search screen.
                closeAllListItem();
                Intent intent = new Intent(_hostActivity, TaskSearchHistoryActivity.class);
                startActivity(intent);
                // Records an analytics event named by a string resource each time search is
                // opened.
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iTask_Search_Task));
            }
        });
        TextView invisTimeFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_time_filter);
        invisTimeFilterBtn.setClickable(true);
        TextView invisStatusFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_status_filter);
        invisStatusFilterBtn.setClickable(true);
        TextView invisConditionFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_condition_filter);
        invisConditionFilterBtn.setClickable(true);


        //获取各状态筛选数组（时间，状态，筛选条件）
        timeFilterArray = getResources().getStringArray(R.array.itask_filter_time_array);
        statusFilterArray = getResources().getStringArray(R.array.itask_filter_status_array);
        conditionFilterArray = getResources().getStringArray(R.array.itask_filter_condition_array);
        invisTimeFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskTimeFilterView((TextView) v);
            }
        });
        invisStatusFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskStatusFilterView((TextView) v);
            }
        });
        invisConditionFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskConditionFilterView((TextView) v);
            }
        });
        View taskFilterHeaderView = inflater.inflate(R.layout.task_list_filter_header, null);
        search = taskFilterHeaderView.findViewById(R.id.itask_search_btn);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                closeAllListItem();
                Intent intent = new Intent(_hostActivity, TaskSearchHistoryActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iTask_Search_Task));
            }
        });
        timeFilterBtn = (TextView) taskFilterHeaderView.findViewById(R.id.task_time_filter);
        timeFilterBtn.setClickable(true);
        statusFilterBtn = (TextView) taskFilterHeaderView.findViewById(R.id.task_status_filter);
        statusFilterBtn.setClickable(true);
        conditionFilterBtn = (TextView) taskFilterHeaderView.findViewById(R.id.task_condition_filter);
        conditionFilterBtn.setClickable(true);
        //获取各状态筛选数组（时间，状态，筛选条件）
        timeFilterArray = getResources().getStringArray(R.array.itask_filter_time_array);
        statusFilterArray = getResources().getStringArray(R.array.itask_filter_status_array);
        conditionFilterArray = getResources().getStringArray(R.array.itask_filter_condition_array);
        timeFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskTimeFilterView((TextView) v);
            }
        });
        statusFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskStatusFilterView((TextView) v);
            }
        });
        conditionFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                displayTaskConditionFilterView((TextView) v);
            }
        });


        list = (PullToRefreshListView) rootView.findViewById(R.id.task_list);
        // Headers go on the underlying ListView, not on the pull-to-refresh wrapper.
        final ListView lv = list.getRefreshableView();

        //已完成任务入口
        View taskCountHeaderView = inflater.inflate(R.layout.task_list_count_header, null);
        taskCountTv = (TextView) taskCountHeaderView.findViewById(R.id.tv_task_count);
        // Shows zero counts until the first TaskCount arrives through observableTaskCount.
        taskCountTv.setText(String.format(getString(R.string.task_count), 0, 0, 0));
        completedTaskUnRead = (ImageView) taskCountHeaderView.findViewById(R.id.iv_unread);
        // From here on every notify on observableTaskCount rewrites the header text.
        observableTaskCount.addObserver(observerRefreshTaskCount);
        taskCountHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())
                    return;
                // Maps the visible tab to its role, hides the unread dot, and stores that role's
                // latest unread log time so setCompletedNum treats it as seen; if counts have not
                // arrived the method returns before opening the completed list.
                closeAllListItem();
                TaskParticipantRole role = null;
                switch (currentType) {
                    case assigneeType:
                        role = TaskParticipantRole.ASSIGNEE;
                        break;
                    case ownerType:
                        role = TaskParticipantRole.OWNER;
                        break;
                    case observerType:
                        role = TaskParticipantRole.OBSERVER;
                        break;
                }
                completedTaskUnRead.setVisibility(View.GONE);
                if (participatedTaskCountList == null)
                    return;
                for (int i = 0; i < participatedTaskCountList.size(); i++) {
                    ParticipatedTaskCount participatedTaskCount = participatedTaskCountList.get(i);
                    // Entries for other roles are skipped by comparing role values, so only the
                    // visible tab's stored time changes.
                    if (participatedTaskCount.role.value() != role.value())
                        continue;
                    switch (participatedTaskCount.role) {
                        case ASSIGNEE:
                            DirectoryConfiguration.setAssigneeCompletedTaskLastUnreadLogCreatedTime(_hostActivity, participatedTaskCount.lastUnreadLogCreatedTime);
                            break;
                        case OWNER:
                            DirectoryConfiguration.setOwnerCompletedTaskLastUnreadLogCreatedTime(_hostActivity, participatedTaskCount.lastUnreadLogCreatedTime);
                            break;
                        case OBSERVER:
                            DirectoryConfiguration.setObserverCompletedTaskLastUnreadLogCreatedTime(_hostActivity, participatedTaskCount.lastUnreadLogCreatedTime);
                            break;
                    }
                }

                // The completed list screen receives the role value under the "roleStatus" extra.
                Intent intent = new Intent(_hostActivity, CompletedTaskListActivity.class);
                intent.putExtra("roleStatus", role.value());
                startActivity(intent);
            }
        });

        // The header is added before the adapter is set, which older ListView versions require.
        lv.addHeaderView(taskCountHeaderView);
        _inflater.inflate(R.layout.task_fragment_list_top_line, null);
        _adapter = new TaskAdapter(inflater, _hostActivity, "TaskForce");
        // Gives the adapter a reference to this fragment.
        _adapter.setParentFragment(this);
        list.setAdapter(_adapter);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refetches with the pull-down flag set, so RefreshTaskAsyncTask stops
                // the indicator when done; the counts are refetched too.
                getTasks(false, true, 3);
                getGetParticipatedTaskCounts();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        //无任务数据时
        noDataView = (TextView) rootView.findViewById(R.id.no_task_text);
        noDataView.setVisibility(View.GONE);
        // The first load is neither an auto refresh nor a pull-down, so its result goes through
        // the branch that can show the cache indicator and the task list guide page.
        getTasks(false, false, 0);
        getGetParticipatedTaskCounts();

        // Passing rootView as the parent attaches the history layout to it and returns rootView,
        // so the lookup below searches the whole root.
        View layout = inflater.inflate(R.layout.search_task_history_list, rootView);
        searchHistory = (ListView) layout.findViewById(R.id.history);
        searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) parent.getItemAtPosition(position);
                // Tapping a history entry opens the result screen with that entry's text as the
                // keyword.
                startResultActivity(text);
            }
        });
        // 设置转让任务点击事件
        initTransferTask();
        return rootView;
    }

    private void performAnimate(final RelativeLayout target, final int start, final int end) {
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator mEvaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentValue = (Integer) valueAnimator.getAnimatedValue();
                float fraction = currentValue / 100f;
                int paddingTop = mEvaluator.evaluate(fraction, start, end);
                target.setPadding(0, paddingTop, 0, 0);
            }
        });
        valueAnimator.setDuration(10).start();

    }

    private void initTransferTask() {
        // The picker allows a single choice and leaves out the current user through withoutUsers,
        // so a task cannot be handed to oneself.
        _adapter.setOnTransferTaskClickedListener(new TaskAdapter.OnTransferTaskClickedListener() {
            @Override
            public void onTransferTaskClicked(int position, UserTask userTask) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                Intent intent = new Intent(_hostActivity, PickFriendsActivity.class);
                intent.putExtra("isSingleSelected", true);
                intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
                intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
                ArrayList<Guid> me = new ArrayList<>();
                me.add(DirectoryConfiguration.getUserId(_hostActivity));
                intent.putExtra("withoutUsers", me);
                startActivityForResult(intent, RETURN_TRANSFER_TASK_FROM_PICK_FRIENDS_ACTIVITY);
                // Stored after starting the picker; the result is delivered later on the UI
                // thread, so the field is set before onActivityResult reads it.
                transferGeneralTask = userTask.task;
            }
        });
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    //数据过滤逻辑
    private List<UserTask> filter(List<UserTask> userTasks, TaskListFilter filter) {
        // Every tab switch and background pass filters through this wrapper.
        return filterTaskByCondition(userTasks, filter);

    }

    //更新筛选条件
    private void updateFilterStatusBar(TaskListFilter filter) {
        // Only the overlay bar's labels are rewritten; its lookups need rootView, so this runs
        // only after onCreateView.
        TextView invisTimeFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_time_filter);
        TextView invisStatusFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_status_filter);
        TextView invisConditionFilterBtn = (TextView) rootView.findViewById(R.id.invis_task_condition_filter);
        int filterId = 0;
        //时间筛选
        switch (filter.taskTimeSort) {
            case RecentUpdateTimeDescending:
                // Time label index follows the popup order: 0 for most recently updated and 1 for
                // due time.
                filterId = 0;
                break;
            case DueTimeDescending:
                filterId = 1;
                break;
        }
        //重置为筛选后的状态
        invisTimeFilterBtn.setText(timeFilterArray[filterId]);
        //状态筛选
        switch (filter.taskStatusFilter) {
            case Created:
                // Status label indices follow the popup order: All 0, Created 1, Ongoing 2,
                // Completed 3.
                filterId = 1;
                break;
            case Ongoing:
                filterId = 2;
                break;
            case Completed:
                filterId = 3;
                break;
            case All:
                filterId = 0;
                break;
        }

        //重置为筛选后的状态
        invisStatusFilterBtn.setText(statusFilterArray[filterId]);

        // Requires the three filter lists to be non-null; label 0 means no condition is set, label
        // 1 means at least one owner, assignee or tag is chosen.
        if (filter.ownerIds.size() == 0 && filter.assigneeIds.size() == 0 && filter.tags.size() == 0) {
            filterId = 0;
            //重置为筛选后的状态
            invisConditionFilterBtn.setText(conditionFilterArray[filterId]);
        } else {
            filterId = 1;
            //重置为筛选后的状态
            invisConditionFilterBtn.setText(conditionFilterArray[filterId]);
        }
    }

    //选择时间过滤器
    private void displayTaskTimeFilterView(final TextView timeFilterBtn) {
        // The popup lists the time choices and is anchored under whichever bar's button opened it,
        // and that same button gets the new label.
        View popupView = View.inflate(_hostActivity, R.layout.layout_itask_home_popup_window, null);
        // The last constructor argument makes the popup focusable, so it takes touches and key
        // events while shown.
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listView = (ListView) popupView.findViewById(R.id.popup_list_view);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(_hostActivity, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(timeFilterArray));
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // Positions past 1 change no filter but still re-filter and relabel the button.
                taskFilterSortId = position;
                // Only the filter for the visible tab changes; the other tabs keep their own
                // settings.
                switch (currentType) {
                    case assigneeType:
                        switch (taskFilterSortId) {
                            case 0:
                                assigneeFilter.taskTimeSort = TaskTimeSort.RecentUpdateTimeDescending;
                                break;
                            case 1:
                                assigneeFilter.taskTimeSort = TaskTimeSort.DueTimeDescending;
                                break;
                        }
                        // Runs on the UI thread, so the adapter's item closing inside
                        // filterTaskByCondition happens at once; counts are not refreshed here
                        // because sorting never changes how many tasks pass.
                        List<UserTask> assigneeUserTasks = filterTaskByCondition(assigneeData, assigneeFilter);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) assigneeUserTasks);
                        break;
                    case ownerType:
                        switch (taskFilterSortId) {
                            case 0:
                                ownerFilter.taskTimeSort = TaskTimeSort.RecentUpdateTimeDescending;
                                break;
                            case 1:
                                ownerFilter.taskTimeSort = TaskTimeSort.DueTimeDescending;
                                break;
                        }
                        List<UserTask> ownerUserTasks = filterTaskByCondition(ownerData, ownerFilter);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) ownerUserTasks);
                        break;
                    case observerType:
                        switch (taskFilterSortId) {
                            case 0:
                                observerFilter.taskTimeSort = TaskTimeSort.RecentUpdateTimeDescending;
                                break;
                            case 1:
                                observerFilter.taskTimeSort = TaskTimeSort.DueTimeDescending;
                                break;
                        }
                        List<UserTask> observerUserTasks = filterTaskByCondition(observerData, observerFilter);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) observerUserTasks);
                        break;
                }
                // Called after setData so the empty text reflects the newly filtered list.
                hideNoDataView();
                timeFilterBtn.setText(timeFilterArray[position]);
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background is given so that touches outside the popup dismiss it on platform
        // versions that require one.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(timeFilterBtn);
    }

    //    过滤器过滤逻辑
    private void displayTaskStatusFilterView(final TextView statusFilter) {
        // Same popup as the time choice but for status; unlike sorting, a status change alters
        // which tasks pass, so the tab's count is rebuilt and pushed to the header before the
        // adapter gets the list.
        View popupView = View.inflate(_hostActivity, R.layout.layout_itask_home_popup_window, null);
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listView = (ListView) popupView.findViewById(R.id.popup_list_view);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(_hostActivity, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(statusFilterArray));
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                switch (currentType) {
                    case assigneeType:
                        switch (position) {
                            case 0:
                                assigneeFilter.taskStatusFilter = TaskStatusFilter.All;
                                break;
                            case 1:
                                assigneeFilter.taskStatusFilter = TaskStatusFilter.Created;
                                break;
                            case 2:
                                assigneeFilter.taskStatusFilter = TaskStatusFilter.Ongoing;
                                break;
                            case 3:
                                assigneeFilter.taskStatusFilter = TaskStatusFilter.Completed;
                                break;
                        }
                        List<UserTask> assigneeUserTasks = filterTaskByCondition(assigneeData, assigneeFilter);
                        // Count is cleared and refilled from the filtered list, then observers are
                        // notified; the changed flag must be set first or the header is skipped.
                        assigneeTaskCount.clear();
                        assigneeTaskCount.updateIncrease(assigneeUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(assigneeTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) assigneeUserTasks);
                        break;
                    case ownerType:
                        switch (position) {
                            case 0:
                                ownerFilter.taskStatusFilter = TaskStatusFilter.All;
                                break;
                            case 1:
                                ownerFilter.taskStatusFilter = TaskStatusFilter.Created;
                                break;
                            case 2:
                                ownerFilter.taskStatusFilter = TaskStatusFilter.Ongoing;
                                break;
                            case 3:
                                ownerFilter.taskStatusFilter = TaskStatusFilter.Completed;
                                break;
                        }
                        List<UserTask> ownerUserTasks = filterTaskByCondition(ownerData, ownerFilter);
                        ownerTaskCount.clear();
                        ownerTaskCount.updateIncrease(ownerUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(ownerTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) ownerUserTasks);
                        break;
                    case observerType:
                        switch (position) {
                            case 0:
                                observerFilter.taskStatusFilter = TaskStatusFilter.All;
                                break;
                            case 1:
                                observerFilter.taskStatusFilter = TaskStatusFilter.Created;
                                break;
                            case 2:
                                observerFilter.taskStatusFilter = TaskStatusFilter.Ongoing;
                                break;
                            case 3:
                                observerFilter.taskStatusFilter = TaskStatusFilter.Completed;
                                break;
                        }
                        List<UserTask> observerUserTasks = filterTaskByCondition(observerData, observerFilter);
                        observerTaskCount.clear();
                        observerTaskCount.updateIncrease(observerUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(observerTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) observerUserTasks);
                        break;
                }
                hideNoDataView();
                statusFilter.setText(statusFilterArray[position]);
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(statusFilter);

    }

    /**
     * The names looked up so far, in selection order, joined for a filter label; a name not yet
     * arrived or not found is left out.
     */
    private static String joinNames(String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (name != null) {
                sb.append(sb.length() == 0 ? "" : "、").append(name);
            }
        }
        return sb.toString();
    }

    /**
     * The popup edits working copies of the visible tab's owner, assignee and tag selections,
     * seeded from its filter below; Confirm copies them into that filter and re-filters, while
     * Clear only wipes the working copies and grids, so dismissing without Confirm leaves the
     * filter as it was.
     */
    private void displayTaskConditionFilterView(final TextView conditionFilterBtn) {
        final List<Guid> selectedFilterAssigneeIds = new ArrayList<>();
        final List<Guid> selectedFilterOwnerIds = new ArrayList<>();
        final List<String> selectedFilterTagNames = new ArrayList<>();
        View popupView = View.inflate(_hostActivity, R.layout.layout_itask_home_condition_filter_popup_window, null);
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button confirmBtn = (Button) popupView.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                // Chooses the condition label: 1 when any selection remains after the copy, 0 when
                // all three are empty.
                int filterId;
                switch (currentType) {
                    case assigneeType:
                        assigneeFilter.assigneeIds.clear();
                        // The filter lists are cleared and refilled rather than replaced, so other
                        // references to them keep seeing the current selection.
                        assigneeFilter.assigneeIds.addAll(selectedFilterAssigneeIds);
                        assigneeFilter.ownerIds.clear();
                        assigneeFilter.ownerIds.addAll(selectedFilterOwnerIds);
                        assigneeFilter.tags.clear();
                        assigneeFilter.tags.addAll(selectedFilterTagNames);
                        if (assigneeFilter.ownerIds.size() != 0 || assigneeFilter.assigneeIds.size() != 0 || assigneeFilter.tags.size() != 0) {
                            filterId = 1;
                        } else {
                            filterId = 0;
                        }
                        //重置为筛选后的状态
                        conditionFilterBtn.setText(conditionFilterArray[filterId]);
                        List<UserTask> assigneeUserTasks = filterTaskByCondition(assigneeData, assigneeFilter);
                        assigneeTaskCount.clear();
                        assigneeTaskCount.updateIncrease(assigneeUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(assigneeTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) assigneeUserTasks);
                        break;
                    case ownerType:
                        ownerFilter.assigneeIds.clear();
                        ownerFilter.assigneeIds.addAll(selectedFilterAssigneeIds);
                        ownerFilter.ownerIds.clear();
                        ownerFilter.ownerIds.addAll(selectedFilterOwnerIds);
                        ownerFilter.tags.clear();
                        ownerFilter.tags.addAll(selectedFilterTagNames);
                        if (ownerFilter.ownerIds.size() != 0 || ownerFilter.assigneeIds.size() != 0 || ownerFilter.tags.size() != 0) {
                            filterId = 1;
                        } else {
                            filterId = 0;
                        }
                        //重置为筛选后的状态
                        conditionFilterBtn.setText(conditionFilterArray[filterId]);
                        List<UserTask> ownerUserTasks = filterTaskByCondition(ownerData, ownerFilter);
                        ownerTaskCount.clear();
                        ownerTaskCount.updateIncrease(ownerUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(ownerTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) ownerUserTasks);
                        break;
                    case observerType:
                        observerFilter.assigneeIds.clear();
                        observerFilter.assigneeIds.addAll(selectedFilterAssigneeIds);
                        observerFilter.ownerIds.clear();
                        observerFilter.ownerIds.addAll(selectedFilterOwnerIds);
                        observerFilter.tags.clear();
                        observerFilter.tags.addAll(selectedFilterTagNames);
                        if (observerFilter.ownerIds.size() != 0 || observerFilter.assigneeIds.size() != 0 || observerFilter.tags.size() != 0) {
                            filterId = 1;
                        } else {
                            filterId = 0;
                        }
                        //重置为筛选后的状态
                        conditionFilterBtn.setText(conditionFilterArray[filterId]);
                        List<UserTask> observerUserTasks = filterTaskByCondition(observerData, observerFilter);
                        observerTaskCount.clear();
                        observerTaskCount.updateIncrease(observerUserTasks);
                        observableTaskCount.setChanged();
                        observableTaskCount.notifyObservers(observerTaskCount);
                        setAdapterRole();
                        _adapter.setData((ArrayList<UserTask>) observerUserTasks);
                        break;
                }
                hideNoDataView();
                mPopupWindow.dismiss();
            }
        });
        final GridView ownersGv = (GridView) popupView.findViewById(R.id.gv_task_owners);
        final TextView ownersTv = (TextView) popupView.findViewById(R.id.tv_owners);
        final GridView assigneesGv = (GridView) popupView.findViewById(R.id.gv_task_assignees);
        final TextView assigneesTv = (TextView) popupView.findViewById(R.id.tv_assignees);
        final GridView tagsGv = (GridView) popupView.findViewById(R.id.gv_task_tags);
        final TextView tagsTv = (TextView) popupView.findViewById(R.id.tv_tags);
        final GvTaskFilterOwnerAdapter taskFilterOwnerAdapter = new GvTaskFilterOwnerAdapter(_hostActivity);
        final GvTaskFilterAssignAdapter taskFilterAssignAdapter = new GvTaskFilterAssignAdapter(_hostActivity);
        final GvTaskFilterTagsAdapter taskFilterTagsAdapter = new GvTaskFilterTagsAdapter(_hostActivity);
        ownersGv.setAdapter(taskFilterOwnerAdapter);
        assigneesGv.setAdapter(taskFilterAssignAdapter);
        tagsGv.setAdapter(taskFilterTagsAdapter);
        TextView clearTv = (TextView) popupView.findViewById(R.id.tv_clear);
        clearTv.setClickable(true);
        clearTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;

                // The filter itself is untouched here; the cleared selection only takes effect on
                // Confirm.
                selectedFilterAssigneeIds.clear();
                selectedFilterOwnerIds.clear();
                selectedFilterTagNames.clear();
                taskFilterOwnerAdapter.selectedClear();
                taskFilterAssignAdapter.selectedClear();
                taskFilterTagsAdapter.selectedClear();
                assigneesTv.setText(R.string.task_condition_filter_all);
                ownersTv.setText(R.string.task_condition_filter_all);
                tagsTv.setText(R.string.task_condition_filter_all_tags);

            }
        });
        ownersGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;

                // Toggles the item's flag and the working id list together; removal finds the id
                // by equals, so the two stay in step.
                TaskFilterUser filterUser = (TaskFilterUser) taskFilterOwnerAdapter.getItem(position);
                if (filterUser.isSelected) {
                    filterUser.isSelected = false;
                    selectedFilterOwnerIds.remove(filterUser.userId);
                } else {
                    filterUser.isSelected = true;
                    selectedFilterOwnerIds.add(filterUser.userId);
                }
                // With nothing selected the label shows the "all" text; otherwise names are
                // gathered into slots matching the selection order.
                if (selectedFilterOwnerIds.size() == 0) {
                    ownersTv.setText(R.string.task_condition_filter_all);
                } else {
                    // Each lookup fills its own slot, and the final setText shows whatever
                    // callbacks have already run, with later callbacks refreshing the label.
                    final String[] names = new String[selectedFilterOwnerIds.size()];
                    for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                        Guid userId = selectedFilterOwnerIds.get(i);
                        final int finalI = i;
                        // Each name is kept at its owner's place in the selection, and the label is
                        // rebuilt as each name arrives; a name whose lookup fails is left out.
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                ownersTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    ownersTv.setText(joinNames(names));
                }
                taskFilterOwnerAdapter.notifyDataSetChanged();
            }
        });

        assigneesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;

                // Same toggle-and-relabel logic as the owner grid, applied to the assignee
                // selection.
                TaskFilterUser filterUser = (TaskFilterUser) taskFilterAssignAdapter.getItem(position);
                if (filterUser.isSelected) {
                    filterUser.isSelected = false;
                    selectedFilterAssigneeIds.remove(filterUser.userId);
                } else {
                    filterUser.isSelected = true;
                    selectedFilterAssigneeIds.add(filterUser.userId);
                }
                if (selectedFilterAssigneeIds.size() == 0) {
                    assigneesTv.setText(R.string.task_condition_filter_all);
                } else {
                    final String[] names = new String[selectedFilterAssigneeIds.size()];
                    for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                        Guid userId = selectedFilterAssigneeIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                assigneesTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    assigneesTv.setText(joinNames(names));
                }
                taskFilterAssignAdapter.notifyDataSetChanged();
            }
        });
        tagsGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;

                // A tag is added only when absent from the working list, so toggling cannot create
                // duplicates.
                TaskFilterTag tag = (TaskFilterTag) taskFilterTagsAdapter.getItem(position);
                if (tag.isSelected) {
                    tag.isSelected = false;
                    selectedFilterTagNames.remove(tag.name);
                } else {
                    tag.isSelected = true;
                    if (!selectedFilterTagNames.contains(tag.name)) {
                        selectedFilterTagNames.add(tag.name);
                    }
                }
                if (selectedFilterTagNames.size() == 0) {
                    tagsTv.setText(R.string.task_condition_filter_all_tags);
                } else {
                    // The star tag is shown with the task_display_star text, and names are joined
                    // with "、" in selection order, so ["work", S] shows as "work、" followed by the
                    // display star.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selectedFilterTagNames.size(); i++) {
                        String tagName = selectedFilterTagNames.get(i);
                        if (tagName.equals(getString(R.string.task_star))) {
                            tagName = getString(R.string.task_display_star);
                        }
                        sb.append(tagName);
                        if (i != selectedFilterTagNames.size() - 1) {
                            sb.append("、");
                        }
                    }
                    tagsTv.setText(sb.toString());
                }
                taskFilterTagsAdapter.notifyDataSetChanged();
            }
        });
        // The id and name lists only de-duplicate: each owner, assignee and tag appears once in
        // its grid, in the order first met among the tab's tasks.
        final List<Guid> ownersIds = new ArrayList<>();
        final List<Guid> assigneeIds = new ArrayList<>();
        final List<String> tagNames = new ArrayList<>();
        final List<TaskFilterUser> owners = new ArrayList<>();
        final List<TaskFilterUser> assignees = new ArrayList<>();
        final List<TaskFilterTag> tags = new ArrayList<>();
        // The star entry exists even if no task carries the star tag, and is placed first in the
        // tag grid below.
        final TaskFilterTag starTag = new TaskFilterTag();
        starTag.name = getString(R.string.task_star);
        starTag.isSelected = false;
        final List<UserTask> roleTasks;
        // Taken under the fragment lock so a background rebuild cannot change the list while the
        // loops read it.
        synchronized (this) {
            roleTasks = new ArrayList<>(getCurrentShowTasks());
        }
        // Candidates come from the tab's unfiltered role list, so users and tags hidden by the
        // current filter can still be chosen.
        switch (currentType) {
            case assigneeType:
                for (int i = 0; i < roleTasks.size(); i++) {
                    UserTask userTask = roleTasks.get(i);
                    TaskFilterUser taskFilterUser;
                    // Each distinct owner gets one grid item, pre-selected when the tab's filter
                    // already lists that id.
                    if (!ownersIds.contains(userTask.task.getOwnerUserId())) {
                        ownersIds.add(userTask.task.getOwnerUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getOwnerUserId();
                        if (assigneeFilter.ownerIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        owners.add(taskFilterUser);
                    }
                    if (!assigneeIds.contains(userTask.task.getAssigneeUserId())) {
                        assigneeIds.add(userTask.task.getAssigneeUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getAssigneeUserId();
                        if (assigneeFilter.assigneeIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        assignees.add(taskFilterUser);
                    }

                    // Notes are split on bars like the filter's tag test, and every non-empty
                    // piece becomes a candidate tag.
                    String notes = userTask.notes;
                    if (!TextUtils.isEmpty(notes)) {
                        String[] noteArray = notes.split("\\|");
                        if (noteArray == null)
                            return;
                        for (int j = 0; j < noteArray.length; j++) {
                            String note = noteArray[j];
                            if (!TextUtils.isEmpty(note)) {
                                // The star piece is only recorded here, not added to the tag list,
                                // so it cannot appear twice once it is inserted first.
                                if (!tagNames.contains(note)) {
                                    if (note.equals(getString(R.string.task_star))) {
                                        tagNames.add(note);
                                        starTag.name = note;
                                        if (assigneeFilter.tags.contains(note)) {
                                            starTag.isSelected = true;
                                        } else {
                                            starTag.isSelected = false;
                                        }
                                    } else {
                                        tagNames.add(note);
                                        TaskFilterTag taskFilterTag = new TaskFilterTag();
                                        taskFilterTag.name = note;
                                        if (assigneeFilter.tags.contains(note)) {
                                            taskFilterTag.isSelected = true;
                                        } else {
                                            taskFilterTag.isSelected = false;
                                        }
                                        tags.add(taskFilterTag);
                                    }
                                }
                            }
                        }
                    }
                }
                taskFilterOwnerAdapter.setData(owners);
                taskFilterAssignAdapter.setData(assignees);

                // Star selection is set again after the loop, so it reflects the filter even when
                // no task carries the star.
                if (assigneeFilter.tags.contains(starTag.name)) {
                    starTag.isSelected = true;
                } else {
                    starTag.isSelected = false;
                }
                tags.add(0, starTag);
                taskFilterTagsAdapter.setData(tags);

                //set expend btn
                CheckBox ownerExpandBtn = (CheckBox) popupView.findViewById(R.id.task_filter_owner_expend_btn);
                // Each section starts retracted; see didExpandButtonClicked.
                didExpandButtonClicked(ownerExpandBtn, taskFilterOwnerAdapter);
                CheckBox assiExpandBtn = (CheckBox) popupView.findViewById(R.id.task_filter_assignees_expend_btn);
                didExpandButtonClicked(assiExpandBtn, taskFilterAssignAdapter);
                CheckBox tagsExpandBtn = (CheckBox) popupView.findViewById(R.id.task_filter_tags_expend_btn);
                didExpandButtonClicked(tagsExpandBtn, taskFilterTagsAdapter);

                //set owner text

                selectedFilterOwnerIds.clear();
                // Working selections start as copies of the tab's filter, so reopening the popup
                // shows the last confirmed choice.
                selectedFilterOwnerIds.addAll(assigneeFilter.ownerIds);
                selectedFilterAssigneeIds.clear();
                selectedFilterAssigneeIds.addAll(assigneeFilter.assigneeIds);
                selectedFilterTagNames.clear();
                selectedFilterTagNames.addAll(assigneeFilter.tags);
                // Same name lookups as in the grid click handlers, run once when the popup opens.
                if (selectedFilterOwnerIds.size() == 0) {
                    ownersTv.setText(R.string.task_condition_filter_all);
                } else {

                    final String[] names = new String[selectedFilterOwnerIds.size()];
                    for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                        Guid userId = selectedFilterOwnerIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                ownersTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    ownersTv.setText(joinNames(names));
                }
                // set assignee text
                if (selectedFilterAssigneeIds.size() == 0) {
                    assigneesTv.setText(R.string.task_condition_filter_all);
                } else {
                    final String[] names = new String[selectedFilterAssigneeIds.size()];
                    for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                        Guid userId = selectedFilterAssigneeIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                assigneesTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    assigneesTv.setText(joinNames(names));
                }
                //set tag text
                if (selectedFilterTagNames.size() == 0) {
                    // With no tags selected the label shows the "all tags" text.
                    tagsTv.setText(R.string.task_condition_filter_all_tags);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selectedFilterTagNames.size(); i++) {
                        String tagName = selectedFilterTagNames.get(i);
                        if (tagName.equals(getString(R.string.task_star))) {
                            tagName = getString(R.string.task_display_star);
                        }
                        sb.append(tagName);
                        if (i != selectedFilterTagNames.size() - 1) {
                            sb.append("、");
                        }
                    }
                    tagsTv.setText(sb.toString());
                }
                break;
            // Same construction as the assignee case, reading and seeding from the owner tab's
            // filter.
            case ownerType:
                for (int i = 0; i < roleTasks.size(); i++) {
                    UserTask userTask = roleTasks.get(i);
                    TaskFilterUser taskFilterUser;
                    if (!ownersIds.contains(userTask.task.getOwnerUserId())) {
                        ownersIds.add(userTask.task.getOwnerUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getOwnerUserId();
                        if (ownerFilter.ownerIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        owners.add(taskFilterUser);
                    }
                    if (!assigneeIds.contains(userTask.task.getAssigneeUserId())) {
                        assigneeIds.add(userTask.task.getAssigneeUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getAssigneeUserId();
                        if (ownerFilter.assigneeIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        assignees.add(taskFilterUser);
                    }

                    String notes = userTask.notes;
                    if (!TextUtils.isEmpty(notes)) {
                        String[] noteArray = notes.split("\\|");
                        if (noteArray == null)
                            return;
                        for (int j = 0; j < noteArray.length; j++) {
                            String note = noteArray[j];
                            if (!TextUtils.isEmpty(note)) {
                                if (!tagNames.contains(note)) {
                                    if (note.equals(getString(R.string.task_star))) {
                                        tagNames.add(note);
                                        starTag.name = note;
                                        if (ownerFilter.tags.contains(note)) {
                                            starTag.isSelected = true;
                                        } else {
                                            starTag.isSelected = false;
                                        }
                                    } else {
                                        tagNames.add(note);
                                        TaskFilterTag taskFilterTag = new TaskFilterTag();
                                        taskFilterTag.name = note;
                                        if (ownerFilter.tags.contains(note)) {
                                            taskFilterTag.isSelected = true;
                                        } else {
                                            taskFilterTag.isSelected = false;
                                        }
                                        tags.add(taskFilterTag);
                                    }
                                }
                            }
                        }
                    }
                }
                taskFilterOwnerAdapter.setData(owners);
                taskFilterAssignAdapter.setData(assignees);

                if (ownerFilter.tags.contains(starTag.name)) {
                    starTag.isSelected = true;
                } else {
                    starTag.isSelected = false;
                }
                tags.add(0, starTag);
                taskFilterTagsAdapter.setData(tags);

                //set expend btn
                CheckBox ownerExpandBtn1 = (CheckBox) popupView.findViewById(R.id.task_filter_owner_expend_btn);
                didExpandButtonClicked(ownerExpandBtn1, taskFilterOwnerAdapter);
                CheckBox assiExpandBtn1 = (CheckBox) popupView.findViewById(R.id.task_filter_assignees_expend_btn);
                didExpandButtonClicked(assiExpandBtn1, taskFilterAssignAdapter);
                CheckBox tagsExpandBtn1 = (CheckBox) popupView.findViewById(R.id.task_filter_tags_expend_btn);
                didExpandButtonClicked(tagsExpandBtn1, taskFilterTagsAdapter);

                //set owner text

                selectedFilterOwnerIds.clear();
                selectedFilterOwnerIds.addAll(ownerFilter.ownerIds);
                selectedFilterAssigneeIds.clear();
                selectedFilterAssigneeIds.addAll(ownerFilter.assigneeIds);
                selectedFilterTagNames.clear();
                selectedFilterTagNames.addAll(ownerFilter.tags);
                if (selectedFilterOwnerIds.size() == 0) {
                    ownersTv.setText(R.string.task_condition_filter_all);
                } else {

                    final String[] names = new String[selectedFilterOwnerIds.size()];
                    for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                        Guid userId = selectedFilterOwnerIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                ownersTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    ownersTv.setText(joinNames(names));
                }
                // set assginee text
                if (selectedFilterAssigneeIds.size() == 0) {
                    assigneesTv.setText(R.string.task_condition_filter_all);
                } else {
                    final String[] names = new String[selectedFilterAssigneeIds.size()];
                    for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                        Guid userId = selectedFilterAssigneeIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                assigneesTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    assigneesTv.setText(joinNames(names));
                }
                // set tag text
                if (selectedFilterTagNames.size() == 0) {
                    tagsTv.setText(R.string.task_condition_filter_all_tags);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selectedFilterTagNames.size(); i++) {
                        String tagName = selectedFilterTagNames.get(i);
                        if (tagName.equals(getString(R.string.task_star))) {
                            tagName = getString(R.string.task_display_star);
                        }
                        sb.append(tagName);
                        if (i != selectedFilterTagNames.size() - 1) {
                            sb.append("、");
                        }
                    }
                    tagsTv.setText(sb.toString());
                }
                break;
            // Same construction as the assignee case, reading and seeding from the observer tab's
            // filter.
            case observerType:
                for (int i = 0; i < roleTasks.size(); i++) {
                    UserTask userTask = roleTasks.get(i);
                    TaskFilterUser taskFilterUser;
                    if (!ownersIds.contains(userTask.task.getOwnerUserId())) {
                        ownersIds.add(userTask.task.getOwnerUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getOwnerUserId();
                        if (observerFilter.ownerIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        owners.add(taskFilterUser);
                    }
                    if (!assigneeIds.contains(userTask.task.getAssigneeUserId())) {
                        assigneeIds.add(userTask.task.getAssigneeUserId());
                        taskFilterUser = new TaskFilterUser();
                        taskFilterUser.userId = userTask.task.getAssigneeUserId();
                        if (observerFilter.assigneeIds.contains(taskFilterUser.userId)) {
                            taskFilterUser.isSelected = true;
                        } else {
                            taskFilterUser.isSelected = false;
                        }
                        assignees.add(taskFilterUser);
                    }

                    String notes = userTask.notes;
                    if (!TextUtils.isEmpty(notes)) {
                        String[] noteArray = notes.split("\\|");
                        if (noteArray == null)
                            return;
                        for (int j = 0; j < noteArray.length; j++) {
                            String note = noteArray[j];
                            if (!TextUtils.isEmpty(note)) {
                                if (!tagNames.contains(note)) {
                                    if (note.equals(getString(R.string.task_star))) {
                                        tagNames.add(note);
                                        starTag.name = note;
                                        if (observerFilter.tags.contains(note)) {
                                            starTag.isSelected = true;
                                        } else {
                                            starTag.isSelected = false;
                                        }
                                    } else {
                                        tagNames.add(note);
                                        TaskFilterTag taskFilterTag = new TaskFilterTag();
                                        taskFilterTag.name = note;
                                        if (observerFilter.tags.contains(note)) {
                                            taskFilterTag.isSelected = true;
                                        } else {
                                            taskFilterTag.isSelected = false;
                                        }
                                        tags.add(taskFilterTag);
                                    }
                                }
                            }
                        }
                    }
                }
                taskFilterOwnerAdapter.setData(owners);
                taskFilterAssignAdapter.setData(assignees);

                if (observerFilter.tags.contains(starTag.name)) {
                    starTag.isSelected = true;
                } else {
                    starTag.isSelected = false;
                }
                tags.add(0, starTag);
                taskFilterTagsAdapter.setData(tags);

                //set expend btn
                CheckBox ownerExpandBtn2 = (CheckBox) popupView.findViewById(R.id.task_filter_owner_expend_btn);
                didExpandButtonClicked(ownerExpandBtn2, taskFilterOwnerAdapter);
                CheckBox assiExpandBtn2 = (CheckBox) popupView.findViewById(R.id.task_filter_assignees_expend_btn);
                didExpandButtonClicked(assiExpandBtn2, taskFilterAssignAdapter);
                CheckBox tagsExpandBtn2 = (CheckBox) popupView.findViewById(R.id.task_filter_tags_expend_btn);
                didExpandButtonClicked(tagsExpandBtn2, taskFilterTagsAdapter);

                //set owner text

                selectedFilterOwnerIds.clear();
                selectedFilterOwnerIds.addAll(observerFilter.ownerIds);
                selectedFilterAssigneeIds.clear();
                selectedFilterAssigneeIds.addAll(observerFilter.assigneeIds);
                selectedFilterTagNames.clear();
                selectedFilterTagNames.addAll(observerFilter.tags);
                if (selectedFilterOwnerIds.size() == 0) {
                    ownersTv.setText(R.string.task_condition_filter_all);
                } else {

                    final String[] names = new String[selectedFilterOwnerIds.size()];
                    for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                        Guid userId = selectedFilterOwnerIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                ownersTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    ownersTv.setText(joinNames(names));
                }
                // set assignee text
                if (selectedFilterAssigneeIds.size() == 0) {
                    assigneesTv.setText(R.string.task_condition_filter_all);
                } else {

                    final String[] names = new String[selectedFilterAssigneeIds.size()];
                    for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                        Guid userId = selectedFilterAssigneeIds.get(i);
                        final int finalI = i;
                        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                            @Override
                            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                                names[finalI] = user.name;
                                assigneesTv.setText(joinNames(names));
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                    assigneesTv.setText(joinNames(names));
                }
                //set tag text
                if (selectedFilterTagNames.size() == 0) {
                    tagsTv.setText(R.string.task_condition_filter_all_tags);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selectedFilterTagNames.size(); i++) {
                        String tagName = selectedFilterTagNames.get(i);
                        if (tagName.equals(getString(R.string.task_star))) {
                            tagName = getString(R.string.task_display_star);
                        }
                        sb.append(tagName);
                        if (i != selectedFilterTagNames.size() - 1) {
                            sb.append("、");
                        }
                    }
                    tagsTv.setText(sb.toString());
                }
                break;
        }

        // Shown last, after every grid and label is filled from the tab's data.
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(conditionFilterBtn);
    }

    private void didExpandButtonClicked(final CheckBox checkBox, final BaseAdapter adapter) {
        // Checked means retracted; the box is checked before the listener is attached, so this
        // first change does not reach refreshFilterAdapter.
        checkBox.setChecked(true);
        checkBox.setButtonDrawable(R.drawable.icon_task_filter_expansion);
        if (adapter instanceof GvTaskFilterOwnerAdapter) {
            GvTaskFilterOwnerAdapter gvTaskFilterOwnerAdapter = (GvTaskFilterOwnerAdapter) adapter;
            gvTaskFilterOwnerAdapter.didRetract();
        } else if (adapter instanceof GvTaskFilterAssignAdapter) {
            GvTaskFilterAssignAdapter gvTaskFilterAssignAdapter = (GvTaskFilterAssignAdapter) adapter;
            gvTaskFilterAssignAdapter.didRetract();

        } else if (adapter instanceof GvTaskFilterTagsAdapter) {
            GvTaskFilterTagsAdapter gvTaskFilterTagsAdapter = (GvTaskFilterTagsAdapter) adapter;
            gvTaskFilterTagsAdapter.didRetract();
        }

        // From now on each toggle switches the icon and the adapter between retracted and
        // expanded.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshFilterAdapter(buttonView, adapter, isChecked);
            }
        });
    }

    /**
     * The checked state decides the icon and mode: checked gives the expansion icon and retracted
     * items, unchecked gives the retraction icon and expanded items. Any adapter other than the
     * owner or assignee adapter is cast to the tags adapter.
     */
    private void refreshFilterAdapter(CompoundButton buttonView, BaseAdapter adapter, boolean isChecked) {
        if (adapter instanceof GvTaskFilterOwnerAdapter) {
            GvTaskFilterOwnerAdapter gvTaskFilterOwnerAdapter = (GvTaskFilterOwnerAdapter) adapter;
            if (isChecked) {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_expansion);
                gvTaskFilterOwnerAdapter.didRetract();
            } else {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_retraction);
                gvTaskFilterOwnerAdapter.didExpand();
            }
        } else if (adapter instanceof GvTaskFilterAssignAdapter) {
            GvTaskFilterAssignAdapter gvTaskFilterAssignAdapter = (GvTaskFilterAssignAdapter) adapter;
            if (isChecked) {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_expansion);
                gvTaskFilterAssignAdapter.didRetract();
            } else {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_retraction);
                gvTaskFilterAssignAdapter.didExpand();
            }
        } else {
            GvTaskFilterTagsAdapter gvTaskFilterTagsAdapter = (GvTaskFilterTagsAdapter) adapter;
            if (isChecked) {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_expansion);
                gvTaskFilterTagsAdapter.didRetract();
            } else {
                buttonView.setButtonDrawable(R.drawable.icon_task_filter_retraction);
                gvTaskFilterTagsAdapter.didExpand();
            }
        }
    }

    private void getGetParticipatedTaskCounts() {
        // The counts request carries the current user id and the CANCELLED and CLOSED statuses,
        // and is invoked with type 4.
        GeneralTaskStatus[] statusCombination = new GeneralTaskStatus[]{
                GeneralTaskStatus.CANCELLED,
                GeneralTaskStatus.CLOSED};
        GetParticipatedTaskCounts getParticipatedTaskCounts = new GetParticipatedTaskCounts(DirectoryConfiguration.getUserId(_hostActivity), statusCombination);
        TaskForceApplication.getTaskForceEngine().invokeAsync(getParticipatedTaskCounts, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                // A response after the fragment is detached is dropped.
                if (!isAdded())
                    return;
                GetParticipatedTaskCounts.Result result = ((GetParticipatedTaskCounts) item).getOutput();
                // Only a zero result code with a non-null list replaces the stored counts; a
                // failed call or error code keeps the previous list and dot.
                if (result.code == 0 && result.participatedTaskCountList != null) {
                    participatedTaskCountList = result.participatedTaskCountList;
                    switch (currentType) {
                        case assigneeType:
                            setCompletedNum(TaskParticipantRole.ASSIGNEE);
                            break;
                        case ownerType:
                            setCompletedNum(TaskParticipantRole.OWNER);
                            break;
                        case observerType:
                            setCompletedNum(TaskParticipantRole.OBSERVER);
                            break;

                    }

                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {

            }
        });
    }

    //更新已完成任务入口的未读标记
    private void setCompletedNum(TaskParticipantRole role) {
        // The completed entry's dot shows when the server's latest unread log time for this role
        // is after the time stored when the user last opened that list; stored T0 and server T1
        // later than T0 shows it, and tapping stores T1 so the next check hides it.
        if (participatedTaskCountList == null)
            return;
        for (int i = 0; i < participatedTaskCountList.size(); i++) {
            ParticipatedTaskCount participatedTaskCount = participatedTaskCountList.get(i);
            if (participatedTaskCount.role.value() != role.value())
                continue;
            switch (participatedTaskCount.role) {
                case ASSIGNEE:
                    // Date.after is strict, so equal times keep the dot hidden.
                    if (participatedTaskCount.lastUnreadLogCreatedTime.after(DirectoryConfiguration.getAssigneeCompletedTaskLastUnreadLogCreatedTime(_hostActivity))) {
                        completedTaskUnRead.setVisibility(View.VISIBLE);
                    } else {
                        completedTaskUnRead.setVisibility(View.GONE);
                    }
                    break;
                case OWNER:
                    if (participatedTaskCount.lastUnreadLogCreatedTime.after(DirectoryConfiguration.getOwnerCompletedTaskLastUnreadLogCreatedTime(_hostActivity))) {
                        completedTaskUnRead.setVisibility(View.VISIBLE);
                    } else {
                        completedTaskUnRead.setVisibility(View.GONE);
                    }
                    break;
                case OBSERVER:
                    if (participatedTaskCount.lastUnreadLogCreatedTime.after(DirectoryConfiguration.getObserverCompletedTaskLastUnreadLogCreatedTime(_hostActivity))) {
                        completedTaskUnRead.setVisibility(View.VISIBLE);
                    } else {
                        completedTaskUnRead.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    private boolean isDateDuringToday(Date date) {
        boolean isDuring = false;
        Calendar zeroCalendar = Calendar.getInstance();
        zeroCalendar.set(Calendar.HOUR_OF_DAY, 0);
        zeroCalendar.set(Calendar.MINUTE, 0);
        zeroCalendar.set(Calendar.MILLISECOND, 0);
        Date zeroDate = zeroCalendar.getTime();
        zeroCalendar.add(Calendar.DAY_OF_WEEK, 1);
        Date midNightDate = zeroCalendar.getTime();
        if (date.after(zeroDate) && date.before(midNightDate)) {
            isDuring = true;
        }
        return isDuring;
    }

    private void closeAllListItem() {
        // Guards calls made before onCreateView creates the adapter.
        if (_adapter != null) {
            _adapter.closeAllItems();
        }
    }

    /**
     * Casts the host to BaseActivity, so the host must be one; replaces the title view with the
     * three-role radio group and the right view with an add button.
     */
    @Override
    public void initActionBarView() {
        AbTitleBar mAbTitleBar = ((collaboration.infrastructure.ui.BaseActivity) _hostActivity).getTitleBar();
        mAbTitleBar.setVisibility(View.VISIBLE);
        setActionBarFromApplication(mAbTitleBar);

        mAbTitleBar.clearTitleView();

        LinearLayout titleLayout = mAbTitleBar.getTitleTextLayout();
        titleLayout.removeAllViews();
        View titleView = View.inflate(_hostActivity, R.layout.layout_itask_title_bar, null);
        titleLayout.addView(titleView);

        RadioGroup radioGroup = (RadioGroup) titleView.findViewById(R.id.radioGroup);

        assigneeTitleBarBtn = (UnreadRadioButton) titleView.findViewById(R.id.task_assignee_seg_item);
        ownerTitleBarBtn = (UnreadRadioButton) titleView.findViewById(R.id.task_owner_seg_item);
        observerTitleBarBtn = (UnreadRadioButton) titleView.findViewById(R.id.task_observer_seg_item);
        radioGroup.setOnCheckedChangeListener(this);
        ImageView imageView = new ImageView(_hostActivity);
        imageView.setBackgroundResource(R.drawable.btn_itask_add_selector);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (Utils.isFastDoubleClick())
                    return;
                closeAllListItem();
                // Request code 110 is matched in onActivityResult, which adds the returned new
                // task to the list.
                startActivityForResult(new Intent(_hostActivity, NewTaskActivity.class), 110);
                MobclickAgent.onEvent(_hostActivity, getString(R.string.Home_iTask_Add_Task));
            }
        });
    }

    private void setActionBarFromApplication(AbTitleBar abTitleBar) {
        try {
            // A null params object leaves the title bar as it was.
            ModuleMainFragmentTitleParams params = TaskForceApplication.getApplicationInstance(_hostActivity);
            if (params != null) {
                String title = params.title;
                abTitleBar.setTitleText(title);
                abTitleBar.setBackgroundDrawable(this.getResources().getDrawable(params.actionBarBackgroundResourceId));
                int iconResource = params.actionBarIconResourceId;
                int iconActionBarResource = params.actionBarResourceId;
                // The logo is set from actionBarResourceId, but only when actionBarIconResourceId
                // is non-zero.
                if (iconResource != 0) {
                    abTitleBar.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void refreshFragmentData() {
        super.refreshFragmentData();
        // Only the completed counts are refetched here; the task list itself is not reloaded.
        getGetParticipatedTaskCounts();
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    public void hideNoDataView() {
        if (noDataView == null) {
            return;
        }
        // Shows the empty text when the adapter is null or has no rows, and hides it otherwise.
        noDataView.setVisibility(_adapter != null && _adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deletion is local only and the id is cleared, so a later resume does not repeat it.
        if (!Guid.isNullOrEmpty(sDelTaskId)) {
            deleteTask(sDelTaskId);
            sDelTaskId = null;
        }
    }

    /**
     * Fetches tasks in CREATED, ONGOING, PARTIALCOMPLETED and COMPLETED status for all three
     * roles; the callback can report a cached and then a network result, which the isCache flag
     * tells apart.
     */
    public void getTasks(final boolean isAutoRefresh, final boolean isPullDownRefresh, int invokeType) {
        _isAutoRefresh = isAutoRefresh;
        _isPullDownRefresh = isPullDownRefresh;
        GeneralTaskStatus[] statusCombination = new GeneralTaskStatus[]{
                GeneralTaskStatus.CREATED,
                GeneralTaskStatus.ONGOING,
                GeneralTaskStatus.PARTIALCOMPLETED,
                GeneralTaskStatus.COMPLETED};
        GetParticipatedTaskList myTaskItem = new GetParticipatedTaskList(DirectoryConfiguration.getUserId(_hostActivity),
                statusCombination, new TaskParticipantRole[]{
                TaskParticipantRole.ASSIGNEE,
                TaskParticipantRole.OWNER,
                TaskParticipantRole.OBSERVER});
        TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, invokeType, true,
                new collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack(_hostActivity,
                        collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        if (!isAdded())
                            return;
                        // Replaces the whole list, so local patches applied by observers before
                        // this response are discarded.
                        allTasks = ((GetParticipatedTaskList) item).getOutput();
                        // The cache flag is passed on so the post-step can keep the refresh
                        // indicator running while the network result is still due.
                        new RefreshTaskAsyncTask().execute(isCache);
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (list == null || !isAdded())
                            return;
                        // A failed cached read shows the loading view unless this is an auto
                        // refresh; a failed network read dismisses it and ends the pull indicator.
                        if (isCache) {
                            if (!isAutoRefresh) {
                                LoadingView.show(_hostActivity, _hostActivity);
                            }

                        } else {
                            if (!isAutoRefresh) {
                                LoadingView.dismiss();
                                list.onRefreshComplete();
                            }


                        }
                    }
                });

    }

    private void deleteTask(Guid taskId) {
        // Removes the task from the local lists only; no server request is made here.
        new DeleteTaskAsyncTask().execute(taskId);
    }

    /**
     * Keeps the adapter's role in step with the visible tab; every call site runs it just before
     * setData.
     */
    public void setAdapterRole() {
        if (_adapter != null) {
            switch (currentType) {
                case assigneeType:
                    _adapter.setRole(TaskParticipantRole.ASSIGNEE);
                    break;
                case ownerType:
                    _adapter.setRole(TaskParticipantRole.OWNER);
                    break;
                case observerType:
                    _adapter.setRole(TaskParticipantRole.OBSERVER);
                    break;
            }
        }

    }

    /**
     * Each button shows its dot when its role's unread total is above zero, using totals computed
     * by the last separateUserTasks.
     */
    private void updateTitleBarUnreadView() {
        if (assigneeUnreadCount > 0) {
            assigneeTitleBarBtn.showUnreadView();
        } else {
            assigneeTitleBarBtn.hideUnreadView();
        }

        if (ownerUnreadCount > 0) {
            ownerTitleBarBtn.showUnreadView();
        } else {
            ownerTitleBarBtn.hideUnreadView();
        }

        if (observerUnreadCount > 0) {
            observerTitleBarBtn.showUnreadView();
        } else {
            observerTitleBarBtn.hideUnreadView();
        }
    }


    private void updateTabhost() {
        updateTitleBarUnreadView();
        // Posts the sum of all three role unread totals under notification id 5192.
        NotificationCenter.getInstance().postNotification(5192, assigneeUnreadCount + ownerUnreadCount + observerUnreadCount);

    }

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_fragment_tab_view, null);
        TextView title = ((TextView) view.findViewById(R.id.tabsText));
        title.setTag("title");
        title.setText(text);
        view.findViewById(R.id.unread_count).setTag("unreadCount");
        return view;
    }

    /**
     * Updates currentType first, so even when detached the next background pass uses the new tab;
     * when attached it refreshes the completed dot, logs the tab, re-filters on the UI thread,
     * rebuilds and pushes the count, relabels the overlay bar and refills the adapter.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.task_assignee_seg_item) {
            currentType = assigneeType;
        } else if (checkedId == R.id.task_owner_seg_item) {
            currentType = ownerType;
        } else if (checkedId == R.id.task_observer_seg_item) {
            currentType = observerType;
        }
        if (_hostActivity == null)
            return;


        if (_adapter != null) {
            _adapter.closeAllItems();
        }
        List<UserTask> filterUserTasks;
        switch (currentType) {
            case assigneeType:
                this.setCompletedNum(TaskParticipantRole.ASSIGNEE);
                MobclickAgent.onEvent(_hostActivity, getString(R.string.Home_iTask_Given_Me));
                filterUserTasks = filter(assigneeData, assigneeFilter);
                assigneeTaskCount.clear();
                assigneeTaskCount.updateIncrease(filterUserTasks);
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(assigneeTaskCount);
                updateFilterStatusBar(assigneeFilter);
                setAdapterRole();
                _adapter.setData((ArrayList<UserTask>) filterUserTasks);

                break;
            case ownerType:
                this.setCompletedNum(TaskParticipantRole.OWNER);
                MobclickAgent.onEvent(_hostActivity, getString(R.string.Home_iTask_Dispatch_Others));
                filterUserTasks = filter(ownerData, ownerFilter);
                ownerTaskCount.clear();
                ownerTaskCount.updateIncrease(filterUserTasks);
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(ownerTaskCount);
                updateFilterStatusBar(ownerFilter);
                setAdapterRole();
                _adapter.setData((ArrayList<UserTask>) filterUserTasks);
                break;
            case observerType:
                this.setCompletedNum(TaskParticipantRole.OBSERVER);
                MobclickAgent.onEvent(_hostActivity, getString(R.string.Home_iTask_Observe));
                filterUserTasks = filter(observerData, observerFilter);
                observerTaskCount.clear();
                observerTaskCount.updateIncrease(filterUserTasks);
                observableTaskCount.setChanged();
                observableTaskCount.notifyObservers(observerTaskCount);
                updateFilterStatusBar(observerFilter);
                setAdapterRole();
                _adapter.setData((ArrayList<UserTask>) filterUserTasks);
                break;
        }
        hideNoDataView();
    }


    private void startResultActivity(String keyword) {
        Intent intent = new Intent(_hostActivity, ResultTaskActivity.class);
        intent.putExtra("Keyword", keyword);
        startActivity(intent);
    }

    /**
     * Task count header update
     */
    private Observer observerRefreshTaskCount = new Observer() {
        // Counts equal to this get the limitation text, and larger counts get the "above limit"
        // text.
        final private int MAX_COUNT = 1000;

        // 999 gives "999", exactly 1000 gives task_count_limitation and 1500 gives
        // task_count_limitation_up.
        private String convertCountIntToStr(int count) {
            String countStr;
            if (count == MAX_COUNT)
                countStr = _hostActivity.getResources().getString(R.string.task_count_limitation);
            else if (count > MAX_COUNT)
                countStr = _hostActivity.getResources().getString(R.string.task_count_limitation_up);
            else
                countStr = String.valueOf(count);
            return countStr;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Ignores non-TaskCount data and updates that arrive before the header view exists.
            if (data instanceof TaskCount && taskCountTv != null) {
                TaskCount taskCount = (TaskCount) data;
                String allTaskCountStr = convertCountIntToStr(taskCount.getAllTaskCount());
                String todayTaskCountStr = convertCountIntToStr(taskCount.getTodayTaskCount());
                String dueTaskCountStr = convertCountIntToStr(taskCount.getDueTaskCount());
                if (_hostActivity == null)
                    return;
                taskCountTv.setText(String.format(_hostActivity.getResources().getString(R.string.task_count),
                        allTaskCountStr,
                        todayTaskCountStr,
                        dueTaskCountStr));
            }
        }
    };

    private Observer observerRefreshTask = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Counts and tasks are both refetched; getTasks runs as an auto, pull-down refresh, so
            // no loading view is shown and the pull indicator is stopped when the result is
            // applied.
            getGetParticipatedTaskCounts();
            getTasks(true, true, 3);
        }
    };

    private Observer observerRefreshTaskListNativeFormCopyTask = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The copied task is added locally with zero unread and the current user as its user
            // id, then the role lists are rebuilt; nothing happens while allTasks is null.
            if (data != null) {
                GeneralTask task = (GeneralTask) data;
                if (allTasks != null) {
                    UserTask userTask = new UserTask();
                    if (task.userTaskNotes != null) {
                        userTask.notes = task.userTaskNotes.notes;
                    }
                    userTask.task = task;
                    userTask.taskId = task.id;
                    userTask.unreadLogCount = 0;

                    userTask.userId = DirectoryConfiguration.getUserId(_hostActivity);
                    allTasks.add(userTask);
                    new FilterTaskAsyncTask().execute(taskFilterUserId);
                }
            }
        }
    };

    private Observer observerNativeRefreshTaskListFormTransferTask = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Non-GeneralTask data is ignored; a matching task is replaced by the payload.
            if (data instanceof GeneralTask) {
                refreshTaskListNativeFormTransferTask((GeneralTask) data);
            }
        }
    };

    /**
     * 清除任务的未读数
     */
    private Observer observerDeleteTaskForceBadgeNumber = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Expects a task id; the first matching task gets zero unread and empty MetadataJson,
            // and the lists are rebuilt even when no task matches.
            Guid taskId = (Guid) data;
            if (allTasks != null) {
                for (UserTask userTask : allTasks) {
                    if (!userTask.task.id.equals(taskId))
                        continue;
                    if (userTask.unreadLogCount > 0) {
                        userTask.unreadLogCount = 0;
                        userTask.MetadataJson = "";
                    }
                    break;
                }
                new FilterTaskAsyncTask().execute(taskFilterUserId);
            }
        }
    };

    private Observer observerRefreshTaskListNative = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof GeneralTask) {
                GeneralTask task = (GeneralTask) data;
                // Payloads with an empty id or a zero timestamp are ignored, and so is any payload
                // while allTasks is null.
                if (Guid.isNullOrEmpty(task.id) || task.timestamp.getTime() == 0 || allTasks == null)
                    return;
                for (int i = 0; i < allTasks.size(); i++) {
                    UserTask userTask = allTasks.get(i);
                    if (userTask.task.id.equals(task.id)) {
                        if (task.userTaskNotes != null) {
                            userTask.notes = task.userTaskNotes.notes;
                        }
                        userTask.task = task;
                        userTask.unreadLogCount = 0;

                        // Only the first task with this id is replaced, its unread reset to zero
                        // and its notes taken from the payload when present.
                        new FilterTaskAsyncTask().execute(taskFilterUserId);
                        break;
                    }
                }

            }
        }
    };
    private Observer observerNativeRefreshTaskListNotes = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Expects a GeneralTask payload; only the notes are copied, leaving the stored task
            // object and unread count as they were.
            GeneralTask task = (GeneralTask) data;
            if (Guid.isNullOrEmpty(task.id) || task.timestamp.getTime() == 0 || allTasks == null)
                return;
            for (int i = 0; i < allTasks.size(); i++) {
                UserTask userTask = allTasks.get(i);
                if (userTask.task.id.equals(task.id)) {
                    if (task.userTaskNotes != null) {
                        userTask.notes = task.userTaskNotes.notes;
                    }
                    new FilterTaskAsyncTask().execute(taskFilterUserId);
                    break;
                }
            }
        }
    };
    private Observer observerRefreshTaskListNativeFormUpdateTag = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Copies the payload's notes onto the matching stored task, after the same id and
            // timestamp checks as above.
            if (data instanceof UserTask) {
                UserTask srcUserTask = (UserTask) data;
                if (Guid.isNullOrEmpty(srcUserTask.task.id) || srcUserTask.task.timestamp.getTime() == 0 || allTasks == null)
                    return;
                for (int i = 0; i < allTasks.size(); i++) {
                    UserTask userTask = allTasks.get(i);
                    if (userTask.task.id.equals(srcUserTask.task.id)) {
                        userTask.notes = srcUserTask.notes;
                        new FilterTaskAsyncTask().execute(taskFilterUserId);
                        break;
                    }
                }

            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        // Each registration here has a matching removal in onDetach, so the observers stop running
        // once the fragment is detached.
        NotificationCenter.getInstance().addObserver(5193, observerDeleteTaskForceBadgeNumber);
        NotificationCenter.getInstance().addObserver(518, observerRefreshTask);
        NotificationCenter.getInstance().addObserver(8277, observerRefreshTaskListNative);
        NotificationCenter.getInstance().addObserver(8230, observerRefreshTaskListNativeFormUpdateTag);
        NotificationCenter.getInstance().addObserver(8233, observerNativeRefreshTaskListFormTransferTask);
        NotificationCenter.getInstance().addObserver(8234, observerRefreshTaskListNativeFormCopyTask);
        NotificationCenter.getInstance().addObserver(8236, observerNativeRefreshTaskListNotes);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removal uses the same observer instances that onAttach registered.
        NotificationCenter.getInstance().removeObserver(518, observerRefreshTask);
        NotificationCenter.getInstance().removeObserver(5193, observerDeleteTaskForceBadgeNumber);
        NotificationCenter.getInstance().removeObserver(8277, observerRefreshTaskListNative);
        NotificationCenter.getInstance().removeObserver(8230, observerRefreshTaskListNativeFormUpdateTag);
        NotificationCenter.getInstance().removeObserver(8233, observerNativeRefreshTaskListFormTransferTask);
        NotificationCenter.getInstance().removeObserver(8234, observerRefreshTaskListNativeFormCopyTask);
        NotificationCenter.getInstance().removeObserver(8236, observerNativeRefreshTaskListNotes);
        // reset the child fragment manager via reflection
        try {
            // The field name must match the support library Fragment's private field; if it does
            // not, the catch below turns the error into a RuntimeException thrown from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before the adapter exists are dropped.
        if (_adapter == null)
            return;
        // The detail result carries the updated task and the unread count it had before opening,
        // which is restored on the stored entry.
        if (requestCode == 500) {
            if (data != null) {

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    GeneralTask task = bundle.getParcelable("generalTask");
                    // Bundle.getLong gives 0 when the key is absent, so the stored unread count
                    // then becomes zero.
                    long originUnreadLogCount = bundle.getLong("originUnreadLogCount");
                    if (Guid.isNullOrEmpty(task.id) || task.timestamp.getTime() == 0 || allTasks == null)
                        return;
                    for (int i = 0; i < allTasks.size(); i++) {
                        UserTask userTask = allTasks.get(i);
                        if (userTask.task.id.equals(task.id)) {
                            userTask.task = task;
                            userTask.unreadLogCount = originUnreadLogCount;
                            new FilterTaskAsyncTask().execute(taskFilterUserId);
                            break;
                        }
                    }

                }

            }
        } else if (requestCode == 110) {
            if (data != null) {


                // The new task from NewTaskActivity is appended with zero unread and the current
                // user as its user id, then the lists are rebuilt.
                GeneralTask task = (GeneralTask) data.getParcelableExtra("generalTask");
                if (allTasks != null) {
                    UserTask userTask = new UserTask();
                    if (task.userTaskNotes != null) {
                        userTask.notes = task.userTaskNotes.notes;
                    }
                    userTask.task = task;
                    userTask.taskId = task.id;
                    userTask.unreadLogCount = 0;

                    userTask.userId = DirectoryConfiguration.getUserId(_hostActivity);
                    allTasks.add(userTask);
                    new FilterTaskAsyncTask().execute(taskFilterUserId);
                }


            }
        } else if (requestCode == RETURN_TRANSFER_TASK_FROM_PICK_FRIENDS_ACTIVITY) {
            if (data == null)
                return;

            // A cancelled picker leaves the task untouched.
            if (resultCode == Activity.RESULT_OK) {
                DirectoryUser user = (DirectoryUser) data.getExtras().get("user");
                Guid transferOwnerId = user.id;
                if (transferGeneralTask == null || Guid.isNullOrEmpty(transferOwnerId))
                    return;
                // A task without an owner participant cannot be transferred, so the method stops
                // here.
                TaskParticipant ownerTaskParticipant = transferGeneralTask.getOwnerTaskParticipant();
                if (ownerTaskParticipant == null)
                    return;
                // keep the previous owner as an observer
                transferAddedObserver = null;
                // The old owner is added as an observer only when the current user is not already
                // an actual observer of the task.
                if (!transferGeneralTask.isActualObserver(DirectoryConfiguration.getUserId(_hostActivity))) {
                    JsonWriter jsonWriter = new JsonWriter();
                    // Every field is marked for output so the serialize/deserialize round trip
                    // below yields a separate participant holding all of the owner's values.
                    TaskParticipantFormat format = new TaskParticipantFormat();
                    format.taskId = true;
                    format.userId = true;
                    format.participantId = true;
                    format.role = true;
                    format.status = true;
                    format.readDate = true;
                    format.acceptedDate = true;
                    format.startedDate = true;
                    format.completedDate = true;
                    format.score = true;
                    TaskSerializer.SerializeTaskParticipant(jsonWriter, ownerTaskParticipant, format);
                    try {
                        // The copy is a distinct object, so changing its role to OBSERVER does not
                        // touch the owner entry rewritten next; if parsing fails, no observer is
                        // added and the transfer goes on.
                        TaskParticipant oldOwnerTaskParticipant = TaskSerializer.deserializeParticipant(new JSONObject(jsonWriter.close()));
                        oldOwnerTaskParticipant.role = TaskParticipantRole.OBSERVER;
                        transferGeneralTask.participants.add(oldOwnerTaskParticipant);
                        transferAddedObserver = oldOwnerTaskParticipant;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The old owner id is saved before being overwritten so a failed update can
                // restore it.
                transferOldOwnerId = ownerTaskParticipant.userId;
                ownerTaskParticipant.userId = transferOwnerId;
                updateTask(transferGeneralTask);
            }

        }
    }

    private void updateTask(final GeneralTask generalTask) {
        if (generalTask == null)
            return;
        // The loading view stays up until a response arrives; it is dismissed in both callbacks.
        LoadingView.show(_hostActivity, _hostActivity);
        boolean isUpdateCheckPoints = false;
        // The task is sent with isUpdateCheckPoints set to false.
        UpdateTask updateTaskItem = new UpdateTask(generalTask, generalTask.id, isUpdateCheckPoints);
        // The whole task is sent with its rewritten owner and any added observer entry.
        TaskForceApplication.getTaskForceEngine().invokeAsync(updateTaskItem, 3, true,
                new collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack(_hostActivity,
                        collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        if (!isAdded())
                            return;
                        LoadingView.dismiss();
                        final UpdateTask.Result result = ((UpdateTask) item).getOutput();
                        if (result != null) {
                            if (result.code == 0) {
                                // The server timestamp is copied in so the zero-timestamp check in
                                // refreshTaskListNativeFormTransferTask passes and the time sort
                                // reflects the update.
                                generalTask.timestamp = result.timestamp;
                                refreshTaskListNativeFormTransferTask(generalTask);
                                Toast.makeText(_hostActivity, R.string.task_transfer_succeed, Toast.LENGTH_LONG).show();

                            } else {
                                // A non-zero code restores the old owner and removes the added
                                // observer, then reports failure; a null result does neither.
                                generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
                                Toast.makeText(_hostActivity, R.string.task_transfer_failed, Toast.LENGTH_LONG).show();
                            }
                        }

                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (isAdded())
                            LoadingView.dismiss();
                        // Transport failures also undo the local change, without a message.
                        generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
                    }
                });
    }

    private void refreshTaskListNativeFormTransferTask(GeneralTask srcTask) {
        // The stored task with the same id is replaced by the edited object and the lists are
        // rebuilt; an empty id, zero timestamp or null list stops here.
        if (Guid.isNullOrEmpty(srcTask.id) || srcTask.timestamp.getTime() == 0 || allTasks == null)
            return;
        for (int i = 0; i < allTasks.size(); i++) {
            UserTask userTask = allTasks.get(i);
            if (userTask.task.id.equals(srcTask.id)) {
                userTask.task = srcTask;
                new FilterTaskAsyncTask().execute(taskFilterUserId);
                break;
            }
        }
    }

    private void collapse(final View v, Animation.AnimationListener al) {
        // Height shrinks linearly from the measured height: with 200 pixels, interpolated time
        // 0.25 gives 150 and 0.5 gives 100; at time 1 the view is hidden instead of set to zero.
        final int initialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // True tells the animation framework that this animation changes the view's
                // bounds.
                return true;
            }
        };

        if (al != null) {
            anim.setAnimationListener(al);
        }
        anim.setDuration(500);
        v.startAnimation(anim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Applies a sort index to all role lists in the background and hands the visible tab's live
     * list to the adapter.
     */
    private class SortTaskAsyncTask extends AsyncTask<Integer, Void, ArrayList<UserTask>> {

        @Override
        protected ArrayList<UserTask> doInBackground(Integer[] params) {
            Integer sortId = params[0];
            setSort(sortId);
            return getCurrentShowTasks();
        }

        @Override
        protected void onPostExecute(ArrayList<UserTask> userTasks) {
            if (_adapter != null) {
                setAdapterRole();
                _adapter.setData(userTasks);
            }
        }
    }

    private class FilterTaskAsyncTask extends AsyncTask<Guid, Void, List<UserTask>> {

        /**
         * Re-splits allTasks, filters the visible tab with its filter and refreshes its count in
         * the background; the UI steps wait for onPostExecute.
         */
        @Override
        protected List<UserTask> doInBackground(Guid[] params) {
            separateUserTasks(allTasks);
            List<UserTask> userTasks = getCurrentShowTasks();
            List<UserTask> filterUserTasks = filter(userTasks, getCurrentFilter());
            updateCurrentTaskCount(filterUserTasks);
            return filterUserTasks;

        }

        @Override
        protected void onPostExecute(List<UserTask> userTasks) {
            // Skipped when the adapter does not exist; otherwise the count is pushed, the adapter
            // refilled, unread dots and the posted total refreshed, and the empty text updated.
            if (_adapter != null) {
                notifyCurrentTaskCountObserver();
                setAdapterRole();
                _adapter.setData((ArrayList<UserTask>) userTasks);
                updateTabhost();
                hideNoDataView();
            }
        }
    }

    /**
     * Same background pass as FilterTaskAsyncTask, followed by ending the loading view and refresh
     * indicator and, on non-pull loads, possibly opening the guide page.
     */
    private class RefreshTaskAsyncTask extends AsyncTask<Boolean, Void, List<UserTask>> {
        private Boolean fromCache = false;

        @Override
        protected List<UserTask> doInBackground(final Boolean[] params) {
            // A cached result leaves the indicator running because a network result is expected to
            // follow.
            fromCache = params[0];
            separateUserTasks(allTasks);
            List<UserTask> userTasks = getCurrentShowTasks();
            List<UserTask> filterUserTasks = filter(userTasks, getCurrentFilter());
            updateCurrentTaskCount(filterUserTasks);
            return filterUserTasks;
        }

        @Override
        protected void onPostExecute(List<UserTask> userTasks) {
            if (_adapter == null || list == null)
                return;
            notifyCurrentTaskCountObserver();
            setAdapterRole();
            _adapter.setData((ArrayList<UserTask>) userTasks);
            updateTabhost();
            hideNoDataView();
            // An auto refresh never showed the loading view, so it is left alone.
            if (!_isAutoRefresh) {
                LoadingView.dismiss();
            }
            // A pull-down always stops the indicator, whether the result came from the cache or
            // the network.
            if (_isPullDownRefresh) {
                list.onRefreshComplete();
            } else {
                if (fromCache) {
                    list.setRefreshing(true);
                } else {
                    list.onRefreshComplete();
                }
                // The guide page opens when the user preference map exists and its
                // userGuideTaskList flag is false; NEW_TASK is added because the activity is
                // started from a fragment callback.
                if (CollaborationHeart.getUserPreferencesMap(_hostActivity) != null && !CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideTaskList")) {
                    Intent newIntent = new Intent(_hostActivity, GuidePageActivity.class);
                    newIntent.putExtra("GuideType", "userGuideTaskList");
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _hostActivity.startActivity(newIntent);
                }
            }
        }
    }

    private class DeleteTaskAsyncTask extends AsyncTask<Guid, Void, List<UserTask>> {

        @Override
        protected List<UserTask> doInBackground(Guid[] params) {

            // Only the first task with this id is removed; with a null allTasks the role lists
            // keep their previous contents.
            Guid taskId = params[0];
            if (allTasks != null) {
                for (int i = 0; i < allTasks.size(); i++) {
                    UserTask userTask = allTasks.get(i);
                    if (userTask.task.id.equals(taskId)) {
                        allTasks.remove(i);
                        break;
                    }
                }
                separateUserTasks(allTasks);
            }
            // The visible tab is filtered and counted as in the other background tasks.
            List<UserTask> userTasks = getCurrentShowTasks();
            List<UserTask> filterUserTasks = filter(userTasks, getCurrentFilter());
            updateCurrentTaskCount(filterUserTasks);
            return filterUserTasks;
        }

        @Override
        protected void onPostExecute(List<UserTask> userTasks) {
            if (_adapter != null) {
                notifyCurrentTaskCountObserver();
                setAdapterRole();
                _adapter.setData((ArrayList<UserTask>) userTasks);
                updateTabhost();
                hideNoDataView();
            }
        }
    }

    /**
     * Starred tasks come first; among tasks with the same star state, earlier due time comes
     * first, so due times 100 and 200 order as 100 then 200.
     */
    class DueDateSortRule implements Comparator<UserTask> {

        @Override
        public int compare(UserTask lhs, UserTask rhs) {
            long lhsDate = lhs.task.dueDate.getTime();
            long rhsDate = rhs.task.dueDate.getTime();
            int result = 1;
            // isStar calls getString, so sorting with either comparator needs the fragment
            // attached to a context.
            boolean isStar1 = isStar(lhs);
            boolean isStar2 = isStar(rhs);
            if (isStar1 && !isStar2) {
                result = -1;
            } else if (!isStar1 && isStar2) {
                result = 1;
            } else {
                if (lhsDate == rhsDate) {
                    result = 0;
                } else if (lhsDate > rhsDate) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * Starred tasks come first; among tasks with the same star state, the newer timestamp comes
     * first, so timestamps 300 and 100 order as 300 then 100.
     */
    class TimeStampSortRule implements Comparator<UserTask> {
        @Override
        public int compare(UserTask lhs, UserTask rhs) {
            long lhsDate = lhs.task.timestamp.getTime();
            long rhsDate = rhs.task.timestamp.getTime();
            int result = -1;
            boolean isStar1 = isStar(lhs);
            boolean isStar2 = isStar(rhs);
            if (isStar1 && !isStar2) {
                result = -1;
            } else if (!isStar1 && isStar2) {
                result = 1;
            } else {

                if (lhsDate == rhsDate) {
                    result = 0;
                } else if (lhsDate > rhsDate) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * Observable.setChanged is protected; overriding it as public lets the fragment set the
     * changed flag before each notify.
     */
    class ObservableTaskCount extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
}
