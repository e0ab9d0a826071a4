/*
 * Lists the tasks the user takes part in whose subject contains the keyword from the "Keyword"
 * extra. onCreate sets up the title bar and the list, then requests participated tasks in four
 * statuses and three roles. The success callback filters the response by keyword without regard to
 * case and hands the matches to TaskAdapter. Tapping a row opens TaskLogActivity with request code
 * 500, and the "generalTask" it returns is given to the adapter to update that row. onDestroy
 * nulls the loading view and the adapter so that later callbacks skip their work.
 */
package mimeno.taskforce.ui;

import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import mimeno.taskforce.ui.adapter.TaskAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;

import java.util.ArrayList;

public class ResultTaskActivity extends BaseActivity {
    /**
     * Package-private so the anonymous click listener and callbacks can reach it; null after
     * onDestroy.
     */
    TaskAdapter adapter;
    private String keyword;
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAbContentView(R.layout.activity_task_result);
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.action_new_task);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_bg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultTaskActivity.this.finish();
            }
        });
        // Kept in a field and read only when the task list response arrives.
        keyword = getIntent().getStringExtra("Keyword");

        loading = findViewById(R.id.loading);
        LayoutInflater inflater = LayoutInflater.from(this);
        ListView list = (ListView) findViewById(R.id.task_list);
        adapter = new TaskAdapter(inflater, this, "TaskForce");
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose item is null are ignored, so nothing opens for them.
                UserTask userTask = adapter.getItem(position);
                if (userTask != null) {
                    Intent intent = new Intent(ResultTaskActivity.this, TaskLogActivity.class);
                    intent.putExtra("generalTask", userTask.task);
                    intent.putExtra("originUnreadLogCount", userTask.unreadLogCount);
                    // Request code 500 is the only code onActivityResult handles.
                    ResultTaskActivity.this.startActivityForResult(intent, 500);
                }
            }
        });



        // Stays visible until a success, or a failure not served from cache, hides it.
        loading.setVisibility(View.VISIBLE);
        getTasks();
    }

    public void getTasks() {
        // The request covers created, ongoing, partially completed and completed tasks where the
        // user is assignee, owner or observer; keyword filtering happens afterwards on the device.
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
                        // Both fields are null after onDestroy, so a late response does nothing.
                        if (loading != null && adapter != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<UserTask> userTasks = ((GetParticipatedTaskList) item).getOutput();
                            // Replaces the adapter contents with only the matching tasks, not the
                            // full response.
                            adapter.setDataByUserTasks(filterKeyword(userTasks, keyword));
                            loading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        // Only a failure that did not come from cache hides the spinner; a cache
                        // failure leaves it visible.
                        if (!isCache && loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new list in response order, comparing upper-cased text. For example, "rep" matches
     * "Weekly Report" because "WEEKLY REPORT" contains "REP"; an empty keyword keeps every task,
     * since every string contains "".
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
            // Only results from TaskLogActivity that carry data are applied; other codes and empty
            // results leave the list unchanged.
            if (requestCode == 500 && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    GeneralTask result = bundle.getParcelable("generalTask");
                    // Passes the returned task, as read from the bundle, to the adapter to refresh
                    // its row.
                    adapter.updateOneTask(result);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so callbacks still in flight see null and return early.
        loading = null;
        adapter = null;
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
