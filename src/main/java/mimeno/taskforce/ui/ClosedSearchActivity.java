/*
 * Searches the user's closed and cancelled tasks by keyword, shows the results page by page in a
 * list, and opens a task's log when a row is tapped. Submitting a query saves the keyword to the
 * search history and calls getTasks with FIRST_GET, which resets paging and takes a new search
 * timestamp. Scrolling to the end of the list calls getTasks with LOAD_MORE to fetch the next page
 * from offset start. The fields start, isAllData, userTaskHasMore and loadfinish carry paging
 * state between the scroll listener and the async response callback. A notification observer keeps
 * unread counts in step until onDestroy removes it.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mimeno.taskforce.ui.adapter.ClosedSearchTaskAdapter;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import collaboration.infrastructure.ui.SearchBaseActivity;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserClosedTask;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetClosedParticipatedTaskList;
import com.handmark.pulltorefresh.library.GetDataType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ClosedSearchActivity extends SearchBaseActivity {
	protected ClosedSearchTaskAdapter adapter;
	private ArrayList<UserTask> mUserTasks = new ArrayList<UserTask>();
	/**
	 * Set once the server has no further page for this search or the page cap is reached; while it
	 * is true the scroll listener requests nothing more.
	 */
	private boolean isAllData = false;
	private int maxCount;
	private int pageSize = 40;
	/**
	 * Offset of the next page to request; it moves on by pageSize only after a full page arrives,
	 * so a short page leaves it unchanged.
	 */
	private int start;
	private boolean userTaskHasMore;
	private TaskParticipantRole taskParticipantRole;
	private View footer;
	private boolean isFooter = false;
	/**
	 * Rows per page that the scroll listener uses to work out the next page number; it has the
	 * same value as pageSize.
	 */
	private int number = 40;
	/**
	 * Highest page number the scroll listener will request, so at most five pages of 40 rows are
	 * loaded.
	 */
	private int maxpage = 5;
	/**
	 * Stops a second LOAD_MORE while one is in flight: the scroll listener clears it before
	 * requesting, and the callbacks set it back.
	 */
	private boolean loadfinish = true;
	/**
	 * Taken once per new search and sent with every page request of that search, so later pages
	 * are queried against the same moment as the first.
	 */
	private Date searchTimestamp;
	private TextView tv_result;

	@Override
	protected void initView() {
		footer = getLayoutInflater().inflate(R.layout.progress_bar, null);
		tv_result = (TextView)footer.findViewById(R.id.text);
		list.setFooterDividersEnabled(false);
		isFooter = true;

		// The caller passes the role as an int extra; -1 is used when the extra is absent.
		taskParticipantRole = TaskParticipantRole.valueOf(getIntent().getIntExtra(
				"taskParticipantRole", -1));
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_itask_bg));
		mAbTitleBar.setTitleText(R.string.action_search);
		LayoutInflater inflater = LayoutInflater.from(this);
		adapter = new ClosedSearchTaskAdapter(inflater, this);
		list.setAdapter(adapter);
		footer.setVisibility(View.INVISIBLE);
		footer.setPadding(0, -footer.getHeight(), 0, 0);
		searchView.setQueryHint(getString(R.string.closed_search_hint));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				// A click on a row whose view is a TextView is ignored; any other row opens that
				// task's log, and request code 500 lets onActivityResult pick up the edited task.
				if (!(view instanceof TextView)) {
					UserTask task = adapter.getItem(position);
					Intent intent = new Intent(ClosedSearchActivity.this, TaskLogActivity.class);
					intent.putExtra("generalTask", task.task);
					intent.putExtra("originUnreadLogCount", task.unreadLogCount);
					startActivityForResult(intent, 500);
				}
			}
		});

		list.setOnScrollListener(new ScrollListener());
		// Registered here and removed in onDestroy under the same id; the observer clears the
		// unread count of the task whose id is posted.
		NotificationCenter.getInstance().addObserver(5193,
				observerDeleteTaskForceBadgeNumber);

	}
	@Override
	public void query(String keyword, boolean isSearch) {
		super.query(keyword, isSearch);
		TaskSearchHistoryHelper taskSearchHistoryHelper = TaskSearchHistoryHelper.getInstance(this);
		// isSearch separates a submitted query, which saves the keyword and loads results, from
		// typing, which only refreshes the history suggestions with the keys loadTopTenKey returns
		// for the current text.
		if (isSearch) {
			noContent.setVisibility(View.GONE);
			taskSearchHistoryHelper.addKey(keyword);
			startResultActivity(keyword);
		} else {
			List<String> results = taskSearchHistoryHelper.loadTopTenKey(keyword);
			searchHistory.setAdapter(new ArrayAdapter<String>(this, R.layout.search_task_history_list_item, R.id.text, results));
		}

	}

	@Override
	protected void startResultActivity(String keyword) {
		super.startResultActivity(keyword);
		// Every submitted search restarts from the first page.
		getTasks(GetDataType.FIRST_GET, 4);
	}

	public void getTasks(final GetDataType getDataType, int invokeType) {
		// FIRST_GET resets the offset, the completion flag and the timestamp; LOAD_MORE reuses
		// start and searchTimestamp from earlier calls.
		if (GetDataType.FIRST_GET == getDataType) {
			LoadingView.show(this, this);
			adapter.setCode(0);
			start = 0;
			isAllData = false;
			searchTimestamp = new Date();
		}
		// Only cancelled and closed tasks with this screen's role are requested, pageSize rows
		// from offset start.
		GeneralTaskStatus[] statusCombination = {GeneralTaskStatus.CANCELLED,GeneralTaskStatus.CLOSED};
		TaskParticipantRole[] participantRoleCombination = {taskParticipantRole};
		GetClosedParticipatedTaskList myTaskItem = new GetClosedParticipatedTaskList(
				DirectoryConfiguration.getUserId(this), keyword, searchTimestamp,statusCombination,participantRoleCombination,null,start,pageSize);
		TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, invokeType, true,
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isApiCaching) {
						if(LoadingView.isShow()){
							LoadingView.dismiss();
						}
						// adapter is set to null in onDestroy, so a response that arrives after
						// the screen is gone is dropped, and loadfinish is not reset.
						if (adapter != null) {
							GetClosedParticipatedTaskList taskItem = (GetClosedParticipatedTaskList) item;
							UserClosedTask userTasks = taskItem.getOutput();
							if (userTasks != null && userTasks.getCode() == 0) {
								ArrayList<UserTask> datas = (ArrayList<UserTask>) userTasks.getUserTaskList();
								if (GetDataType.FIRST_GET == getDataType) {
									mUserTasks.clear();
									isAllData = false;
									if (datas != null && datas.size() > 0) {
										maxCount = userTasks.getUserTaskCount();
										userTaskHasMore = userTasks.isUserTaskHasMore();
										// Example: a first page of 25 rows is shorter than 40, so
										// the search is complete and start stays 0; a full page of
										// 40 moves start to 40 for the next request.
										if ((datas.size() < pageSize) && datas.size() != 0) {
											isAllData = true;
											adapter.setCode(1);
										} else {
											start += pageSize;
										}
										mUserTasks.addAll(datas);
										adapter.setDataForFavorite(mUserTasks);
										adapter.notifyDataSetChanged();
									} else {
										noContent.setVisibility(View.VISIBLE);
										showToast(getString(R.string.search_nothing));
									}
								} else if (GetDataType.LOAD_MORE == getDataType) {
									if (!isAllData) {
										if (datas != null && datas.size() >= 1) {
											if ((datas.size() < pageSize)) {
												isAllData = true;
												adapter.setCode(1);
											} else {
												start += pageSize;
											}
											// the result list is capped at five pages
											if (start == pageSize * 5 && userTaskHasMore == false) {
												isAllData = true;
												adapter.setCode(1);
											}
											// After the fifth full page start is 200;
											// userTaskHasMore, read only from the first page's
											// response, picks code 2 rather than 1, but the list
											// is marked complete either way.
											if (start == pageSize * 5 && userTaskHasMore == true) {
												isAllData = true;
												adapter.setCode(2);
											}
											mUserTasks.addAll(datas);
											adapter.setDataForFavorite(mUserTasks);
											adapter.notifyDataSetChanged();
										} else {
											// An empty load-more page ends paging without adding
											// rows.
											isAllData = true;
											adapter.setCode(1);
											adapter.notifyDataSetChanged();
										}
									} else if (isAllData && userTaskHasMore) {
										adapter.setCode(2);
										adapter.setDataForFavorite(mUserTasks);
										adapter.notifyDataSetChanged();
									} else {
										adapter.setCode(1);
										adapter.setDataForFavorite(mUserTasks);
										adapter.notifyDataSetChanged();
									}
								}
							} else {
								noContent.setVisibility(View.VISIBLE);
								showToast(getString(R.string.search_nothing));
							}
							// Reset after every response that passed the adapter check, whatever
							// the outcome, so the next scroll to the end can load again.
							loadfinish = true;

						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isApiCaching) {
						// A failure served from the API cache leaves the loading view and
						// loadfinish as they are; only a failure that is not cached allows the
						// next load-more.
						if (!isApiCaching) {
							loadfinish = true;
							LoadingView.dismiss();
						}
					}
				});
	}

	private ArrayList<UserTask> filterKeyword(ArrayList<UserTask> userTasks, String keyword) {
		ArrayList<UserTask> filteredUserTasks = new ArrayList<UserTask>();
		String key = keyword.toUpperCase();
		for (UserTask mTask : userTasks) {
			String subject = mTask.task.subject.toUpperCase();
			if (subject.contains(key)) {
				filteredUserTasks.add(mTask);
			}
		}
		return filteredUserTasks;
	}
	private Observer observerDeleteTaskForceBadgeNumber = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The posted data is cast to a Guid task id; the scan stops at the first match, and
			// the adapter is refreshed even when no task matched.
			Guid taskId = (Guid) data;
			if (mUserTasks != null) {
				for (UserTask mTask : mUserTasks) {
					if(mTask.task.id.equals(taskId)){
						if (mTask.unreadLogCount > 0) {
							mTask.unreadLogCount = 0;
						}
						break;
					}
				}
				if(adapter!=null){
					adapter.refreshAdapter();
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (adapter != null) {
			// The log screen returns the task under "generalTask"; resultCode is not checked, so
			// any result with that extra updates the adapter row.
			if (requestCode == 500 && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					GeneralTask task = extras.getParcelable("generalTask");
					adapter.updateOneTask(task);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Setting adapter to null first makes pending callbacks and the observer skip their
		// adapter work.
		adapter = null;
		if (observerDeleteTaskForceBadgeNumber != null) {
			NotificationCenter.getInstance().removeObserver(5193,
					observerDeleteTaskForceBadgeNumber);
		}
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
	private final class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			int lastItemid = list.getLastVisiblePosition();
			// Acts only when the last visible position is the final item in a non-empty list.
			if (((lastItemid + 1) == totalItemCount) && totalItemCount > 0) {
				int nextpage;
				// Example: 40 items gives 40 % 40 == 0, so nextpage is 2; 45 items gives 45 / 40 +
				// 2 = 3; 200 items gives 6, which is over maxpage, so no request is made.
				if (totalItemCount % number == 0) {
					nextpage = totalItemCount / number + 1;
				} else {
					nextpage = totalItemCount / number + 2;
				}
				if (nextpage <= maxpage && loadfinish && !isAllData) {
					loadfinish = false;
					getTasks(GetDataType.LOAD_MORE, 3);
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}
}
