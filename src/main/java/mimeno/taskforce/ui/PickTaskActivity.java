/*
 * Lets the user choose one of their tasks to forward a shared file to, using the file path, file
 * name and optional title from the starting intent. The list comes from one participated-task
 * query over four statuses. A pull-down reruns it with request type 3 and replaces the rows
 * through setRefreshData; other loads use type 4 and setData. shareFile opens the task log screen
 * with the file details, and the title-bar search button opens a search screen with the same
 * details. When either screen returns RESULT_OK, this activity passes RESULT_OK back and finishes.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.taskforce.ui.adapter.PickTaskAdapter;

import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class PickTaskActivity extends AbActivity {
	private Activity activity;
	private TextView noDataView;
	private PickTaskAdapter _adapter;
	private String shareTitle;
	private ImageView imageView;
	/**
	 * Shared across all instances. onResume consumes it once: it removes that task from the list
	 * if tasks are loaded, then resets the id to null either way.
	 */
	public static Guid sDelTaskId = null;
	private ArrayList<UserTask> userTasks;
	private PullToRefreshListView list;
	public String filePath;
	public String shareFileName;
	/**
	 * Set just before each query: 3 for pull-down loads, 4 otherwise.
	 */
	private int requestType = 4;
	/**
	 * Request code for the search screen, accepted alongside 500 in onActivityResult.
	 */
	private final int CHOOSE_FORWARD_MESSAGE_CODE = 1135;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.layout_pick_task);
		activity = this;
		// The extras must be read before initActionBarView, which uses shareTitle to choose the
		// title.
		filePath = getIntent( ).getStringExtra("filePath");
		shareTitle = getIntent().getStringExtra("ShareTitle");
		shareFileName = getIntent().getStringExtra("fileName"); 
		initActionBarView();
		list = (PullToRefreshListView) findViewById(R.id.task_list);
		_adapter = new PickTaskAdapter(getLayoutInflater(), this, filePath, shareFileName);
		list.setAdapter(_adapter);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down load: on success the data goes through pullDownRefresh and the pull
				// animation ends.
				getTasks(false, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		noDataView = (TextView) findViewById(R.id.no_task_text);
		noDataView.setVisibility(View.GONE);
		// First load, neither auto nor pull-down, so on success the data goes through refreshTask.
		getTasks(false, false);
	}

	public void initActionBarView() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		// Falls back to the forward string when the ShareTitle extra is missing or empty.
		if (!TextUtils.isEmpty(shareTitle)) {
			mAbTitleBar.setTitleText(shareTitle);
		} else {
			mAbTitleBar.setTitleText(R.string.forward);
		}
		mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.btn_itask_search_selector);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ShareSearchActivity.class);
				intent.putExtra("filePath", filePath);
				intent.putExtra("fileName", shareFileName);
				startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
			}
		});
		mAbTitleBar.addRightView(imageView);
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Despite its name, it sets visibility both ways: visible when the adapter is missing or holds
	 * 0 items, gone when it holds 1 or more.
	 */
	public void hideNoDataView() {
		noDataView.setVisibility(_adapter == null || _adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
	}

	public void onResume() {
		super.onResume();
		// If no tasks have loaded yet, nothing is removed, but the id is still cleared.
		if (!Guid.isNullOrEmpty(sDelTaskId)) {
			if (userTasks != null) {
				deleteTask(sDelTaskId);
			}
			sDelTaskId = null;
		}
	}

	public void getTasks(final boolean isAutoRefresh, final boolean isPullDownRefresh) {
		// Only these four statuses are requested, so closed and cancelled tasks are left out.
		// Unlike the favorites query, no folder id is passed.
		GeneralTaskStatus[] statusCombination = { GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING,
				GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.COMPLETED };

		final GetParticipatedTaskList myTaskItem = new GetParticipatedTaskList(DirectoryConfiguration.getUserId(this),
				statusCombination, new TaskParticipantRole[] { TaskParticipantRole.ASSIGNEE,
						TaskParticipantRole.OWNER, TaskParticipantRole.OBSERVER });
		if (isPullDownRefresh) {
			requestType = 3;
		} else {
			requestType = 4;
		}
		TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, requestType, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				// Both calls in this class pass false for isAutoRefresh, so from them the loading
				// view is dismissed on every success.
				if (!isAutoRefresh) {
					LoadingView.dismiss();
				}
				userTasks = ((GetParticipatedTaskList) item).getOutput();
				if (isPullDownRefresh) {
					pullDownRefresh(userTasks);
					list.onRefreshComplete();
				} else {
					refreshTask(userTasks);
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A failed cache read shows the loading view. A failed network read dismisses it,
				// ends the pull animation and shows a network-unavailable toast; the toast appears
				// even on auto refreshes.
				if (isCache) {
					if (!isAutoRefresh) {
						LoadingView.show(PickTaskActivity.this, PickTaskActivity.this);
					}
				} else {
					if (!isAutoRefresh) {
						LoadingView.dismiss();
						list.onRefreshComplete();
					}
					Toast.makeText(PickTaskActivity.this, PickTaskActivity.this.getResources().getString(R.string.network_disable),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void deleteTask(Guid taskId) {
		// Removes only the first task whose id matches, then redisplays the list through the
		// pull-down path.
		for (int i = 0; i < userTasks.size(); i++) {
			UserTask userTask = userTasks.get(i);
			if (userTask.task.id.equals(taskId)) {
				userTasks.remove(i);
				break;
			}
		}
		pullDownRefresh(userTasks);
	}

	private void refreshTask(ArrayList<UserTask> userTasks) {
		if (this != null) {
			_adapter.setData(userTasks);
			hideNoDataView();
		}
	}

	private void pullDownRefresh(ArrayList<UserTask> userTasks) {
		if (this != null) {
			_adapter.setRefreshData(userTasks);
			hideNoDataView();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 转发给任务的
		if ((requestCode == CHOOSE_FORWARD_MESSAGE_CODE || requestCode == 500)
				&& resultCode == RESULT_OK) {
			// Reached when either the search screen or the task log screen reports RESULT_OK; the
			// pick flow ends and RESULT_OK goes to this activity's caller.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Opens the task log for the chosen task with the file path, the file name and a "Moss" flag
	 * set to true. Request code 500 routes its result through onActivityResult.
	 */
	public void shareFile(GeneralTask generalTask) {
		Intent intent = new Intent(this, TaskLogActivity.class);
		intent.putExtra("generalTask", generalTask);
		intent.putExtra("Moss", true);
		intent.putExtra("filePath", filePath);
		intent.putExtra("shareFileName", shareFileName);
		startActivityForResult(intent, 500);
	}
}
