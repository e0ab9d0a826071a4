/*
 * Shows paged search results of cancelled or closed tasks in which the current user is assignee,
 * owner or observer, filtered by the keyword from the launching intent. onCreate builds the views,
 * reads the intent, starts the first load and registers for task-update notifications. getTasks
 * requests one page at the current start offset; a scroll listener asks for the next page when the
 * last row becomes visible. loadfinish keeps load-more requests from overlapping, and isAllData
 * stops paging. The notification observer and onActivityResult patch single entries in
 * filterUserTasks in place, and onDestroy unregisters the observer.
 */
package mimeno.taskforce.ui.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.adapter.ClosedTaskSearchResultAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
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
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ClosedTaskSearchResultActivity extends BaseActivity {
	private ClosedTaskSearchResultAdapter adapter;
	private Activity mActivity;
	private ImageView noResultIv;
	private ListView mResultList;
	private String keyWord;
	private TaskParticipantRole taskParticipantRole;
	private Date searchTimestamp;
	/**
	 * Offset of the next page to request; it advances by pageSize only after a full page arrives.
	 */
	private int start;
	/**
	 * Set only from the first page's response and consulted once five pages have been loaded.
	 */
	private boolean userTaskHasMore;
	private int maxCount;
	/**
	 * All results loaded so far, handed to the adapter after every page.
	 */
	private ArrayList<UserTask> filterUserTasks = new ArrayList<>();
	private boolean isAllData = false;
	/**
	 * Page size sent to the server; number is the page size the scroll listener divides by, and
	 * the two have the same value here.
	 */
	private int pageSize = 40;
	private int number = 40;
	/**
	 * Upper limit on pages the scroll listener will request.
	 */
	private int maxpage = 5;
	/**
	 * False while a load-more request is in flight; reset by both callbacks (on failure only when
	 * the failure is not from cache).
	 */
	private boolean loadfinish = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.layout_task_base_search_result_activity);
		mActivity = ClosedTaskSearchResultActivity.this;
		initAbTitleBar();
		initView();
		// Must run before the first getTasks, which sends keyWord.
		getData(getIntent());
		getTasks(GetDataType.FIRST_GET, 4);
		// Removed with the same key in onDestroy.
		NotificationCenter.getInstance().addObserver(8232, observerNativeRefreshTaskSearchResultListFormUpdateTag);
	}

	private void initAbTitleBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
		mAbTitleBar.setTitleText(R.string.task_search_result_title);
		mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!Utils.isFastDoubleClick()) {
                    onBackPressed();
                }
			}
		});
	}

	private void initView() {
		mResultList = (ListView) findViewById(R.id.lv_result);
		noResultIv = (ImageView) findViewById(R.id.iv_no_result);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		adapter = new ClosedTaskSearchResultAdapter(inflater, mActivity, "TaskForce");
		mResultList.setAdapter(adapter);
		mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastitem = mResultList.getLastVisiblePosition();
				// Fires on every scroll event once the last row is visible in a non-empty list.
				if (lastitem + 1 == totalItemCount && totalItemCount > 0) {
					// Pages loaded is totalItemCount/number rounded up. For example, 90 items
					// gives 3 pages, so nextpage becomes 4 and may load; 200 items gives 5, so
					// nextpage is 6 > maxpage and nothing loads.
					int nextpage = totalItemCount % number == 0 ? totalItemCount / number : totalItemCount / number + 1;
					nextpage++;
					if (nextpage <= maxpage && loadfinish && ! isAllData) {
						// Cleared before the request so that further scroll events do not start a
						// second one.
						loadfinish = false;
						getTasks(GetDataType.LOAD_MORE, 3);
					}
				}
			}
		});
	}

	private Observer observerNativeRefreshTaskSearchResultListFormUpdateTag = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof UserTask) {
				UserTask srcUserTask = (UserTask) data;
				// Updates without a task id or with a zero timestamp are ignored.
				if (!Guid.isNullOrEmpty(srcUserTask.task.id) && srcUserTask.task.timestamp.getTime() != 0 && filterUserTasks != null) {
					for (int i = 0; i < filterUserTasks.size(); i++) {
						UserTask userTask = filterUserTasks.get(i);
						// Only the first matching task is updated, and only its notes are copied.
						if (userTask.task.id.equals(srcUserTask.task.id)) {
							userTask.notes = srcUserTask.notes;
							adapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}

		}
	};
	protected void setNoResultVisible(boolean visible) {
		if (visible)
			noResultIv.setVisibility(View.VISIBLE);
		else
			noResultIv.setVisibility(View.GONE);
	}

	protected void getData(Intent intent) {
		keyWord = intent.getStringExtra("KeyWord");
		taskParticipantRole = (TaskParticipantRole) intent.getSerializableExtra("TaskParticipantRole");
	}

	public void getTasks(final GetDataType getDataType, int invokeType) {
		if (GetDataType.FIRST_GET == getDataType) {
			LoadingView.show(mActivity, mActivity);
			// A fresh search resets the offset, the end flag and the adapter's result code.
			adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NORMAL_RESULT_CODE);
			start = 0;
			isAllData = false;
			// Taken once per fresh search and reused for every later page, so all pages query the
			// same moment.
			searchTimestamp = new Date();
		}

		GeneralTaskStatus[] statusCombination = new GeneralTaskStatus[]{GeneralTaskStatus.CANCELLED, GeneralTaskStatus.CLOSED};
		TaskParticipantRole[] participantRoleCombination = new TaskParticipantRole[]{TaskParticipantRole.ASSIGNEE, TaskParticipantRole.OWNER, TaskParticipantRole.OBSERVER};
		GetClosedParticipatedTaskList myTaskItem = new GetClosedParticipatedTaskList(DirectoryConfiguration.getUserId(this),
				keyWord, searchTimestamp, statusCombination, participantRoleCombination, null, start, pageSize);
		TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, invokeType, true,
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						// Dismisses the spinner that a first load shows.
						if(LoadingView.isShow()) {
							LoadingView.dismiss();
						}

						if(adapter != null) {
							UserClosedTask userClosedTask = ((GetClosedParticipatedTaskList) item).getOutput();

							// A null output or a nonzero code skips all list handling.
							if(userClosedTask != null && userClosedTask.getCode() == 0) {
								ArrayList<UserTask> userTasks = (ArrayList<UserTask>) userClosedTask.getUserTaskList();

								if (GetDataType.FIRST_GET == getDataType) { // first
									filterUserTasks.clear();
									isAllData = false;
									if (userTasks != null && userTasks.size() > 0) {
										maxCount = userClosedTask.getUserTaskCount();
										userTaskHasMore = userClosedTask.isUserTaskHasMore();
										// A short first page means everything is loaded; for
										// example, 25 results (< 40) set isAllData, while 40
										// results move start to 40.
										if(userTasks.size() < pageSize && userTasks.size() != 0) {
											isAllData = true;
                                            adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
										}else {
											start += pageSize;
										}
										filterUserTasks.addAll(userTasks);
										adapter.setData(filterUserTasks);
										adapter.notifyDataSetChanged();
									}else {
										// An empty first page shows the no-result image instead of
										// the list.
										setNoResultVisible(true);
									}
								} else if (GetDataType.LOAD_MORE == getDataType) {
									if(!isAllData) {
										if (userTasks != null && userTasks.size() >= 1) {
											if(userTasks.size() < pageSize) {
												isAllData = true;
												adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											}else {
												start += pageSize;
											}
											// start reaches pageSize*5 after five full pages (200
											// items). Paging stops either way, and the result code
											// then depends on whether the first response reported
											// more tasks.
											if(start == pageSize * 5 && !userTaskHasMore) {
												isAllData = true;
                                                adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											}
											if(start == pageSize * 5 && userTaskHasMore) {
												isAllData = true;
                                                adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.TOO_MUCH_RESULT_CODE);
											}

											filterUserTasks.addAll(userTasks);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										} else {
											// An empty load-more page ends paging.
											isAllData = true;
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											adapter.notifyDataSetChanged();
										}
									}else {
										// Reached when a load-more response arrives after paging
										// has already ended; it only re-sets the data and the
										// result code.
										if(userTaskHasMore) {
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										}else {
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.TOO_MUCH_RESULT_CODE);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										}
									}
								}
							}else {
								// A failed result code hides the no-result image.
								setNoResultVisible(false);
							}
							// Allows the next load-more to start.
							loadfinish = true;
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						// A failure of a cached response leaves loadfinish and the spinner as they
						// are.
						if (!isCache) {
							loadfinish = true;
							LoadingView.dismiss();
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A returned GeneralTask under "generalTask" replaces the matching list entry and clears
		// its unread log count.
		case 500:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					GeneralTask generalTask = (GeneralTask) bundle.getParcelable("generalTask");
					// Uses the same id and timestamp guard as the notification observer; only the
					// first match is updated.
					if (!Guid.isNullOrEmpty(generalTask.id) && generalTask.timestamp.getTime() != 0 && filterUserTasks != null) {
						for (UserTask userTask : filterUserTasks) {
							if (userTask.task.id.equals(generalTask.id)) {
								userTask.task = generalTask;
								userTask.unreadLogCount = 0;
								adapter.notifyDataSetChanged();
								return;
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mResultList = null;
		// Unregisters with the same key used in onCreate, so no update reaches this destroyed
		// activity.
		NotificationCenter.getInstance().removeObserver(
				8232,
				observerNativeRefreshTaskSearchResultListFormUpdateTag);
		setAbContentView(R.layout.view_null);
	}
}
