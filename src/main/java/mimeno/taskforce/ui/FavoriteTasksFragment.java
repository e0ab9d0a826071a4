/*
 * Shows the current user's tasks for one fixed folder in a pull-to-refresh list, with a search box
 * that offers keyword history and opens a results screen. Loads start from onAttach, from
 * refreshFragmentData, from a pull-down gesture and from a notification. Each sends the same
 * participated-task query and, on success, stores the output in userTasks and hands it to
 * RefreshTaskAsyncTask, which pushes it into the adapter on the UI thread. Tapping a task opens
 * its log screen with request code 500, and the task sent back from there replaces its row.
 * onDestroy nulls the views, so callbacks that arrive later find them gone and skip the update.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import mimeno.taskforce.ui.adapter.TaskAdapter;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FavoriteTasksFragment extends BOFragment {
	/**
	 * Folder id sent as the last argument of the task query in both getTasks and refreshTasks.
	 */
	public static final Guid folderId = Guid.parse("C0A19133-7E90-44C4-B742-B4D7266F42D8");
	private LayoutInflater _inflater;

	private Activity _hostActivity;

	private PullToRefreshListView _listView;

	private TaskAdapter _adapter;

	/**
	 * Latest query output, written by the success callbacks and read by RefreshTaskAsyncTask,
	 * whose onPostExecute treats null like an empty list.
	 */
	private ArrayList<UserTask> userTasks;
	/**
	 * Empty-state view, made visible when a load yields a null or empty list.
	 */
	private RelativeLayout noDataView;
	/**
	 * List of saved search keywords matching the current query text; tapping one opens the results
	 * screen for that keyword.
	 */
	ListView searchHistory;
	/**
	 * 默认构造函数
	 */
	public FavoriteTasksFragment() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null when no container is given, so no view is built and nothing below is set up.
		ViewGroup view = null;
		if (container != null) {
			// Casts the host to BaseActivity, so onAttach must already have stored _hostActivity
			// and the host must be a BaseActivity.
			initActionBarView();
			_inflater = inflater;
			view = (ViewGroup) _inflater.inflate(R.layout.fragment_favorite_task, null);
			noDataView = (RelativeLayout) view.findViewById(R.id.favorite_is_null);
			_listView = (PullToRefreshListView) view.findViewById(R.id.favorite_list);
			
			
			_adapter = new TaskAdapter(_inflater, _hostActivity, "TaskForce");
			
			_adapter.setParentFragment(this);
			
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					UserTask userTask = (UserTask) adapterView.getItemAtPosition(position);
					Intent intent = new Intent(_hostActivity, TaskLogActivity.class);
					intent.putExtra("generalTask", userTask.task);
					intent.putExtra("originUnreadLogCount", userTask.unreadLogCount);
					// Request code 500 is matched in onActivityResult, which takes the updated
					// task back from the log screen; the task's unread log count is sent along
					// with it.
					FavoriteTasksFragment.this.startActivityForResult(intent, 500);
				}
			});
			// The role is stored as the list view's tag for code that reads it from the view; this
			// class never reads it back.
			_listView.setTag(TaskParticipantRole.ASSIGNEE);
			_listView.setAdapter(_adapter);
			
			_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The label is the time the pull started, as abbreviated date and time, shown
					// as the last-updated text in the pull header.
					String label = DateUtils.formatDateTime(_hostActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Uses refreshTasks rather than getTasks because only its failure path ends
					// the pull animation; it also sends request type 3 instead of 4.
					refreshTasks();
				}
				
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				}
			});
			// Passing the fragment view as root attaches the history layout to it and returns that
			// root, so the findViewById below searches the whole fragment layout.
			View searchHistoryView = _inflater.inflate(R.layout.search_task_history_list, view);
			searchHistory = (ListView) searchHistoryView.findViewById(R.id.history);
			searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String  keyword = (String)parent.getItemAtPosition(position);
					startResultActivity(keyword);
				}
			});
			setHasOptionsMenu(false);
		}
		return view;
	}
	
	@Override
	public void initActionBarView() {
		((BaseActivity)_hostActivity).getTitleBar().setVisibility(View.VISIBLE);
		((BaseActivity)_hostActivity).getTitleBar().clearTitleView();
		((BaseActivity)_hostActivity).getTitleBar().clearRightView();
	}
	
	@Override
	public void refreshFragmentData() {
		// Reload requested through the base class, using the same request path as the initial
		// load.
		getTasks();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sends the same query as getTasks: all six statuses, the assignee, owner and observer roles,
	 * and folderId. It differs in request type 3 and in also ending the pull animation when the
	 * request fails.
	 */
	public void refreshTasks() {
		LoadingView.show(_hostActivity, _hostActivity);
		GeneralTaskStatus[] statusCombination = { GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING,
				GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.COMPLETED, GeneralTaskStatus.CLOSED, 
				GeneralTaskStatus.CANCELLED };
		
		final GetParticipatedTaskList myTaskItem = new GetParticipatedTaskList(
				TaskForceApplication.getUserId(_hostActivity), statusCombination, new TaskParticipantRole[] {
						TaskParticipantRole.ASSIGNEE, TaskParticipantRole.OWNER, TaskParticipantRole.OBSERVER }, folderId);
		TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, 3,
				true, new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						// The loading view and the pull animation are ended later, in
						// RefreshTaskAsyncTask.onPostExecute.
						userTasks = ((GetParticipatedTaskList) item).getOutput();
						new RefreshTaskAsyncTask().execute();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						// Only a non-cache failure dismisses the loading view; a failed cache read
						// leaves it showing.
						if (!isCache && _hostActivity != null) {
							LoadingView.dismiss();
						}
						// The list is null once onDestroy has run, hence the check.
						if (_listView != null) {
							_listView.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * Default load, used on attach, on a host refresh and on notification 519, with request type
	 * 4. Unlike refreshTasks, its failure path does not end the pull animation.
	 */
	public void getTasks() {
		LoadingView.show(_hostActivity, _hostActivity);
		GeneralTaskStatus[] statusCombination = { GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING,
				GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.COMPLETED, GeneralTaskStatus.CLOSED, 
				GeneralTaskStatus.CANCELLED };

		final GetParticipatedTaskList myTaskItem = new GetParticipatedTaskList(
				TaskForceApplication.getUserId(_hostActivity), statusCombination, new TaskParticipantRole[] {
						TaskParticipantRole.ASSIGNEE, TaskParticipantRole.OWNER, TaskParticipantRole.OBSERVER }, folderId);
		TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, 4, true,
				new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						userTasks = ((GetParticipatedTaskList) item).getOutput();
						new RefreshTaskAsyncTask().execute();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						if (!isCache && _hostActivity != null) {
							LoadingView.dismiss();
						}
					}
				});
	}
	
	/**
	 * isSearch true (text submitted) saves the keyword to history before opening the results
	 * screen; false (text typed) refills the history list with up to ten saved keys that match the
	 * text.
	 */
	public void queryTask(String query,boolean isSearch) {
		TaskSearchHistoryHelper helper = TaskSearchHistoryHelper.getInstance(_hostActivity);
		if(isSearch){
			helper.addKey(query);
			startResultActivity(query);
		}else{
			List<String> list = helper.loadTopTenKey(query);
			// ListView显示与关键字匹配的搜索历史（只显示top10）
			ArrayAdapter<String> historyAdapter = new ArrayAdapter<String>(_hostActivity,R.layout.search_task_history_list_item,R.id.text,list);
			searchHistory.setAdapter(historyAdapter);	
		}		
	}
	
	/**
	 * The results screen receives the keyword under the "Keyword" extra.
	 */
	private void startResultActivity(String keyword)
	{
		Intent intent = new Intent(_hostActivity,ResultTaskActivity.class);
		intent.putExtra("Keyword",keyword);
		startActivity(intent);

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be stored before getTasks, which passes it to LoadingView and to the
		// user-id lookup.
		_hostActivity = activity;
		getTasks();
		// Both observers are removed in onDetach under the same ids, 5193 and 519, so
		// notifications stop reaching a detached fragment.
		NotificationCenter.getInstance().addObserver(5193,
				observerDeleteTaskForceBadgeNumber);
		NotificationCenter.getInstance().addObserver(519,
				observerRefreshFavoriteTask);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		NotificationCenter.getInstance().removeObserver(519,
				observerRefreshFavoriteTask);
		NotificationCenter.getInstance().removeObserver(5193,
				observerDeleteTaskForceBadgeNumber);
		// Sets the support Fragment's private mChildFragmentManager field to null by reflection,
		// so the fragment holds no child manager after detach. If the field is absent or
		// inaccessible, the reflection error is rethrown as a RuntimeException.
		try {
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is prepared, the new-task and search items are shown and settings is
		// hidden.
		menu.findItem(R.id.new_task).setVisible(true);
		menu.findItem(R.id.search_view).setVisible(true);
		menu.findItem(R.id.action_settings).setVisible(false);
		
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_view));
		// Replaces the search view's own button icon with this screen's drawable.
		ImageView icon = ((ImageView)searchView.findViewById(R.id.search_button));
        icon.setImageResource(R.drawable.actionbar_itask_search);
        
        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing only refreshes the history suggestions, while submitting saves the
				// keyword and searches; both return true to mark the event handled.
				queryTask(newText,false);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				queryTask(query,true);
				return true;
			}
        	
        };
        searchView.setOnQueryTextListener(queryListener);
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any return from the log screen whose extras carry a
		// "generalTask" parcel replaces that task in the adapter.
		if (_adapter != null && requestCode == 500 && data != null) {
			Bundle extras = data.getExtras();
			if(extras != null){
				GeneralTask generalTask = extras.getParcelable("generalTask");
				_adapter.updateOneTask(generalTask);
			}
		}
	}

	@Override
	public void onDestroy() {
		// With the views nulled, RefreshTaskAsyncTask.onPostExecute and the failure callbacks skip
		// UI work for a query that finishes after destruction.
		this._listView = null;
		this._adapter = null;
		this.noDataView = null;
		this.searchHistory = null;
		super.onDestroy();

	}

	private Observer observerRefreshFavoriteTask = new Observer() {
		// The argument is ignored; every notification triggers a full reload through getTasks.
		public void update(Observable observable, Object userId) {
			getTasks();
		}
	};
	
	/**
	 * 清除任务未读日志数的回调
	 */
	private Observer observerDeleteTaskForceBadgeNumber = new Observer() {
		public void update(Observable observable, Object taskId) {
			// The payload must be a Guid task id. Only the first task with that id has its unread
			// count set to 0 before the list is redrawn; for example, an id matching the third row
			// zeroes that row's count and stops the loop.
			Guid tId = (Guid)taskId;
			ArrayList<UserTask> tasks = _adapter.getAllTasks();
			if(tasks!=null)
			{
				for(UserTask userTask:tasks)
				{
					if(userTask.task.id.equals(tId))
					{
						userTask.unreadLogCount = 0;
						_adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	};

	/**
	 * RefreshTaskAsyncTask 处理刷新任务列表
	 */
	private class RefreshTaskAsyncTask extends AsyncTask<Void, Void, ArrayList<UserTask>> {

		@Override
		protected ArrayList<UserTask> doInBackground(Void... params) {

			// Does no work off the UI thread: it returns the list already fetched, so that
			// onPostExecute can apply it on the UI thread.
			return userTasks;
		}

		@Override
		protected void onPostExecute(ArrayList<UserTask> result) {			
			// When the host is gone or onDestroy has cleared the views, nothing here runs,
			// including the loading-view dismissal.
			if (_hostActivity != null && noDataView != null && _adapter != null) {
				if(noDataView!=null){
					// For example, a list of 0 tasks shows the empty-state view, while 3 tasks
					// hide it and fill the list.
					if(result == null||result.size() == 0)
						noDataView.setVisibility(View.VISIBLE);
					else
						noDataView.setVisibility(View.GONE);
				}
				_adapter.setData(result);
				_listView.onRefreshComplete();
				LoadingView.dismiss();
			}
		}
	}
	
}
