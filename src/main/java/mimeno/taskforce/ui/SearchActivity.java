/*
 * Task search screen built on SearchBaseActivity, which supplies the title bar, search view,
 * result list, history list, no-content view and keyword used here. Typing fills the history list
 * with stored keys matching the text so far. Submitting stores the key and calls
 * startResultActivity, which here also fetches the user's participated tasks and filters them by
 * keyword. The unfiltered response is kept in userTasks, so a task changed in TaskLogActivity,
 * which returns under request code 500, can be swapped in place and the list redrawn.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import mimeno.taskforce.ui.adapter.TaskAdapter;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import collaboration.infrastructure.ui.SearchBaseActivity;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SearchBaseActivity {
    /**
     * Set to null in onDestroy; the success callback checks it to skip late responses.
     */
    protected TaskAdapter adapter;
    /**
     * The whole, unfiltered response from the latest search; onActivityResult looks up returned
     * tasks here.
     */
    private ArrayList<UserTask> userTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_bg));
        mAbTitleBar.setTitleText(R.string.action_search);
        LayoutInflater inflater = LayoutInflater.from(this);

        adapter = new TaskAdapter(inflater, this, "TaskForce");

        // list, searchView, noContent and searchHistory all come from SearchBaseActivity.
        list.setAdapter(adapter);

        searchView.setQueryHint(getString(R.string.action_search_hint));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose item is null open nothing.
                UserTask userTask = adapter.getItem(position);
                if (userTask != null) {
                    Intent intent = new Intent(SearchActivity.this, TaskLogActivity.class);
                    intent.putExtra("generalTask", userTask.task);
                    intent.putExtra("originUnreadLogCount", userTask.unreadLogCount);
                    // Request code 500 ties the result to onActivityResult below.
                    SearchActivity.this.startActivityForResult(intent, 500);
                }
            }
        });

    }

    @Override
    public void query(String query, boolean refresh) {
        super.query(query, refresh);
        final TaskSearchHistoryHelper taskSearchHistoryHelper = TaskSearchHistoryHelper.getInstance(this);
        // refresh is true when a query is submitted, which records it and runs the search.
        // Otherwise the history list is refilled with up to ten stored keys for the text typed so
        // far.
        if (refresh) {
            // Hides the empty-state view left from a previous search before the new one starts.
            noContent.setVisibility(View.GONE);
            // The key is stored before the search runs, so it is saved even if the request fails.
            taskSearchHistoryHelper.addKey(query);
            startResultActivity(query);
        }
        else {
            List<String> topTenKey = taskSearchHistoryHelper.loadTopTenKey(query);
            // A new ArrayAdapter replaces the history list's adapter on every call.
            searchHistory.setAdapter(new ArrayAdapter<String>(SearchActivity.this, R.layout.search_task_history_list_item, R.id.text,
                    topTenKey));
        }
    }

    @Override
    protected void startResultActivity(String query) {
        // The base class runs first, then the task request is sent.
        super.startResultActivity(query);
        getTasks();
    }

    public void getTasks() {
        // The searching dialog is dismissed on success, or on a failure not served from cache.
        LoadingView.show(SearchActivity.this, this, R.string.dialog_searching);
        GeneralTaskStatus[] statusCombination =
                new GeneralTaskStatus[] { GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING, GeneralTaskStatus.PARTIALCOMPLETED,
                        GeneralTaskStatus.COMPLETED };
        GetParticipatedTaskList myTaskItem =
                new GetParticipatedTaskList(DirectoryConfiguration.getUserId(this), statusCombination, new TaskParticipantRole[] {
                        TaskParticipantRole.ASSIGNEE, TaskParticipantRole.OWNER, TaskParticipantRole.OBSERVER });
        TaskForceApplication.getTaskForceEngine().invokeAsync(
                myTaskItem,
                4,
                true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        // Dismissed before the adapter check, so the dialog closes even after
                        // onDestroy has nulled the adapter.
                        LoadingView.dismiss();
                        if (adapter != null) {
                            userTasks = ((GetParticipatedTaskList) item).getOutput();
                            // A null or empty response and a filter that keeps nothing both lead
                            // to the same result: a cleared list, the no-content view and a
                            // "nothing found" toast.
                            if (userTasks != null && !userTasks.isEmpty()) {
                                ArrayList<UserTask> filteredTasks = filterKeyword(userTasks, keyword);
                                if (filteredTasks.isEmpty()) {
                                    // clearData is followed by an explicit notifyDataSetChanged so
                                    // the list redraws empty.
                                    adapter.clearData();
                                    adapter.notifyDataSetChanged();
                                    noContent.setVisibility(View.VISIBLE);
                                    showToast(getString(R.string.search_nothing));
                                }
                                else {
                                    // Only the matching tasks reach the adapter; userTasks still
                                    // holds the whole response.
                                    adapter.setDataByUserTasks(filteredTasks);
                                }
                            }
                            else {
                                adapter.clearData();
                                adapter.notifyDataSetChanged();
                                noContent.setVisibility(View.VISIBLE);
                                showToast(getString(R.string.search_nothing));
                            }
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        // A cache failure leaves the dialog showing; only a failure not served
                        // from cache dismisses it.
                        if (!isCache) {
                            LoadingView.dismiss();
                        }
                    }
                });
    }

    /**
     * Same match as in ResultTaskActivity: upper-cases both sides and keeps response order. For
     * example, keyword "plan" keeps "Q3 Planning", and an empty keyword keeps every task.
     */
    private ArrayList<UserTask> filterKeyword(ArrayList<UserTask> tasks, String keyword) {
        ArrayList<UserTask> userTasks = new ArrayList<UserTask>();
        String upperKeyword = keyword.toUpperCase();
        for (UserTask userTask : tasks) {
            if (userTask.task.subject.toUpperCase().contains(upperKeyword)) {
                userTasks.add(userTask);
            }
        }
        return userTasks;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adapter != null) {
            if (requestCode == 500 && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    GeneralTask result = bundle.getParcelable("generalTask");
                    // A returned task is applied only if its id is non-empty, its timestamp is not
                    // zero and a search has stored userTasks.
                    if (!Guid.isNullOrEmpty(result.id) && result.timestamp.getTime() != 0 && userTasks != null) {
                        for (UserTask userTask : userTasks) {
                            // The first task with the same id gets the returned task and its
                            // unread count set to 0, the list redraws, and the method returns;
                            // with no match nothing changes.
                            if (userTask.task.id.equals(result.id)) {
                                userTask.task = result;
                                userTask.unreadLogCount = 0;
                                adapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Nulled before super.onDestroy so a search response that arrives later skips updating the
        // list.
        adapter = null;
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
