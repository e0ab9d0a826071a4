/*
 * Shows the closed-task search results for a keyword taken from the launching intent. Results are
 * loaded in pages from the task engine into filterUserTasks, which backs a
 * ClosedTaskSearchResultAdapter. Scrolling to the end of the list asks for another page while
 * loadfinish and isAllData allow it. Each page is sorted with starred tasks first and then
 * appended. A transfer action opens a friend picker, rewrites the task's owner in onActivityResult
 * and sends an UpdateTask, rolling the local change back if the update does not succeed. Two
 * NotificationCenter observers, registered in onCreate and removed in onDestroy, copy changed
 * notes onto matching list entries.
 */
package mimeno.taskforce.ui.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.adapter.ClosedTaskSearchResultAdapter;
import mimeno.taskforce.ui.adapter.TaskAdapter;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserClosedTask;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetClosedParticipatedTaskList;
import com.garmedor.taskforce.httpinvokeitems.UpdateTask;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSearchResultActivity extends BaseActivity {
	private static final int REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY = 100;
	private String keyWord;
	private ListView mResultList;
	private ClosedTaskSearchResultAdapter adapter;
	private Activity mActivity;
	private ImageView noResultIv;
	/**
	 * Offset sent as the start of the next page request; a first load resets it to 0, and it
	 * advances by pageSize only after a full page arrives.
	 */
	private int start;
	/**
	 * Set only on a first load, so every load-more request reuses the timestamp of the search that
	 * began the list.
	 */
	private Date searchTimestamp;
	/**
	 * Task chosen for transfer, held between the picker launch and onActivityResult.
	 */
	private GeneralTask transferGeneralTask;
	/**
	 * Previous owner id and the observer added during a transfer; both are handed to undoTransfer
	 * when the update does not succeed, and the observer stays null when none was added.
	 */
	private Guid transferOldOwnerId;
	private TaskParticipant transferAddedObserver;
	/**
	 * Has-more flag from the first page; during load-more handling it selects between
	 * NO_RESULT_CODE and TOO_MUCH_RESULT_CODE.
	 */
	private boolean userTaskHasMore;
	private int maxCount;

	/**
	 * Backing list handed to the adapter; pages are appended here, and the observers and result
	 * handlers edit matching entries in place.
	 */
	private ArrayList<UserTask> filterUserTasks = new ArrayList<UserTask>();
	/**
	 * Set once a page comes back short or the offset reaches five pages; after that the scroll
	 * listener stops requesting more.
	 */
	private boolean isAllData = false;
	/**
	 * A page with fewer items than this ends paging.
	 */
	private int pageSize = 9999;

	/**
	 * Items per page and the highest page number, both used only in the scroll listener's page
	 * arithmetic.
	 */
	private int number = 40;
	private int maxpage = 5;
	/**
	 * Cleared before a load-more request and set again when a response or a non-cache failure
	 * arrives, so a second load-more is not started while one is pending.
	 */
	private boolean loadfinish = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_task_base_search_result_activity);
		mActivity = this;
		// Order matters: initView creates the adapter that initTransferTaskListener attaches to,
		// and getData must set keyWord before getTasks builds the request.
		initAbTitleBar();
		initView();
		getData(getIntent());
		initTransferTaskListener();
		getTasks(GetDataType.FIRST_GET, 4);
		// These exact ids and observer instances are removed again in onDestroy.
		NotificationCenter.getInstance().addObserver(8232, observerNativeRefreshTaskSearchResultListFormUpdateTag);
		NotificationCenter.getInstance().addObserver(8230, observerRefreshTaskListNativeFormUpdateTag);

	}

	private void initAbTitleBar() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
		mAbTitleBar.setTitleText(R.string.task_search_result_title);

		mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores a tap that follows the previous one too quickly, so back is not
				// triggered twice.
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});

	}

	private void initTransferTaskListener() {
		adapter.setOnTransferTaskClickedListener(new TaskAdapter.OnTransferTaskClickedListener() {

			@Override
			public void onTransferTaskClicked(int position, UserTask userTask) {
				if (!Utils.isFastDoubleClick()) {
					// Opens the picker in single-select mode with the current user excluded from
					// the choices; the chosen user comes back through onActivityResult under
					// REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY.
					Intent intent = new Intent(mActivity, PickFriendsActivity.class);
					intent.putExtra("isSingleSelected", true);
					intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
					intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
					ArrayList<Guid> me = new ArrayList<Guid>();
					me.add(DirectoryConfiguration.getUserId(mActivity));
					intent.putExtra("withoutUsers", me);
					startActivityForResult(intent, REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY);
					// onActivityResult runs later on the main thread, so setting the task after
					// the launch still happens before the result is handled.
					transferGeneralTask = userTask.task;
				}
			}
		});
	}

	private void initView() {
		mResultList = (ListView) findViewById(R.id.lv_result);
		noResultIv = (ImageView) findViewById(R.id.iv_no_result);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Created here because initTransferTaskListener and getTasks both use this adapter.
		adapter = new ClosedTaskSearchResultAdapter(inflater, mActivity, "TaskForce");
		mResultList.setAdapter(adapter);
		mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastItemid = mResultList.getLastVisiblePosition();
				// Triggers only when the last visible row is the last item in the list.
				if ((lastItemid + 1) == totalItemCount) {
					if (totalItemCount > 0) {

						int nextpage;
						// With number 40, 40 items give 40/40+1 = 2 and 41 items give 1+1+1 = 3;
						// with maxpage 5, more is requested only up to 160 items, since 161 gives
						// 4+2 = 6.
						if (totalItemCount % number == 0) {
							nextpage = totalItemCount / number + 1;
						} else {
							nextpage = totalItemCount / number + 1 + 1;
						}

						if (nextpage <= maxpage && loadfinish && !isAllData) {
							loadfinish = false;
							getTasks(GetDataType.LOAD_MORE, 3);
						}
					}

				}

			}
		});
	}

	protected void setNoResultVisible(boolean isVisible) {
		if (isVisible) {
			noResultIv.setVisibility(View.VISIBLE);
		} else {
			noResultIv.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when notes are wrapped in "|" and the first "|"-separated field equals the
	 * task_star string; for "|a|b|" the inner text "a|b" splits into ["a","b"] and "a" is
	 * compared. A null task or empty notes give false.
	 */
	public boolean isStar(UserTask userTask) {
		if (userTask == null) {
			return false;
		}
		String notes = userTask.notes;
		boolean isStar = false;
		if (!TextUtils.isEmpty(notes)) {
			if (notes.length() < 2 || (!notes.startsWith("|") || !notes.endsWith("|"))) {
				return false;
			}
			String[] split = notes.substring(1, notes.length() - 1).split("\\|");
			if (split.length >= 1) {
				if (split.length == 1) {
					isStar = getString(R.string.task_star).equals(split[0]);
				} else {
					isStar = getString(R.string.task_star).equals(split[0]);
				}

			}
		}
		return isStar;
	}

	protected void getData(Intent intent) {
		keyWord = intent.getStringExtra("KeyWord");
	}

	/**
	 * FIRST_GET shows the loading view, resets start and isAllData, and fixes searchTimestamp;
	 * LOAD_MORE reuses the current offset and timestamp. invokeType is passed through to the
	 * engine unchanged.
	 */
	public void getTasks(GetDataType getDataType, int invokeType) {
		if (GetDataType.FIRST_GET == getDataType) {
			LoadingView.show(mActivity, mActivity);
			adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NORMAL_RESULT_CODE);
			start = 0;
			isAllData = false;
			searchTimestamp = new Date();
		}

		// Requests tasks in these statuses in which the current user is assignee, owner or
		// observer.
		GeneralTaskStatus[] statusCombination = { GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING, GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.COMPLETED };
		TaskParticipantRole[] participantRoleCombination = { TaskParticipantRole.ASSIGNEE, TaskParticipantRole.OWNER,
				TaskParticipantRole.OBSERVER };

		GetClosedParticipatedTaskList myTaskItem = new GetClosedParticipatedTaskList(DirectoryConfiguration.getUserId(this), keyWord, searchTimestamp,
				statusCombination, participantRoleCombination, null, start, pageSize);

		TaskForceApplication.getTaskForceEngine().invokeAsync(
				myTaskItem,
				invokeType,
				true,
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						if (LoadingView.isShow()) {
							LoadingView.dismiss();
						}
						if (adapter != null) {
							UserClosedTask userClosedTask = ((GetClosedParticipatedTaskList) item).getOutput();
							if (userClosedTask != null && userClosedTask.getCode() == 0) {
								ArrayList<UserTask> userTasks = (ArrayList<UserTask>) userClosedTask.getUserTaskList();
								if (userTasks != null) {
									// Sorts only within this page; earlier pages already in
									// filterUserTasks are not re-sorted with it.
									Collections.sort(userTasks, new CloseTimeSortRule());
								}

								if (GetDataType.FIRST_GET == getDataType) {
									filterUserTasks.clear();
									isAllData = false;
									if (userTasks != null && userTasks.size() > 0) {
										maxCount = userClosedTask.getUserTaskCount();
										userTaskHasMore = userClosedTask.isUserTaskHasMore();
										// With pageSize 9999, a first page of 30 tasks is short,
										// so isAllData becomes true and the footer is set to
										// NO_RESULT_CODE; only a full page of 9999 advances start.
										if ((userTasks.size() < pageSize) && (userTasks.size() != 0)) {
											isAllData = true;
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
										} else {
											start = start + pageSize;
										}
										filterUserTasks.addAll(userTasks);
										adapter.setData(filterUserTasks);
										adapter.notifyDataSetChanged();
									} else {
										// An empty first page shows the no-result image, and the
										// list keeps the contents it was cleared to.
										setNoResultVisible(true);
									}
								} else if (GetDataType.LOAD_MORE == getDataType) {
									if (!isAllData) {
										if (userTasks == null || userTasks.size() < 1) {
											isAllData = true;
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											adapter.notifyDataSetChanged();
										} else {
											if (userTasks.size() < pageSize) {
												isAllData = true;
												adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											} else {
												start = start + pageSize;
											}
											// After five full pages start equals pageSize * 5,
											// which ends paging; the has-more flag from the first
											// page then decides which footer is shown.
											if (start == pageSize * 5 && !userTaskHasMore) {
												isAllData = true;
												adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											}
											if (start == pageSize * 5 && userTaskHasMore) {
												isAllData = true;
												adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.TOO_MUCH_RESULT_CODE);
											}
											filterUserTasks.addAll(userTasks);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										}
									} else {
										// A load-more response that arrives after paging has ended
										// only redisplays the list, with the footer chosen from
										// userTaskHasMore.
										if (userTaskHasMore) {
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.NO_RESULT_CODE);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										} else {
											adapter.setResultCode(ClosedTaskSearchResultAdapter.ResultCode.TOO_MUCH_RESULT_CODE);
											adapter.setData(filterUserTasks);
											adapter.notifyDataSetChanged();
										}
									}
								}
							} else {
								// A null output or a non-zero code hides the no-result image
								// instead of showing it.
								setNoResultVisible(false);
							}
							// Also set for cached responses, so the scroll listener can request
							// again.
							loadfinish = true;
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						// Only a non-cache failure clears the pending flag and the loading view; a
						// cached failure leaves both as they are.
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
			case REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY:
				if (data != null && resultCode == Activity.RESULT_OK) {
					final DirectoryUser user = (DirectoryUser) data.getExtras().get("user");
					final Guid transferOwnerId = user.id;
					if (transferGeneralTask != null && !Guid.isNullOrEmpty(transferOwnerId)) {
						TaskParticipant ownerTaskParticipant = transferGeneralTask.getOwnerTaskParticipant();
						if (ownerTaskParticipant != null) {
							transferAddedObserver = null;
							// If the current user is not already an actual observer, an observer
							// participant is built from the owner's serialized fields. This runs
							// before the owner's userId is overwritten below, so the new observer
							// carries the old owner's userId. On a JSON or parse error
							// transferAddedObserver stays null and the transfer goes ahead without
							// an added observer.
							if (!transferGeneralTask.isActualObserver(DirectoryConfiguration.getUserId(mActivity))) {
								JsonWriter jsonWriter = new JsonWriter();
								TaskParticipantFormat taskParticipantFormat = new TaskParticipantFormat();
								taskParticipantFormat.taskId = true;
								taskParticipantFormat.userId = true;
								taskParticipantFormat.participantId = true;
								taskParticipantFormat.role = true;
								taskParticipantFormat.status = true;
								taskParticipantFormat.readDate = true;
								taskParticipantFormat.acceptedDate = true;
								taskParticipantFormat.startedDate = true;
								taskParticipantFormat.completedDate = true;
								taskParticipantFormat.score = true;
								TaskSerializer.SerializeTaskParticipant(jsonWriter, ownerTaskParticipant, taskParticipantFormat);
								try {
									JSONObject jsonObject = new JSONObject(jsonWriter.close());
									TaskParticipant observerTaskParticipant = TaskSerializer.deserializeParticipant(jsonObject);
									observerTaskParticipant.role = TaskParticipantRole.OBSERVER;
									transferGeneralTask.participants.add(observerTaskParticipant);
									transferAddedObserver = observerTaskParticipant;
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// The old owner id is saved before the overwrite so undoTransfer can
							// restore it.
							transferOldOwnerId = ownerTaskParticipant.userId;
							ownerTaskParticipant.userId = transferOwnerId;
							updateTask(transferGeneralTask);
						}
					}
				}
				break;
			case 500:
				// For requestCode 500, the returned task replaces the entry with the same id and
				// that entry's unread count is cleared; a task with an empty id or a zero
				// timestamp is ignored.
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						GeneralTask task = (GeneralTask) bundle.getParcelable("generalTask");
						if (!Guid.isNullOrEmpty(task.id) && task.timestamp.getTime() != 0 && filterUserTasks != null) {
							for (UserTask userTask : filterUserTasks) {
								if (userTask.task.id.equals(task.id)) {
									userTask.task = task;
									userTask.unreadLogCount = 0;
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
				break;
		}
	}

	private void updateTask(final GeneralTask generalTask) {
		if (generalTask != null) {
			LoadingView.show(mActivity, mActivity);
			UpdateTask updateTaskItem = new UpdateTask(generalTask, generalTask.id, false);
			TaskForceApplication.getTaskForceEngine().invokeAsync(
					updateTaskItem,
					3,
					true,
					new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

						@Override
						public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							UpdateTask.Result result = ((UpdateTask) item).getOutput();
							// On code 0 the task takes the server's timestamp, replaces its list
							// entry, and is posted under notification 8233; any other code rolls
							// the transfer back. A null result neither rolls back nor shows a
							// toast.
							if (result != null) {
								if (result.code == 0) {
									generalTask.timestamp = result.timestamp;
									refreshTaskListNativeFormTransferTask(generalTask);
									NotificationCenter.getInstance().postNotification(8233, generalTask);
									Toast.makeText(mActivity, R.string.task_transfer_succeed, Toast.LENGTH_LONG).show();
								} else {
									generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
									Toast.makeText(mActivity, R.string.task_transfer_failed, Toast.LENGTH_LONG).show();
								}
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
							// A failed call rolls back the owner change and the added observer
							// using the fields saved in onActivityResult.
							LoadingView.dismiss();
							generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
						}
					});
		}
	}

	private void refreshTaskListNativeFormTransferTask(GeneralTask srcTask) {
		// Replaces the task object of the first entry with a matching id, without re-sorting; a
		// task with an empty id or a zero timestamp is ignored.
		if (!Guid.isNullOrEmpty(srcTask.id) && srcTask.timestamp.getTime() != 0 && filterUserTasks != null) {
			for (int i = 0; i < filterUserTasks.size(); i++) {
				UserTask userTask = filterUserTasks.get(i);
				if (userTask.task.id.equals(srcTask.id)) {
					userTask.task = srcTask;
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the same ids and instances that onCreate added stops notifications from
		// reaching this destroyed activity.
		mResultList = null;
		NotificationCenter.getInstance().removeObserver(8232, observerNativeRefreshTaskSearchResultListFormUpdateTag);
		NotificationCenter.getInstance().removeObserver(8230, observerRefreshTaskListNativeFormUpdateTag);
		setAbContentView(R.layout.view_null);
	}

	/**
	 * description: 星标任务置前,其余按关闭时间排列
	 */
	class CloseTimeSortRule implements Comparator<UserTask> {

		@Override
		public int compare(UserTask userTask1, UserTask userTask2) {
			// A missing task or closedDate counts as 0, so within the same star group such entries
			// come first; otherwise the order is by ascending closedDate. For example, two
			// unstarred tasks closed at 100 and 200 put the task closed at 100 first.
			long date1 = 0;
			long date2 = 0;

			if (userTask1.task != null && userTask1.task.closedDate != null) {
				date1 = userTask1.task.closedDate.getTime();
			}
			if (userTask2.task != null && userTask2.task.closedDate != null) {
				date2 = userTask2.task.closedDate.getTime();
			}

			boolean isStar1 = isStar(userTask1);
			boolean isStar2 = isStar(userTask2);
			if (isStar1 && !isStar2) {
				return -1;
			} else if (!isStar1 && isStar2) {
				return 1;
			} else {
				if (date1 > date2) {
					return 1;
				} else if (date1 == date2) {
					return 0;
				} else {
					return -1;
				}
			}

		}
	}

	/**
	 * Registered for id 8230: copies notes onto the matching entry, then re-sorts the whole list,
	 * because notes decide star status and therefore order.
	 */
	private Observer observerRefreshTaskListNativeFormUpdateTag = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof UserTask) {
				UserTask srcUserTask = (UserTask) data;
				if (!Guid.isNullOrEmpty(srcUserTask.task.id) && srcUserTask.task.timestamp.getTime() != 0 && filterUserTasks != null) {
					for (int i = 0; i < filterUserTasks.size(); i++) {
						UserTask userTask = filterUserTasks.get(i);
						if (userTask.task.id.equals(srcUserTask.task.id)) {
							userTask.notes = srcUserTask.notes;
							Collections.sort(filterUserTasks, new CloseTimeSortRule());
							adapter.setData(filterUserTasks);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}

		}
	};

	/**
	 * Registered for id 8232: copies notes onto the matching entry but leaves the order unchanged,
	 * even if its star status changed.
	 */
	private Observer observerNativeRefreshTaskSearchResultListFormUpdateTag = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof UserTask) {
				UserTask srcUserTask = (UserTask) data;
				if (!Guid.isNullOrEmpty(srcUserTask.task.id) && srcUserTask.task.timestamp.getTime() != 0 && filterUserTasks != null) {
					for (int i = 0; i < filterUserTasks.size(); i++) {
						UserTask userTask = filterUserTasks.get(i);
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
}
