/*
 * Shows the user's closed and cancelled tasks for one participant role, taken from the
 * "roleStatus" intent extra, as a pull-to-refresh list whose header sums up counts and an average
 * score. onCreate wires the views, fetches the participants and tags offered in the condition
 * filter, and starts the first page load. The three filter popups write into the shared
 * TaskListFilter and then reload from the first page through loadData. loadData builds a
 * SearchParticipatedTasks request from that filter and, depending on GetDataType, either replaces
 * the adapter's rows or appends a page. Observers registered with NotificationCenter in onCreate
 * and removed in onDestroy reload the list, clear unread counts or copy updated tags onto loaded
 * tasks.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.taskforce.ui.adapter.GvTaskFilterAssignAdapter;
import mimeno.taskforce.ui.adapter.GvTaskFilterOwnerAdapter;
import mimeno.taskforce.ui.adapter.GvTaskFilterTagsAdapter;
import mimeno.taskforce.ui.adapter.TaskAdapter;
import mimeno.taskforce.ui.search.ClosedTaskSearchHistoryActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.entity.PartParticipant;
import com.garmedor.taskforce.entity.Participant;
import com.garmedor.taskforce.entity.Statistics;
import com.garmedor.taskforce.entity.TaskFilterTag;
import com.garmedor.taskforce.entity.TaskFilterUser;
import com.garmedor.taskforce.entity.TaskListFilter;
import com.garmedor.taskforce.entity.TaskListTimeSort;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskStatusFilter;
import com.garmedor.taskforce.entity.TaskTimeSort;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetNotes;
import com.garmedor.taskforce.httpinvokeitems.GetPartParticipants;
import com.garmedor.taskforce.httpinvokeitems.SearchParticipatedTasks;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The role in roleStatus drives most of the screen: the title, the adapter mode, the participants
 * fetched for the filter, the role sent in every search and which average score the header shows.
 */
public class CompletedTaskListActivity extends BaseActivity {

    /** View Field **/
    private Activity mActivity;
    /**
     * Pull-to-refresh list used in both directions. onDestroy sets it to null, so loadData's
     * success callback returns early rather than touching views after the screen is gone.
     */
    private PullToRefreshListView list;
    private ImageView imageView;
    /**
     * Empty-state view. It is hidden before every request and shown again only when a first load
     * or a refresh returns no tasks.
     */
    private View noResultReturn;
    private TextView timeFilterBtn;
    private TextView statusFilterBtn;
    private TextView conditionFilterBtn;
    /**
     * Text view inside the list's header view. setCompletedTaskResult fills it with the total,
     * delayed and early counts and the rounded average, and it starts at all zeros.
     */
    private TextView taskResultTv;

    /**
     * Integer form of TaskParticipantRole from the launching intent. Every use converts it back
     * with TaskParticipantRole.valueOf rather than storing the enum.
     */
    private int roleStatus;

    /**
     * Labels for the three filter buttons, loaded in initFilter. The tapped popup position indexes
     * into the same array, so the item order must match the switch cases in the click handlers.
     */
    private String[] timeFilterArray;
    private String[] statusFilterArray;
    private String[] conditionFilterArray;

    /** Data Field **/
    private Date endDate = null;
    long monthInMilliSecond = 60L * 60 * 1000 * 24 * 30 * 12;
    boolean isLoading = false, isAll = false;
    /**
     * Page size sent with every search. Together with the adapter's current count it fixes where
     * the next page starts.
     */
    private int OnePageCount = 20;


    /**
     * Applied filter state shared by all three popups and read by loadData. A popup changes it
     * only when an item is picked or Confirm is pressed, not while the user is still toggling grid
     * entries.
     */
    private TaskListFilter filter = new TaskListFilter();
    /**
     * Owner and assignee ids offered in the condition popup, filled asynchronously by
     * getDisplayFilterUserIds. They stay null until that call succeeds, and then the popup offers
     * no users. They may hold duplicates, which displayConditionFilterView drops.
     */
    private List<Guid> displayFilterOwnerUserIds;
    private List<Guid> displayFilterAssigneeUserIds;
    /**
     * Tags offered in the condition popup. Each successful getDisplayFilterNotes call replaces the
     * list.
     */
    private List<Note> displayFilterNotes;
    /**
     * Tag grid adapter of the most recently opened condition popup. It is kept as a field so a tag
     * fetch that completes later can rebuild that grid. It stays null until the popup is first
     * shown.
     */
    private GvTaskFilterTagsAdapter taskFilterTagsAdapter;

    private TaskAdapter adapter;
    /**
     * Tasks from the latest response only, not the whole adapter content. The notification
     * observers search this list when they patch a task in place.
     */
    private List<UserTask> allUserTasks;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.completed_task_view);
        // A missing extra yields 0, which then goes to TaskParticipantRole.valueOf like any other
        // value.
        roleStatus = getIntent().getIntExtra("roleStatus", 0);
        mActivity = this;

        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.clearTitleView();
        mAbTitleBar.clearRightView();
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleText("");
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_bg));

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompletedTaskListActivity.this.finish();
            }
        });

        // Chooses the title string for the role. A role other than the three tested keeps the
        // empty title set above.
        if (TaskParticipantRole.ASSIGNEE.equals(TaskParticipantRole.valueOf(roleStatus))) {
            mAbTitleBar.setTitleText(getResources().getString(R.string.completed_task_list_title_owner));
        } else {
            if (TaskParticipantRole.OBSERVER.equals(TaskParticipantRole.valueOf(roleStatus))) {
                mAbTitleBar.setTitleText(getResources().getString(R.string.completed_task_list_title_observer));
            } else if (TaskParticipantRole.OWNER.equals(TaskParticipantRole.valueOf(roleStatus))) {
                mAbTitleBar.setTitleText(getResources().getString(R.string.completed_task_list_title_assignee));
            }
        }

        noResultReturn = findViewById(R.id.no_task_text);
        noResultReturn.setVisibility(View.GONE);

        list = (PullToRefreshListView) findViewById(R.id.expandable_list);
        View taskCountHeaderView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.completed_task_list_result_header, null);
        // The header is added with null data and as not selectable, so tapping it does nothing. It
        // sits above the adapter rows in the refreshable ListView.
        list.getRefreshableView().addHeaderView(taskCountHeaderView, null, false);
        taskResultTv = (TextView) taskCountHeaderView.findViewById(R.id.tv_completed_task_result);
        // All four values start at zero until the first response reaches setCompletedTaskResult.
        taskResultTv.setText(getString(R.string.completed_task_result, 0, 0, 0, 0));

        // The adapter is created before any load because loadData closes its items and reads its
        // count.
        adapter = new TaskAdapter(this, roleStatus);
        list.setAdapter(adapter);
        //set the OnItemClickListener for list
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserTask userTask = adapter.getItem(position);
                if (userTask != null) {
                    Intent intent = new Intent(CompletedTaskListActivity.this, TaskLogActivity.class);
                    intent.putExtra("isFromComplementList", true);
                    intent.putExtra("generalTask", userTask.task);
                    intent.putExtra("originUnreadLogCount", userTask.unreadLogCount);
                    // Request code 500 is the value onActivityResult checks, so the task returned
                    // from the log screen is merged back into the adapter.
                    startActivityForResult(intent, 500);

                    // The opened task log counts as read
                    UserTask item = adapter.getItem(position);
                    // onResume calls notifyDataSetChanged, so the row is redrawn with the cleared
                    // count after returning from the log screen.
                    item.unreadLogCount = 0;
                }
            }
        });

        // BOTH turns on pull-down, which reloads page one, and pull-up, which appends the next
        // page.
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The tag list is reloaded together with the tasks, so the condition popup's tag
                // grid stays current after a manual refresh.
                getDisplayFilterNotes();
                loadData(GetDataType.REGET);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // There is no tag reload here, because paging only appends tasks under the same
                // filter.
                loadData(GetDataType.LOAD_MORE);
            }
        });

        findViewById(R.id.task_search_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Utils.isFastDoubleClick guards every tap handler on this screen, so a quick
                // double tap does not open two screens or fire two loads.
                if (!Utils.isFastDoubleClick()) {
                    closeAllListItem();
                    Intent intent = new Intent(CompletedTaskListActivity.this.mActivity, ClosedTaskSearchHistoryActivity.class);
                    // The role is passed as the enum under "TaskParticipantRole".
                    // startClosedSearchActivity instead passes its integer value under a different
                    // key.
                    intent.putExtra("TaskParticipantRole", TaskParticipantRole.valueOf(roleStatus));
                    CompletedTaskListActivity.this.startActivity(intent);
                }
            }
        });

        //load data list
        endDate = null;
        // Paging state is reset and any rows left in the adapter are cleared before the first
        // load.
        isAll = false;
        adapter.clearData();

        // The participant and tag fetches run alongside the task load. The condition popup uses
        // whatever has arrived by the time it is opened.
        getDisplayFilterUserIds();
        getDisplayFilterNotes();
        loadData(GetDataType.FIRST_GET);
        // initFilter only looks up and wires the filter buttons, and the response handlers never
        // touch them, so calling it after loadData changes nothing.
        initFilter();

        // Each id here is paired with a removeObserver call in onDestroy, so an id changed here
        // must be changed there too.
        NotificationCenter.getInstance().addObserver(518, observerRefreshTask);
        NotificationCenter.getInstance().addObserver(5193, observerDeleteTaskForceBadgeNumber);
        NotificationCenter.getInstance().addObserver(8235, observerNativeRefreshCompletedTaskListFormUpdateTag);
    }

    /**
     * Does nothing once onDestroy has set the adapter to null.
     */
    private void closeAllListItem() {
        if (adapter != null) {
            adapter.closeAllItems();
        }
    }

    /**
     * Looks up the three filter buttons and their label arrays, then opens the matching popup on a
     * tap. Only the popups change the buttons' texts afterwards.
     */
    private void initFilter() {
        timeFilterBtn = (TextView) findViewById(R.id.completed_task_time_filter);

        timeFilterBtn.setClickable(true);
        statusFilterBtn = (TextView) findViewById(R.id.completed_task_status_filter);
        statusFilterBtn.setClickable(true);
        conditionFilterBtn = (TextView) findViewById(R.id.completed_task_condition_filter);
        conditionFilterBtn.setClickable(true);
        timeFilterArray = this.getResources().getStringArray(R.array.completed_task_filter_time_array);
        statusFilterArray = this.getResources().getStringArray(R.array.completed_task_filter_status_array);
        conditionFilterArray = this.getResources().getStringArray(R.array.completed_task_filter_condition_array);

        timeFilterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    displayTimeFilterView((TextView) v);
                }
            }
        });
        statusFilterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    displayStatusFilterView((TextView) v);
                }
            }
        });
        conditionFilterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    displayConditionFilterView((TextView) v);
                }
            }
        });
    }

    /**
     * A focusable popup lists the sort choices. Picking one sets filter.taskTimeSort, reloads from
     * the first page, relabels the button and closes the popup. A position above 1 keeps the
     * previous sort but still reloads and relabels.
     */
    private void displayTimeFilterView(final TextView timeFilterBtn) {
        View popupView = View.inflate(mActivity, R.layout.layout_itask_home_popup_window, null);
        // The last argument makes the popup focusable, so it takes key events while it is shown.
        final android.widget.PopupWindow mPopupWindow = new android.widget.PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final ListView listView = (ListView) popupView.findViewById(R.id.popup_list_view);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(timeFilterArray));
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    switch (position) {
                        case 0:
                            filter.taskTimeSort = TaskTimeSort.RecentUpdateTimeDescending;
                            break;
                        case 1:
                            filter.taskTimeSort = TaskTimeSort.CompletedTimeDescending;
                            break;
                        default:
                            break;
                    }
                    loadData(GetDataType.FIRST_GET);

                    timeFilterBtn.setText(timeFilterArray[position]);

                    mPopupWindow.dismiss();
                }
            }
        });

        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Giving the popup a background, even an empty bitmap drawable, is the usual PopupWindow
        // setup that lets outside touches and the back key dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(timeFilterBtn);
    }

    /**
     * Position 0 keeps both closed and cancelled tasks, 1 keeps only cancelled and 2 only closed.
     * loadData turns this choice into the status array it sends. A position outside 0–2 leaves the
     * status filter unchanged but still reloads.
     */
    private void displayStatusFilterView(final TextView statusFilter) {
        View popupView = View.inflate(mActivity, R.layout.layout_itask_home_popup_window, null);
        final android.widget.PopupWindow mPopupWindow = new android.widget.PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final ListView listView = (ListView) popupView.findViewById(R.id.popup_list_view);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(statusFilterArray));
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    switch (position) {
                        case 0:
                            filter.taskStatusFilter = TaskStatusFilter.All;
                            break;
                        case 1:
                            filter.taskStatusFilter = TaskStatusFilter.Cancelled;
                            break;
                        case 2:
                            filter.taskStatusFilter = TaskStatusFilter.Closed;
                            break;
                    }
                    loadData(GetDataType.FIRST_GET);

                    statusFilter.setText(statusFilterArray[position]);

                    mPopupWindow.dismiss();
                }
            }
        });

        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(statusFilter);
    }

    /**
     * Loads the owners and assignees offered in the condition filter.
     */
    private void getDisplayFilterUserIds() {
        // Participants are requested for the signed-in user in this screen's role. On success,
        // owner and assignee ids from every returned entry are merged into two flat lists.
        Guid userId = DirectoryConfiguration.getUserId(mContext);
        GetPartParticipants getPartParticipants = new GetPartParticipants(userId, TaskParticipantRole.valueOf(roleStatus));
        TaskForceApplication.getTaskForceEngine().invokeAsync(getPartParticipants, 3, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                GetPartParticipants.Result result = ((GetPartParticipants) item).getOutput();
                if (result.code == 0) {
                    List<PartParticipant> partParticipants = result.partParticipants;

                    // New lists replace the old ones, so a repeated call does not pile up ids.
                    // Duplicates across entries are kept here and removed when the popup is built.
                    displayFilterOwnerUserIds = new ArrayList<Guid>();
                    displayFilterAssigneeUserIds = new ArrayList<Guid>();
                    for (int i = 0; i < partParticipants.size(); i++) {
                        PartParticipant partParticipant = partParticipants.get(i);

                        if (partParticipant.participants != null && partParticipant.participants.ownerUserIds != null) {
                            displayFilterOwnerUserIds.addAll(partParticipant.participants.ownerUserIds);

                        }
                        if (partParticipant.participants != null && partParticipant.participants.assigneeUserIds != null) {
                            displayFilterAssigneeUserIds.addAll(partParticipant.participants.assigneeUserIds);
                        }
                    }
                }
            }

            // A failure leaves the earlier lists, or null, in place, so the popup just offers
            // fewer choices.
            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {

            }
        });
    }

    /**
     * Loads the tags offered in the condition filter.
     */
    private void getDisplayFilterNotes() {
        Guid userId = DirectoryConfiguration.getUserId(mContext);
        GetNotes getNotes = new GetNotes(userId);
        TaskForceApplication.getTaskForceEngine().invokeAsync(getNotes, 3, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                // This dismisses the shared loading indicator on any success, including one shown
                // by a first load in loadData.
                LoadingView.dismiss();

                GetNotes.Result result = ((GetNotes) item).getOutput();
                if (result.code == 0) {
                    displayFilterNotes = result.notes;

                    // The grid is rebuilt only if a condition popup has already created the tag
                    // adapter. Otherwise the new tags are picked up the next time the popup opens.
                    if (taskFilterTagsAdapter != null && displayFilterNotes != null) {
                        List<String> tagNames = new ArrayList<String>();
                        TaskFilterTag starTag = new TaskFilterTag();

                        if (filter.tags.contains(starTag.name)) {
                            starTag.isSelected = true;
                        } else {
                            starTag.isSelected = false;
                        }

                        List<TaskFilterTag> tags = new ArrayList<TaskFilterTag>();
                        // The star tag is kept apart from the other tags and always placed first,
                        // whether or not the server returned it. A returned star note only
                        // refreshes its name and selection.
                        starTag.name = getString(R.string.task_star);
                        for (int i = 0; i < displayFilterNotes.size(); i++) {
                            Note note = displayFilterNotes.get(i);
                            String name = note.name;
                            if (!TextUtils.isEmpty(name)) {
                                if (name.equals(getString(R.string.task_star))) {
                                    tagNames.add(name);
                                    starTag.name = name;
                                    if (filter.tags.contains(name)) {
                                        starTag.isSelected = true;
                                    } else {
                                        starTag.isSelected = false;
                                    }
                                } else {
                                    tagNames.add(name);
                                    TaskFilterTag taskFilterTag = new TaskFilterTag();
                                    taskFilterTag.name = name;
                                    if (filter.tags.contains(name)) {
                                        taskFilterTag.isSelected = true;
                                    } else {
                                        taskFilterTag.isSelected = false;
                                    }
                                    tags.add(taskFilterTag);
                                }
                            }
                        }

                        // Index 0 is always the star tag, so the grid shows it before every other
                        // tag.
                        tags.add(0, starTag);
                        taskFilterTagsAdapter.setData(tags);
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                // A failed cached read shows the loading indicator, and a later success in
                // handleSuccess hides it.
                if (fromCache) {
                    LoadingView.show(mContext, mActivity);
                }
            }
        });
    }

    /**
     * Builds the owner, assignee and tag grids from the fetched lists and marks entries already in
     * filter. The user toggles entries in three local selection lists. Nothing reaches filter
     * until Confirm copies the selections in and reloads from page one, so dismissing the popup
     * any other way discards the changes.
     */
    private void displayConditionFilterView(final TextView conditionFilterBtn) {
        // Working copies of the selection. They are seeded from filter near the end of this method
        // and captured by the click listeners below.
        final List<Guid> selectedFilterAssigneeIds = new ArrayList<Guid>();
        final List<Guid> selectedFilterOwnerIds = new ArrayList<Guid>();
        final List<String> selectedFilterTagNames = new ArrayList<String>();

        View popupView = View.inflate(mActivity, R.layout.layout_itask_home_condition_filter_popup_window, null);
        final android.widget.PopupWindow mPopupWindow = new android.widget.PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button confirmBtn = (Button) popupView.findViewById(R.id.confirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Clearing and refilling keeps the same list objects inside filter, and
                    // loadData hands those objects to Participant.
                    filter.assigneeIds.clear();
                    filter.assigneeIds.addAll(selectedFilterAssigneeIds);

                    filter.ownerIds.clear();
                    filter.ownerIds.addAll(selectedFilterOwnerIds);

                    filter.tags.clear();
                    filter.tags.addAll(selectedFilterTagNames);
                    // Label 0 when no condition is set, label 1 otherwise
                    int i = (filter.ownerIds.size() == 0 && filter.assigneeIds.size() == 0 && filter.tags.size() == 0) ? 0 : 1;

                    conditionFilterBtn.setText(conditionFilterArray[i]);

                    loadData(GetDataType.FIRST_GET);
                    mPopupWindow.dismiss();
                }
            }
        });

        GridView ownersGv = (GridView) popupView.findViewById(R.id.gv_task_owners);
        final TextView ownersTv = (TextView) popupView.findViewById(R.id.tv_owners);

        GridView assigneesGv = (GridView) popupView.findViewById(R.id.gv_task_assignees);
        final TextView assigneesTv = (TextView) popupView.findViewById(R.id.tv_assignees);

        GridView tagsGv = (GridView) popupView.findViewById(R.id.gv_task_tags);
        final TextView tagsTv = (TextView) popupView.findViewById(R.id.tv_tags);

        final GvTaskFilterOwnerAdapter taskFilterOwnerAdapter = new GvTaskFilterOwnerAdapter(mActivity);
        final GvTaskFilterAssignAdapter taskFilterAssignAdapter = new GvTaskFilterAssignAdapter(mActivity);
        // Stored in the field so getDisplayFilterNotes can rebuild this popup's tags if a fetch
        // finishes while it is open.
        taskFilterTagsAdapter = new GvTaskFilterTagsAdapter(mActivity);

        ownersGv.setAdapter(taskFilterOwnerAdapter);
        assigneesGv.setAdapter(taskFilterAssignAdapter);
        tagsGv.setAdapter(taskFilterTagsAdapter);

        final TextView clearTv = (TextView) popupView.findViewById(R.id.tv_clear);
        clearTv.setClickable(true);
        clearTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    clearSelected();
                }
            }

            // Resets only the popup's working selection, the grid marks and the labels. filter
            // itself stays as it was until Confirm is pressed.
            private void clearSelected() {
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
                if (!Utils.isFastDoubleClick()) {
                    TaskFilterUser user = (TaskFilterUser) taskFilterOwnerAdapter.getItem(position);
                    // Each tap flips the item's flag and adds or removes its id, which keeps the
                    // grid marks and the working list in step.
                    if (user.isSelected) {
                        user.isSelected = false;
                        selectedFilterOwnerIds.remove(user.userId);
                    } else {

                        user.isSelected = true;
                        selectedFilterOwnerIds.add(user.userId);
                    }
                    if (selectedFilterOwnerIds.size() == 0) {
                        ownersTv.setText(R.string.task_condition_filter_all);
                    } else {
                        // Each selected id is looked up in the directory and its name inserted at
                        // the id's position. The label is then joined from the names list.
                        final List<String> names = new ArrayList<String>();
                        for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                            Guid userId = selectedFilterOwnerIds.get(i);
                            final int finalI = i;

                            CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {

                                @Override
                                public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                                    names.add(finalI, directoryUser.name);
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }

                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < names.size(); i++) {
                            String name = names.get(i);

                            sb.append(name);
                            if (i != (names.size() - 1)) {
                                sb.append("\u3001");
                            }
                        }
                        ownersTv.setText(sb.toString());
                    }

                    // Redraws the grid so the toggled item shows its new selected state.
                    taskFilterOwnerAdapter.notifyDataSetChanged();
                }
            }
        });

        assigneesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    TaskFilterUser user = (TaskFilterUser) taskFilterAssignAdapter.getItem(position);

                    if (user.isSelected) {
                        user.isSelected = false;
                        // Removal is by value, which drops the first equal Guid in the working
                        // list.
                        selectedFilterAssigneeIds.remove(user.userId);
                    } else {
                        user.isSelected = true;
                        selectedFilterAssigneeIds.add(user.userId);
                    }

                    if (selectedFilterAssigneeIds.size() == 0) {
                        assigneesTv.setText(R.string.task_condition_filter_all);
                    } else {
                        final List<String> names = new ArrayList<String>();
                        for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                            Guid userId = selectedFilterAssigneeIds.get(i);
                            final int finalI = i;

                            CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {

                                @Override
                                public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                                    names.add(finalI, directoryUser.name);
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }

                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < names.size(); i++) {
                            String name = names.get(i);

                            sb.append(name);
                            if (i != (names.size() - 1)) {
                                sb.append("\u3001");
                            }
                        }
                        assigneesTv.setText(sb.toString());
                    }

                    taskFilterAssignAdapter.notifyDataSetChanged();
                }
            }
        });

        tagsGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    TaskFilterTag tag = (TaskFilterTag) taskFilterTagsAdapter.getItem(position);
                    if (tag.isSelected) {
                        tag.isSelected = false;
                        selectedFilterTagNames.remove(tag.name);
                    } else {
                        tag.isSelected = true;
                        selectedFilterTagNames.add(tag.name);
                    }

                    if (selectedFilterTagNames.size() == 0) {
                        tagsTv.setText(R.string.task_condition_filter_all_tags);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < selectedFilterTagNames.size(); i++) {
                            String tagName = selectedFilterTagNames.get(i);
                            // The star tag's stored name is swapped for its display string in the
                            // label only. The selection list keeps the stored name that filter and
                            // the search use.
                            if (tagName.equals(getString(R.string.task_star))) {
                                tagName = getString(R.string.task_display_star);
                            }
                            sb.append(tagName);

                            if (i != (selectedFilterTagNames.size() - 1)) {
                                sb.append("\u3001");
                            }
                        }
                        tagsTv.setText(sb.toString());
                    }

                    taskFilterTagsAdapter.notifyDataSetChanged();
                }
            }
        });

        // ownersIds and assigneeIds record ids already added, so each user appears once in
        // first-seen order.
        List<Guid> ownersIds = new ArrayList<Guid>();
        List<Guid> assigneeIds = new ArrayList<Guid>();
        List<String> tagNames = new ArrayList<String>();

        List<TaskFilterUser> owners = new ArrayList<TaskFilterUser>();
        List<TaskFilterUser> assignees = new ArrayList<TaskFilterUser>();
        List<TaskFilterTag> tags = new ArrayList<TaskFilterTag>();

        // The star tag is prepared first so it can be placed at index 0 even when no notes have
        // been fetched.
        TaskFilterTag starTag = new TaskFilterTag();
        starTag.name = getString(R.string.task_star);
        if (filter.tags.contains(starTag.name)) {
            starTag.isSelected = true;
        } else {
            starTag.isSelected = false;
        }

        if (displayFilterOwnerUserIds != null) {
            for (int i = 0; i < displayFilterOwnerUserIds.size(); i++) {
                Guid ownerUserId = displayFilterOwnerUserIds.get(i);
                // Worked case: fetched owners [A, B, A] give grid entries A and B, with each entry
                // selected if filter.ownerIds already contains it.
                if (!ownersIds.contains(ownerUserId)) {
                    ownersIds.add(ownerUserId);

                    TaskFilterUser taskFilterUser = new TaskFilterUser();
                    taskFilterUser.userId = ownerUserId;
                    if (filter.ownerIds.contains(taskFilterUser.userId)) {
                        taskFilterUser.isSelected = true;
                    } else {
                        taskFilterUser.isSelected = false;
                    }
                    owners.add(taskFilterUser);
                }
            }
        }

        if (displayFilterAssigneeUserIds != null) {
            for (int i = 0; i < displayFilterAssigneeUserIds.size(); i++) {
                Guid assigneeUserId = displayFilterAssigneeUserIds.get(i);
                if (!assigneeIds.contains(assigneeUserId)) {
                    assigneeIds.add(assigneeUserId);
                    TaskFilterUser taskFilterUser = new TaskFilterUser();
                    taskFilterUser.userId = assigneeUserId;
                    if (filter.assigneeIds.contains(taskFilterUser.userId)) {
                        taskFilterUser.isSelected = true;
                    } else {
                        taskFilterUser.isSelected = false;
                    }

                    assignees.add(taskFilterUser);
                }
            }
        }

        if (displayFilterNotes != null) {
            for (int i = 0; i < displayFilterNotes.size(); i++) {
                Note note = displayFilterNotes.get(i);
                String name = note.name;
                if (!TextUtils.isEmpty(name)) {
                    if (name.equals(getString(R.string.task_star))) {
                        tagNames.add(name);
                        starTag.name = name;
                        if (filter.tags.contains(name)) {
                            starTag.isSelected = true;
                        } else {
                            starTag.isSelected = false;
                        }
                    } else {
                        tagNames.add(name);
                        TaskFilterTag taskFilterTag = new TaskFilterTag();
                        taskFilterTag.name = name;
                        if (filter.tags.contains(name)) {
                            taskFilterTag.isSelected = true;
                        } else {
                            taskFilterTag.isSelected = false;
                        }
                        tags.add(taskFilterTag);
                    }
                }
            }
        }

        taskFilterOwnerAdapter.setData(owners);
        taskFilterAssignAdapter.setData(assignees);
        // The star tag is inserted at the front after the other tags are collected, matching the
        // order getDisplayFilterNotes produces.
        tags.add(0, starTag);
        taskFilterTagsAdapter.setData(tags);

        // Seeds the working selection from the applied filter. Reopening the popup therefore shows
        // the current choices, and pressing Confirm without changes keeps them.
        selectedFilterOwnerIds.clear();
        selectedFilterOwnerIds.addAll(filter.ownerIds);
        selectedFilterAssigneeIds.clear();
        selectedFilterAssigneeIds.addAll(filter.assigneeIds);
        selectedFilterTagNames.clear();
        selectedFilterTagNames.addAll(filter.tags);

        // The labels are initialised the same way the click handlers rebuild them.
        if (selectedFilterOwnerIds.size() == 0) {
            ownersTv.setText(R.string.task_condition_filter_all);
        } else {
            final List<String> names = new ArrayList<String>();
            for (int i = 0; i < selectedFilterOwnerIds.size(); i++) {
                Guid userId = selectedFilterOwnerIds.get(i);
                final int finalI = i;

                CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {

                    @Override
                    public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                        names.add(finalI, directoryUser.name);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);

                sb.append(name);
                if (i != (names.size() - 1)) {
                    sb.append("\u3001");
                }
            }
            ownersTv.setText(sb.toString());
        }

        if (selectedFilterAssigneeIds.size() == 0) {
            assigneesTv.setText(R.string.task_condition_filter_all);
        } else {
            final List<String> names = new ArrayList<String>();
            for (int i = 0; i < selectedFilterAssigneeIds.size(); i++) {
                Guid userId = selectedFilterAssigneeIds.get(i);
                final int finalI = i;

                CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {

                    @Override
                    public void onSuccess(DirectoryUser directoryUser, boolean fromNetwork) {
                        names.add(finalI, directoryUser.name);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);

                sb.append(name);
                if (i != (names.size() - 1)) {
                    sb.append("\u3001");
                }
            }
            assigneesTv.setText(sb.toString());
        }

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

                if (i != (selectedFilterTagNames.size() - 1)) {
                    sb.append("\u3001");
                }
            }
            tagsTv.setText(sb.toString());
        }

        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(conditionFilterBtn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return, for example to show unread counts cleared when a task log
        // was opened.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 500 are merged. Any returned intent with a "generalTask"
        // extra updates that task in the adapter, whatever the resultCode.
        if (adapter != null && requestCode == 500) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    GeneralTask generalTask = bundle.getParcelable("generalTask");
                    adapter.updateOneTask(generalTask);
                }
            }
        }

    }

    /**
     * Sends one search and applies the result by GetDataType. FIRST_GET shows the loading view and
     * replaces the rows, REGET replaces them after a pull, and LOAD_MORE appends from the
     * adapter's current count. Every filter change calls it with FIRST_GET.
     */
    public void loadData(final GetDataType getDataType) {
        if (adapter != null) {
            //close all item
            adapter.closeAllItems();
        }

        int invokeType = 0;
        int start = 0;
        if (getDataType == GetDataType.FIRST_GET) {
            invokeType = 0;
            start = 0;
            LoadingView.show(this, this);
        } else if (getDataType == GetDataType.REGET) {
            invokeType = 3;
            start = 0;
        } else if (getDataType == GetDataType.LOAD_MORE) {
            invokeType = 3;
            // With 40 rows shown, the next request asks for up to OnePageCount (20) tasks starting
            // at offset 40.
            start = adapter.getCount();
        }

        Participant participant = new Participant();
        // Participant holds the same list objects as filter, so the owner and assignee selections
        // go into the request directly.
        participant.ownerUserIds = filter.ownerIds;
        participant.assigneeUserIds = filter.assigneeIds;

        String keyWords = "";
        Date searchTimestamp = new Date();

        GeneralTaskStatus[] taskStatusCombination = new GeneralTaskStatus[0];
        switch (filter.taskStatusFilter) {
            case All:
                // All is mapped to both closed and cancelled, so this screen only ever asks for
                // finished tasks.
                taskStatusCombination = new GeneralTaskStatus[] {GeneralTaskStatus.CLOSED, GeneralTaskStatus.CANCELLED};
                break;
            case Cancelled:
                taskStatusCombination = new GeneralTaskStatus[] {GeneralTaskStatus.CANCELLED};
                break;
            case Closed:
                taskStatusCombination = new GeneralTaskStatus[] {GeneralTaskStatus.CLOSED};
                break;
        }

        TaskParticipantRole[] participantRoleCombination = new TaskParticipantRole[] {TaskParticipantRole.valueOf(roleStatus)};
        // Selected tags are sent as "|tag1|tag2|", or "" when none
        String notes = "";
        StringBuilder sb = new StringBuilder();
        sb.append("|");
        for (int i = 0; i < filter.tags.size(); i++) {
            String tag = filter.tags.get(i);
            sb.append(tag).append("|");
        }
        // A lone separator means filter.tags was empty. For tags x and y the value sent is |x|y|.
        if (!sb.toString().equals("|")) {
            notes = sb.toString();
        }

        // No folder and no date bounds are applied. The time filter only changes the sort order.
        Guid folderId = Guid.empty;

        Date beginDueDate = null;
        Date endDueDate = null;
        Date beginClosedDate = null;
        Date endClosedDate = null;

        TaskListTimeSort sort = TaskListTimeSort.TimestampDescending;
        switch (filter.taskTimeSort) {
            case RecentUpdateTimeDescending:
                sort = TaskListTimeSort.TimestampDescending;
                break;
            case CompletedTimeDescending:
                sort = TaskListTimeSort.CompletedDateDescending;
                break;
        }

        SearchParticipatedTasks myTaskItem = new SearchParticipatedTasks(participant, DirectoryConfiguration.getUserId(CompletedTaskListActivity.this),
                                            keyWords, searchTimestamp, taskStatusCombination, participantRoleCombination, notes, folderId,
                                            beginDueDate, endDueDate, beginClosedDate, endClosedDate, sort, start, OnePageCount);
        // The empty-state view is hidden while the request runs, and the response decides whether
        // to show it again.
        noResultReturn.setVisibility(View.GONE);

        TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, invokeType, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCacheHandle) {
                // Responses that arrive after onDestroy find adapter or list null and are dropped.
                if (adapter == null || list == null) {
                    return;
                }
                SearchParticipatedTasks.Result objResult = ((SearchParticipatedTasks) item).getOutput();
                // The result map holds the page under "UserTasks" and the counts under
                // "Statistics", and the casts rely on those types.
                ArrayList<UserTask> userTasks = (ArrayList<UserTask>) (objResult.result.get("UserTasks"));
                Statistics statistics = (Statistics) objResult.result.get("Statistics");

                if (userTasks == null)
                    allUserTasks = new ArrayList<UserTask>();
                else
                    allUserTasks = userTasks;

                // The header is updated on every successful response, including an empty page
                // returned by paging.
                setCompletedTaskResult(statistics);

                if (getDataType == GetDataType.FIRST_GET) {
                    if (userTasks == null || userTasks.isEmpty()) {
                        LoadingView.dismiss();
                        adapter.clearData();
                        adapter.notifyDataSetChanged();
                        noResultReturn.setVisibility(View.VISIBLE);
                    } else {
                        LoadingView.dismiss();
                        adapter.setData(userTasks);
                        // After a first load, for example one triggered by a filter change, the
                        // list scrolls back to the first row.
                        list.getRefreshableView().setSelection(0);
                        noResultReturn.setVisibility(View.GONE);
                    }
                } else if (getDataType == GetDataType.REGET) {
                    if (userTasks == null || userTasks.isEmpty()) {
                        // An empty refresh shows the empty-state view but leaves the previous rows
                        // in the adapter.
                        noResultReturn.setVisibility(View.VISIBLE);
                        list.onRefreshComplete();
                    } else {
                        adapter.setData(userTasks);
                        list.onRefreshComplete();
                        noResultReturn.setVisibility(View.GONE);
                    }
                } else if (getDataType == GetDataType.LOAD_MORE) {
                    if (userTasks == null || userTasks.isEmpty()) {
                        // An empty page when paging keeps the existing rows and only shows a short
                        // "no more data" toast.
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                        list.onRefreshComplete();
                    } else {
                        adapter.addData(userTasks);
                        list.onRefreshComplete();
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCacheHandle) {
                // A failed cached read is ignored. Otherwise the pull indicator is stopped, the
                // rows are redrawn, a network message is shown and the loading view is hidden.
                if (!fromCacheHandle) {
                    if (list != null) {
                        list.onRefreshComplete();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    LoadingView.dismiss();
                }
            }
        });
    }

    /**
     * Shows the task counts and the average score for the current role.
     * 
     * @param statistics
     */
    private void setCompletedTaskResult(Statistics statistics) {
        // Picks the average for this screen's role. A role missing from the switch leaves the
        // average at 0.
        final TaskParticipantRole taskParticipantRole = TaskParticipantRole.valueOf(roleStatus);

        int averageCount = 0;
        switch (taskParticipantRole) {
            case OWNER:
                averageCount = statistics.getOwnerScoreAvg();
                break;

            case OBSERVER:
                averageCount = statistics.getObserverScoreAvg();
                break;

            case ASSIGNEE:
                averageCount = statistics.getAssigneeScoreAvg();
                break;
        }
        double average = 0;
        // The score is divided by 1000 and rounded half up to one decimal. For example, 4250
        // becomes 4.25 and then 4.3.
        BigDecimal bigDecimal = new BigDecimal(averageCount / 1000F);
        average = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

        int totalCount = statistics.getTotalTaskCount();
        int delayCount = statistics.getDelayedTaskCount();
        int earlyCount = statistics.getEarlyTaskCount();

        // The string resource takes its arguments in this order: total, delayed, early, average.
        taskResultTv.setText(getString(R.string.completed_task_result, totalCount, delayCount, earlyCount, average));
    }

    /**
     * Opens the closed-task search screen with the role's integer value under
     * "taskParticipantRole".
     */
    private void startClosedSearchActivity(TaskParticipantRole role) {
        Intent intent = new Intent(this, ClosedSearchActivity.class);
        intent.putExtra("taskParticipantRole", role.value());
        startActivity(intent);
    }

    /**
     * Copies the notes of a task sent with the notification onto the matching loaded task and
     * redraws. A task with an empty id or a zero timestamp is ignored.
     */
    private Observer observerNativeRefreshCompletedTaskListFormUpdateTag = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof UserTask) {
                UserTask srcUserTask = (UserTask) arg;
                if (Guid.isNullOrEmpty(srcUserTask.task.id) || srcUserTask.task.timestamp.getTime() == 0) {
                    return;
                }
                if (allUserTasks != null) {
                    for (int i = 0; i < allUserTasks.size(); i++) {
                        UserTask userTask = allUserTasks.get(i);
                        // Only the first task with the same id is updated, and the loop stops
                        // there.
                        if (userTask.task.id.equals(srcUserTask.task.id)) {
                            userTask.notes = srcUserTask.notes;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Does the same as a pull-down: updates the last-updated label, reloads tags and reloads page
     * one. The list check skips all of this after onDestroy.
     */
    private Observer observerRefreshTask = new Observer() {

        @Override
        public void update(Observable observable, Object o) {
            if (list != null) {
                String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                list.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getDisplayFilterNotes();
                loadData(GetDataType.REGET);
            }
        }
    };

    /**
     * The posted object is cast to a Guid. Clears the unread count of the loaded task with that
     * id, then refreshes the adapter. It returns without refreshing when no response has arrived
     * yet.
     */
    private Observer observerDeleteTaskForceBadgeNumber = new Observer() {

        @Override
        public void update(Observable observable, Object o) {
            Guid taskId = (Guid) o;
            if (allUserTasks != null) {
                for (UserTask userTask : allUserTasks) {
                    if (!userTask.task.id.equals(taskId)) {
                        continue;
                    }
                    if (userTask.unreadLogCount > 0) {
                        userTask.unreadLogCount = 0;
                    }
                    break;
                }
            } else {
                return;
            }
            if (adapter != null) {
                adapter.refreshAdapter();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Nulling these fields makes in-flight network callbacks return early. The content is then
        // replaced with an empty layout.
        list = null;
        adapter = null;
        noResultReturn = null;
        imageView = null;
        setAbContentView(R.layout.view_null);
        // Removes each observer under the same id it was added with in onCreate, before the base
        // class finishes destroying the activity.
        NotificationCenter.getInstance().removeObserver(518, observerRefreshTask);
        NotificationCenter.getInstance().removeObserver(5193, observerDeleteTaskForceBadgeNumber);
        NotificationCenter.getInstance().removeObserver(8235, observerNativeRefreshCompletedTaskListFormUpdateTag);
        super.onDestroy();
    }
}
