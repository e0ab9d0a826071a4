/*
 * Edits and displays a task's checkpoint list in one of two modes, chosen by the
 * "isTaskLogActivity" extra: an existing task (a GeneralTask parcel plus the previously saved
 * list) or a task still being created (checkpoints, assignee and observer ids passed as extras).
 * onCreate builds observerUserIds (empty Guid for "all", then owner, assignee, observers), creates
 * the CheckPointListAdapter over the list, and wires the header, footer and title bar; the adapter
 * receives avatar taps and picked due dates through the two listener interfaces. Leaving edit mode
 * drops untitled checkpoints, then either returns the serialized list to the caller or, for an
 * existing task that differs from olderCheckPoints, sends UpdateTask. In view mode the right-hand
 * title-bar text sends checkpoint statuses with UpdateCheckPointsStatus. After a successful save,
 * checkPointsChangedList diffs against olderCheckPoints and posts the changes through
 * NotificationCenter when either grid flag in AppConstants is set.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.calendarcenter.entity.CheckPointChange;
import mimeno.calendarcenter.entity.CheckPointChangeType;
import mimeno.common.Constants;
import mimeno.taskforce.ui.adapter.CheckPointListAdapter;
import mimeno.taskforce.ui.view.CheckPointFloatHeaderListView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.ObservableHorizontalScrollView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.httpinvokeitems.UpdateCheckPointsStatus;
import com.garmedor.taskforce.httpinvokeitems.UpdateTask;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckPointListActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to tell results apart, alongside
	 * CheckPointListAdapter.EDIT_TITLE_REQUEST; that title request is tested first there, so a
	 * matching value would be handled as a title edit.
	 */
	private int DRAG_SORT_ACTIVITY_INTENT = 100;
	private int PICK_DATETIME_INTENT = 101;

	/**
	 * The list on screen; in task-log mode it is the same list object as _generalTask.checkPoints,
	 * and after drag-sorting it is reassigned to whatever list the adapter then holds.
	 */
	private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
	/**
	 * The saved list parsed from the "checkPoints" extra in task-log mode; it stays empty in
	 * create mode or when parsing fails, and is the baseline for isCheckPointsChanged and
	 * checkPointsChangedList.
	 */
	private List<CheckPoint> olderCheckPoints = new ArrayList<CheckPoint>();
	/**
	 * Created inside initActionBar, so onCreate must call initActionBar before touching it.
	 */
	private TextView message;
	private CheckPointListAdapter _adapter;

	/**
	 * Initial edit flag: read from "IsEditStatus" in create mode, and forced true for an existing
	 * task with no checkpoints; the back and title-bar handlers consult the adapter's flag, not
	 * this one.
	 */
	private boolean isEditStatus;
	private TextView taskDate;
	private TextView taskTime;
	private GeneralTask _generalTask;
	private boolean isFromTasklogActivity;

	private CheckPointFloatHeaderListView toDoList;
	private View footerView;
	private Guid mUserId;

	private Activity mActivity;

	/**
	 * Hour threshold for the default due date: from hour 19 onward (hour > 18) the date moves to
	 * tomorrow, and the default time is always this hour.
	 */
	private int theEndOfTheDay = 18;// 通知当天时，当前时间前进一天

	/**
	 * Implemented by the adapter; the tapped avatar view carries the user's Guid as its tag, with
	 * the empty Guid meaning "all".
	 */
	public interface HeaderViewAvatarOnClickListener {
		void onClickHeaderViewAvatarListener(View v, ListView listview);
	}

	/**
	 * Called from onActivityResult with the date parsed from the header's date and time texts
	 * after a pick.
	 */
	public interface HeaderViewTimeSelectedCompleteListener {
		void onHeaderViewTimeSelectedCompleteListener(Date selectedTime);
	}

	public void setHeaderViewAvatarOnClickListener(HeaderViewAvatarOnClickListener headerViewAvatarOnClickListener) {
		this.headerViewAvatarOnClickListener = headerViewAvatarOnClickListener;
	}

	public void setHeaderViewTimeSelectedCompleteListener(
			HeaderViewTimeSelectedCompleteListener headerViewTimeSelectedCompleteListener) {
		this.headerViewTimeSelectedCompleteListener = headerViewTimeSelectedCompleteListener;
	}

	/**
	 * Both stay null until initHeader registers the adapter; each call site checks for null.
	 */
	private HeaderViewAvatarOnClickListener headerViewAvatarOnClickListener;
	private HeaderViewTimeSelectedCompleteListener headerViewTimeSelectedCompleteListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before any findViewById below.
		setAbContentView(R.layout.activity_todo);
		mActivity = this;
		// Current user; it decides the observer flag and which lookup setImage uses.
		mUserId = DirectoryConfiguration.getUserId(mActivity);
		Intent intent = getIntent();
		// Picks the mode: true means an existing task opened from the task log, false means the
		// create screen.
		isFromTasklogActivity = intent.getBooleanExtra("isTaskLogActivity", false);
		if (isFromTasklogActivity) {
			Bundle bundle = intent.getExtras();
			// The GeneralTask is read without a null check, so this mode requires the
			// "generalTask" parcel.
			_taskId = (Guid) bundle.get("taskId");
			_generalTask = (GeneralTask) bundle.getParcelable("generalTask");
			String responseCheck = intent.getStringExtra("checkPoints");

			// An empty or unparsable string leaves olderCheckPoints empty, so any non-empty saved
			// list then counts as changed.
			if (!TextUtils.isEmpty(responseCheck)) {
				try {
					olderCheckPoints = CheckPoint.deserialize(new JSONArray(responseCheck));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			checkPoints = _generalTask.checkPoints;

			// Starting from the empty Guid keeps both ids non-null when a role is missing; with
			// several ASSIGNEE or OWNER entries the last one wins.
			assigneeId = Guid.empty;
			ownerUserId = Guid.empty;
			ArrayList<Guid> _observerUserIds = new ArrayList<Guid>();
			for (TaskParticipant taskParticipant : _generalTask.participants) {
				if (TaskParticipantRole.ASSIGNEE.equals(taskParticipant.role)) {
					assigneeId = taskParticipant.userId;
				}
				if (TaskParticipantRole.OWNER.equals(taskParticipant.role)) {
					ownerUserId = taskParticipant.userId;
				}
				// Observers are de-duplicated here, so a user listed twice as OBSERVER appears
				// once.
				if (TaskParticipantRole.OBSERVER.equals(taskParticipant.role)) {
					boolean exist = false;
					for (Guid id : _observerUserIds) {
						if (taskParticipant.userId.equals(id)) {
							exist = true;
						}
					}

					if (!exist) {
						_observerUserIds.add(taskParticipant.userId);
					}
				}
			}

			// Owner and assignee are left out here because they are inserted at the front below.
			for (Guid guid : _observerUserIds) {
				if (!guid.equals(assigneeId) && !guid.equals(ownerUserId)) {
					observerUserIds.add(guid);
				}
			}
		} else {
			Bundle bundle = intent.getExtras();
			assigneeId = (Guid) bundle.get("assigneeId");
			_taskId = (Guid) bundle.get("taskId");
			isEditStatus = intent.getBooleanExtra("IsEditStatus", false);
			String responseCheck = intent.getStringExtra("checkPoints");
			if (!TextUtils.isEmpty(responseCheck)) {
				try {
					checkPoints = CheckPoint.deserialize(new JSONArray(responseCheck));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Because the owner is the current user, isObserver is always false in create mode.
			ownerUserId = mUserId;// 在新建页面，只能是自己的编辑

			for (String textGuid : bundle.getStringArrayList("observerStringIds")) {
				Guid guid = Guid.parse(textGuid);
				if (!guid.equals(assigneeId) && !guid.equals(ownerUserId)) {
					observerUserIds.add(guid);
				}
			}
		}

		// Resulting order, e.g. owner O, assignee A, observers [B, C]: O goes to index 0, A to
		// index 1, then the empty Guid to index 0, giving [empty, O, A, B, C]; when O equals A it
		// is [empty, O, B, C].
		if (ownerUserId.equals(assigneeId)) {
			observerUserIds.add(0, ownerUserId);
		} else {
			observerUserIds.add(0, ownerUserId);
			if (!Guid.isNullOrEmpty(assigneeId)) {
				observerUserIds.add(1, assigneeId);
			}
		}

		// After this, index 0 is always the empty Guid, which showAvatarList draws as the "all"
		// avatar.
		observerUserIds.add(0, Guid.empty);// 全部的status
		toDoList = (CheckPointFloatHeaderListView) findViewById(R.id.todo_list);
		toDoList.setItemsCanFocus(true);

		if (isFromTasklogActivity) {
			// An existing task without checkpoints opens directly in edit mode, so the user can
			// add the first one.
			if (checkPoints == null || checkPoints.size() <= 0) {
				isEditStatus = true;
			}
		}

		// The adapter shares the checkpoint list reference; in task-log mode it also keeps the
		// task timestamp, which status saves refresh and the exit paths write back into the task.
		_adapter = new CheckPointListAdapter(this, observerUserIds, this, toDoList, checkPoints, isFromTasklogActivity,
				_taskId);

		if (isFromTasklogActivity) {
			_adapter.set_taskTimeStamp(_generalTask.timestamp);
		}

		initFooterView();// add step meat need init addView befor setAdater method
		// initHeader registers header views and listeners on the adapter, so it must run after the
		// adapter is constructed.
		initHeader();
		toDoList.setAdapter(_adapter);
		_adapter.setIsEditStatus(isEditStatus);
		initActionBar();
		message.setVisibility(View.VISIBLE);

		// The current user is an observer when they are neither owner nor assignee; observers get
		// the back arrow instead of the edit text, so they cannot enter edit mode from the title
		// bar.
		isObserver = !ownerUserId.equals(mUserId) && !assigneeId.equals(mUserId);
		if (isObserver) {
			((TextView) mAbTitleBar.getLogoText()).setVisibility(View.GONE);
			mAbTitleBar.getLogoView().setVisibility(View.VISIBLE);
		}
	}

	public void initFooterView() {
		footerView = getLayoutInflater().inflate(R.layout.todo_list_add_item, null);
		// The add row refuses a new checkpoint once the adapter holds MAX_SUB_TASKS_COUNT items,
		// untitled ones included; e.g. at 50 items a tap only shows the limit toast.
		footerView.findViewById(R.id.todo_add_group).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_adapter.getCheckPoints().size() < MAX_SUB_TASKS_COUNT)
					_adapter.addCheckPoint(new CheckPoint());
				else
					Toast.makeText(
							CheckPointListActivity.this,
							mContext.getString(R.string.sub_tasks_limit,
									MAX_SUB_TASKS_COUNT), Toast.LENGTH_SHORT).show();
			}
		});
		toDoList.addFooterView(footerView);
	}

	public void initHeader() {
		View header = findViewById(R.id.header);
		// The time part is set up before the avatar part; both register header views on the
		// adapter.
		initSelectedTimeHeaderView(header);
		initSelectedUserHeaderView(header);
	}

	public void initSelectedUserHeaderView(View header) {
		_adapter.setSelectedUserHeaderView(header.findViewById(R.id.item_content_group));
		showAvatarList(header.findViewById(R.id.item_content_group), true);
		setHeaderViewAvatarOnClickListener(_adapter);
	}

	public void initSelectedTimeHeaderView(View header) {
		taskDate = (TextView) header.findViewById(R.id.tv_date);
		taskTime = (TextView) header.findViewById(R.id.tv_time);
		_adapter.setSelectedTimeHeaderView(header.findViewById(R.id.ll_selected_time));
		setHeaderViewTimeSelectedCompleteListener(_adapter);

		// Example: at 19:30 the default date is tomorrow; at 18:45 the hour is 18, not above the
		// threshold, so it stays today; either way the time shows "18:00".
		Calendar calendar = Calendar.getInstance();
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		if (hourOfDay > theEndOfTheDay) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

		hourOfDay = theEndOfTheDay;// 设置默认通知时间

		// Calendar.MONTH is zero-based, hence the +1; the parts are not zero-padded, and
		// onActivityResult later parses this text with "yyyy-MM-dd HH:mm".
		taskDate.setText(year + "-" + (month + 1) + "-" + nowDay);
		taskTime.setText(hourOfDay + ":00");

		taskDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					Intent intent = new Intent(mActivity, DateTimePickerActivity.class);
					// The current date and time texts go to the picker as its starting value;
					// "time" false asks for the date part.
					intent.putExtra("date", taskDate.getText().toString() + " " + taskTime.getText().toString());
					intent.putExtra("time", false);
					intent.putExtra("is_show_days_after", true);// 是否显示今天之后的时间
					startActivityForResult(intent, PICK_DATETIME_INTENT);
				}
			}
		});

		taskTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the date tap, this tap has no fast double-click guard.
				Intent intent = new Intent(mActivity, DateTimePickerActivity.class);
				intent.putExtra("date", taskDate.getText().toString() + " " + taskTime.getText().toString());
				intent.putExtra("time", true);
				intent.putExtra("minute_interval", 5);// 分钟间隔
				startActivityForResult(intent, PICK_DATETIME_INTENT);
			}
		});
	}

	/**
	 * Rebuilds the avatar row from observerUserIds on each call, clearing earlier items first;
	 * each avatar's tag is its Guid, so the shared click handler can tell users apart.
	 */
	public void showAvatarList(View headerViewSelectedUser, boolean isStartAnimation) {
		ObservableHorizontalScrollView view = (ObservableHorizontalScrollView) headerViewSelectedUser
				.findViewById(R.id.observer_bg);

		LinearLayout group = (LinearLayout) headerViewSelectedUser.findViewById(R.id.scroll_view_group);
		group.removeAllViews();
		for (Guid id : observerUserIds) {
			View item = getLayoutInflater().inflate(R.layout.todo_grid_view_item, null);
			BitmapMemoryImageView imageView = (BitmapMemoryImageView) item.findViewById(R.id.item_observer);
			imageView.setTag(id);
			TextView textView = (TextView) item.findViewById(R.id.item_name);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping before a listener is registered does nothing.
					if (headerViewAvatarOnClickListener != null)
						headerViewAvatarOnClickListener.onClickHeaderViewAvatarListener(v, toDoList);
				}
			});

			// The empty Guid is the "all" entry, with a fixed avatar and label and no lookup.
			if (Guid.isNullOrEmpty(id)) {
				imageView.setImageResource(R.drawable.all_default_avatar_no_side);
				textView.setText(getString(R.string.new_task_all_assign));
			} else {
				setImage(imageView, textView, id, Constants.portraitSizeS);
			}
			group.addView(item);
		}
	}

	/**
	 * Fills the avatar and name asynchronously: when mUserId.equalsBy8(userId) holds it asks the
	 * directory repository, otherwise it sends a GetExternalUserDetailItem request; on failure the
	 * views keep what they had, and only the external path logs the error.
	 */
	private void setImage(final ImageView view, final TextView name, final Guid userId, final int size) {
		if (mUserId.equalsBy8(userId)) {
			CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {

				@Override
				public void onSuccess(DirectoryUser user, boolean fromNetwork) {
					String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId,
							7, size, size, "png");
					BOImageLoader.getInstance().DisplayImage(url, view);
					name.setText(user.name);
				}

				@Override
				public void onFailure() {
				}
			});
		} else {
			GetExternalUserDetailItem result = new GetExternalUserDetailItem(mUserId, userId, true);
			DirectoryApplication.getDirectoryEngineInstance().invokeAsync(result, 4, true, new HttpEngineCallback() {

				@Override
				public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean cached) {
					GetExternalUserDetailItem item = (GetExternalUserDetailItem) httpInvokeItem;
					DirectoryExternalUser output = item.getOutput().externalUser;
					// This path uses Constants.portraitSizeS directly instead of the size
					// parameter.
					String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(output.portraitId,
							7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
					BOImageLoader.getInstance().DisplayImage(url, view);

					name.setText(output.name);
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean cached) {
					Logger.error("TaskLogAdapter", "Failed to get user from GetExternalUserDetailItem");
				}
			});
		}
	}

	/**
	 * Plays a ViewExpandAnimation on the given view; the listener callbacks are empty, so nothing
	 * runs when it starts, repeats or ends.
	 */
	public void startAnimation(View view) {
		ViewExpandAnimation viewExpandAnimation = new ViewExpandAnimation(view);
		// 动画效果设置
		viewExpandAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(viewExpandAnimation);
	}

	/**
	 * MAX_SUB_TASKS_COUNT caps the add row and fills the limit toast; EXCEEDS_LIMIT_CODE is the
	 * UpdateTask result code that shows that same toast.
	 */
	private static final int MAX_SUB_TASKS_COUNT = 50;
	private static final int EXCEEDS_LIMIT_CODE = -3;
	private Guid assigneeId;
	private Guid _taskId;
	private Guid ownerUserId;
	private boolean isObserver = false;
	private ArrayList<Guid> observerUserIds = new ArrayList<Guid>();// 本页面准备显示的UserList，包括全部、创建者、执行者、观察者

	private String TAG = CheckPointListActivity.class.getName();

	/**
	 * Sets up three title-bar controls: the logo view leaves edit mode and saves, the logo text
	 * enters edit mode, and the right-hand message opens drag-sort in edit mode or saves
	 * checkpoint statuses in view mode.
	 */
	private void initActionBar() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(this.getString(R.string.todo_list_title_text));
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_itask_backbg));
		mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					if (_adapter.getEditStatus()) {
						List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();
						for (CheckPoint checkPoint : _adapter.getCheckPoints()) {
							// Drops checkpoints whose title is null or only whitespace, e.g.
							// ["Buy", "  ", null] becomes ["Buy"].
							if (checkPoint.title == null || checkPoint.title.trim().length() <= 0) {} else {
								checkPointList.add(checkPoint);
							}
						}

						// The adapter shows the filtered list and leaves edit mode before the save
						// decision, so an unchanged list just closes.
						_adapter.setCheckPointsOrIsEditStatus(checkPointList, false);
						if (isFromTasklogActivity) {// 手动提交更改
							if (isCheckPointsChanged(checkPointList)) {
								_generalTask.checkPoints = checkPointList;
								updateTask(_generalTask);// 进度截止时间修改点
							} else {
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						} else {
							Intent intent = new Intent();
							if (checkPointList != null) {
								JsonWriter writer = new JsonWriter();
								CheckPoint.serialize(writer, checkPointList, CheckPoint._format);
								intent.putExtra("checkPoints", writer.close());
							}
							// Create mode always returns result code 555 with the serialized list,
							// even when nothing changed, because checkPointList is never null.
							setResult(555, intent);
							finish();
						}
					} else {
						// Outside edit mode, only observers leave through the logo view.
						if (isObserver) {
							finish();
						}
					}
				}
			}
		});
		// 编辑标题
		((TextView) mAbTitleBar.getLogoText()).setText(R.string.todo_list_edit_text);
		((TextView) mAbTitleBar.getLogoText()).setTextSize(18);
		((TextView) mAbTitleBar.getLogoText()).setTextColor(this.getResources().getColor(R.color.task_force));
		((TextView) mAbTitleBar.getLogoText()).setPadding(DensityUtils.px2dp(40), 0, 0, 0);

		// Entering edit mode shows the add row, switches the adapter, puts the drag-sort hint in
		// the message and hides this edit text.
		mAbTitleBar.getLogoText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					footerView.setVisibility(View.VISIBLE);
					_adapter.setIsEditStatus(true);
					isEditStatus = true;

					mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
					mAbTitleBar.setLogoLine(R.drawable.actionbar_line);

					message.setText(getString(R.string.todo_list_drag_sort));
					mAbTitleBar.getLogoText().setVisibility(View.GONE);
				}
			}
		});

		// Initial visibility follows isEditStatus: the back arrow and add row in edit mode,
		// otherwise the edit text.
		if (isEditStatus) {
			setLogoViewIsVisible(true);
			setFooterViewIsVisible(true);
			setLogoTextIsVisible(false);
		} else {
			setLogoViewIsVisible(false);
			setFooterViewIsVisible(false);
			setLogoTextIsVisible(true);
		}

		// A new message view is created on each call; clearRightView ensures only one right-hand
		// view is shown.
		message = new TextView(this);
		message.setBackgroundColor(Color.TRANSPARENT);
		if (isEditStatus) {
			message.setText(getString(R.string.todo_list_drag_sort));
		} else {
			message.setText(getString(R.string.todo_list_success_text));
		}

		message.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP and ACTION_CANCEL restore the normal color.
				// Returning false lets the click listener still run.
				if (MotionEvent.ACTION_UP == event.getAction() || (MotionEvent.ACTION_CANCEL == event.getAction())) {
					message.setTextColor(getResources().getColor(R.color.task_force));
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					message.setTextColor(getResources().getColor(R.color.right_text_down));
				}
				return false;
			}
		});

		message.setTextColor(getResources().getColor(R.color.task_force));
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		message.setPadding(0, 0, DensityUtils.dp2px(18), 0);
		mAbTitleBar.clearRightView();
		mAbTitleBar.addRightView(message);
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					// In edit mode the message opens the drag-sort screen with the current list;
					// its result is handled in onActivityResult under DRAG_SORT_ACTIVITY_INTENT.
					if (_adapter.getEditStatus()) {
						Intent intent = new Intent(mActivity, DragSortTodoListActivity.class);
						intent.putParcelableArrayListExtra("CheckPoints", (ArrayList<CheckPoint>) checkPoints);
						startActivityForResult(intent, DRAG_SORT_ACTIVITY_INTENT);
					} else {
						// In view mode the adapter's whole list is sent, and the loading view
						// stays up until a callback dismisses it.
						LoadingView.show(mActivity, mActivity);
						List<CheckPoint> checkPoints = _adapter.getCheckPoints();
						List<CheckPoint> selectedCheckPoints = new ArrayList<CheckPoint>();
						for (int i = 0; i < checkPoints.size(); i++) {
							CheckPoint checkPoint = checkPoints.get(i);
							if (checkPoint.status == TaskCheckPointStatus.Checked) {
								selectedCheckPoints.add(checkPoint);
							}
						}
						UpdateCheckPointsStatus updateCheckPointsStatus = new UpdateCheckPointsStatus(checkPoints,
								_taskId);
						TaskForceApplication.getTaskForceEngine().invokeAsync(updateCheckPointsStatus, 3, true,
								new HttpEngineHandleStatusCallBack(CheckPointListActivity.this,
										HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

									@Override
									public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCached) {
										UpdateCheckPointsStatus output = (UpdateCheckPointsStatus) httpInvokeItem;
										UpdateCheckPointsStatus.Result updateCheckPointsStatusResult = output.getOutput();
										if (updateCheckPointsStatusResult != null) {
											// Code 0 stores the new task timestamp in the adapter
											// so later exits report it; any other code shows an
											// error toast and keeps the screen open.
											if (updateCheckPointsStatusResult.code == 0) {
												_adapter.set_taskTimeStamp(updateCheckPointsStatusResult.timestamp);
												Toast.makeText(mActivity, R.string.todo_list_update_success,
														Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(mActivity, R.string.operation_http_error,
														Toast.LENGTH_SHORT).show();
												LoadingView.dismiss();
												return;
											}
											// The diff runs only when either grid flag is set, and
											// is posted only when non-empty.
											if (AppConstants.IS_CALENDAR_GRID || AppConstants.IS_CHECKPOINT_DETAIL_GRID) {
												List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();
												for (CheckPoint checkPoint : _adapter.getCheckPoints()) {
													if (checkPoint.title == null
															|| checkPoint.title.trim().length() <= 0) {} else {
														checkPointList.add(checkPoint);
													}
												}

												List<CheckPointChange> checkPointChanges = checkPointsChangedList(checkPointList);
												if (!checkPointChanges.isEmpty()) {
													NotificationCenter.getInstance().postNotification(
															8250,
															checkPointChanges);
												}
											}

											// In create mode, or when the list equals
											// olderCheckPoints, the screen closes with
											// RESULT_CANCELED.
											if (isFromTasklogActivity) {
												overridePendingTransition(R.anim.push_no_anim,
														R.anim.push_to_out);
												List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();
												for (CheckPoint checkPoint : _adapter.getCheckPoints()) {
													if (checkPoint.title == null
															|| checkPoint.title.trim().length() <= 0) {} else {
														checkPointList.add(checkPoint);
													}
												}

												// Same exit logic as backMethod: changes return
												// RESULT_OK with the serialized list, id and
												// timestamp.
												if (isCheckPointsChanged(checkPointList)) {
													_generalTask.timestamp = _adapter.get_taskTimeStamp();
													_generalTask.checkPoints = checkPointList;
													Intent intent = new Intent();
													if (_generalTask.checkPoints != null) {
														JsonWriter writer = new JsonWriter();
														CheckPoint.serialize(writer, _generalTask.checkPoints,
																CheckPoint._format);
														intent.putExtra("checkPoints", writer.close());
													}
													intent.putExtra("taskId", _generalTask.id);
													intent.putExtra("timestamp", _generalTask.timestamp);

													setResult(Activity.RESULT_OK, intent);
													finish();
												} else {
													setResult(Activity.RESULT_CANCELED);
													finish();
												}
											} else {
												setResult(Activity.RESULT_CANCELED);
												finish();
											}
										}
										// Also reached when the output is null, in which case the
										// screen stays open.
										LoadingView.dismiss();
									}

									@Override
									public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCached) {
										LoadingView.dismiss();
									}

								});
					}
				}
			}
		});
	}

	private void setLogoTextIsVisible(boolean isVisible) {
		// Guards against a missing title bar; the same pattern guards the footer below.
		if (mAbTitleBar != null) {
			if (isVisible) {
				mAbTitleBar.getLogoText().setVisibility(View.VISIBLE);
			} else {
				mAbTitleBar.getLogoText().setVisibility(View.GONE);
			}
		}
	}

	private void setLogoViewIsVisible(boolean isVisible) {
		if (mAbTitleBar != null) {
			if (isVisible) {
				mAbTitleBar.getLogoView().setVisibility(View.VISIBLE);
			} else {
				mAbTitleBar.getLogoView().setVisibility(View.GONE);
			}
		}
	}

	private void setFooterViewIsVisible(boolean isVisible) {
		if (footerView != null) {
			if (isVisible) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Back key is always consumed here and routed to backMethod.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMethod();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * In edit mode, a confirmed dialog finishes without setting a result, discarding the edits; in
	 * view mode it reports changes the same way the status-save path does.
	 */
	private void backMethod() {
		if (_adapter.getEditStatus()) {
			DialogUtility.showPositiveNegativeAlertDialog(CheckPointListActivity.this,
					R.string.todo_list_comit_back_text, R.string.todo_list_comit_ok_text, R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			if (isFromTasklogActivity) {
				overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
				List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();
				for (CheckPoint checkPoint : _adapter.getCheckPoints()) {
					if (checkPoint.title == null || checkPoint.title.trim().length() <= 0) {} else {
						checkPointList.add(checkPoint);
					}
				}

				if (isCheckPointsChanged(checkPointList)) {
					// The adapter's timestamp reflects the latest successful status save, so the
					// caller receives the newest value.
					_generalTask.timestamp = _adapter.get_taskTimeStamp();
					_generalTask.checkPoints = checkPointList;
					Intent intent = new Intent();
					if (_generalTask.checkPoints != null) {
						JsonWriter writer = new JsonWriter();
						CheckPoint.serialize(writer, _generalTask.checkPoints, CheckPoint._format);
						intent.putExtra("checkPoints", writer.close());
					}
					intent.putExtra("taskId", _generalTask.id);
					intent.putExtra("timestamp", _generalTask.timestamp);

					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			} else {
				// Create mode leaves view mode without returning a list.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (_adapter != null) {
			// A title edit writes into the adapter's list at "Position"; a missing extra defaults
			// to 0 and edits the first item.
			if (requestCode == CheckPointListAdapter.EDIT_TITLE_REQUEST && resultCode == Activity.RESULT_OK) {
				String title = data.getStringExtra("Title");
				int position = data.getIntExtra("Position", 0);
				List<CheckPoint> list = _adapter.getCheckPoints();
				list.get(position).title = title;
				_adapter.setCheckPoints(list);
			} else if (requestCode == DRAG_SORT_ACTIVITY_INTENT && resultCode == Activity.RESULT_OK) {
				if (data != null) {
					checkPoints = data.getParcelableArrayListExtra("CheckPoints");

					// An empty sorted list puts the adapter back into edit mode with no items; the
					// field is then re-read so it matches the adapter's list.
					if (checkPoints.size() == 0) {
						_adapter.setCheckPointsOrIsEditStatus(null, true);
						_adapter.setIsEditStatus(true);
					} else {// 在拖动页面修改后，向父页面返回，设置修改的进度列表，并设置进度初始时间
						_adapter.setCheckPoints(checkPoints);
					}
					checkPoints = _adapter.getCheckPoints();
				}
			} else if (requestCode == PICK_DATETIME_INTENT && resultCode == Activity.RESULT_OK && data != null) {
				// "isTime" 0 updates the time, 1 the date, 2 both; any other value changes nothing
				// but still notifies the listener.
				int isTime = data.getIntExtra("isTime", 0);
				if (isTime == 0) {
					taskTime.setText(data.getStringExtra("Time"));
				} else if (isTime == 1) {
					taskDate.setText(data.getStringExtra("Day"));
				} else if (isTime == 2) {
					taskTime.setText(data.getStringExtra("Time"));
					taskDate.setText(data.getStringExtra("Day"));

				}

				// The two texts are joined with a space and parsed with the fixed pattern, then
				// passed to the adapter as the chosen due date.
				Date dueDate = DateTimeUtility.covertStringToDate(
						taskDate.getText().toString() + " " + taskTime.getText().toString(), "yyyy-MM-dd HH:mm");
				if (headerViewTimeSelectedCompleteListener != null)
					headerViewTimeSelectedCompleteListener.onHeaderViewTimeSelectedCompleteListener(dueDate);
			}
		}
	}

	/**
	 * Compares by position with CheckPoint.equals: different sizes always count as changed, and so
	 * does a reorder, e.g. old [A, B] against new [B, A]. It returns false when the adapter is
	 * gone.
	 */
	private boolean isCheckPointsChanged(List<CheckPoint> checkPointList) {
		boolean isChanged = false;
		if (_adapter != null) {
			if (checkPointList.size() == olderCheckPoints.size()) {
				for (int i = 0; i < olderCheckPoints.size(); i++) {
					CheckPoint oldCheckPoint = olderCheckPoints.get(i);
					CheckPoint newCheckPoint = checkPointList.get(i);
					if (!newCheckPoint.equals(oldCheckPoint)) {
						isChanged = true;
						break;
					}
				}
			} else {
				isChanged = true;
			}
		}
		return isChanged;
	}

	/**
	 * Diffs by id against a copy of olderCheckPoints: a matched item that is not equal gives
	 * UPDATE, an unmatched new item gives NEW, and old items left over give DELETE. E.g. old [1,
	 * 2, 3] against new [1 edited, 3, 4] yields UPDATE 1, NEW 4, DELETE 2.
	 */
	private List<CheckPointChange> checkPointsChangedList(List<CheckPoint> checkPointList) {
		List<CheckPointChange> resultList = new ArrayList<CheckPointChange>();
		if (_adapter != null && checkPointList != null && _generalTask != null) {
			List<CheckPoint> olderCheckPointsCopy = new ArrayList<CheckPoint>(olderCheckPoints);
			for (CheckPoint newCheckPointItem : checkPointList) {
				// Unassigned items count only for the owner or assignee; assigned ones also count
				// for their own user. Skipped items are not removed from the copy.
				if (Guid.isNullOrEmpty(newCheckPointItem.userId)) {
					if (mUserId.equals(_generalTask.getOwnerUserId())
							|| mUserId.equals(_generalTask.getAssigneeUserId())) {

					} else {
						continue;
					}
				} else {
					if (mUserId.equals(newCheckPointItem.userId) || mUserId.equals(_generalTask.getOwnerUserId())
							|| mUserId.equals(_generalTask.getAssigneeUserId())) {

					} else {
						continue;// 不是自己、创建者、执行者的任务项不用管
					}
				}

				if (newCheckPointItem.dueTime == null) {
					// This writes into the checkpoint object itself, before it is compared with
					// the old item.
					newCheckPointItem.dueTime = _generalTask.dueDate;// 补充dueTime为对应的任务执行时间
				}

				boolean haveContains = false;
				Iterator<CheckPoint> iterator = olderCheckPointsCopy.iterator();

				while (iterator.hasNext()) {
					CheckPoint oldCheckPointItem = iterator.next();
					if (newCheckPointItem.id.equals(oldCheckPointItem.id)) {
						haveContains = true;
						if (!newCheckPointItem.equals(oldCheckPointItem)) {// 检查更新项
							CheckPointChange checkPointChangeItem = new CheckPointChange();
							checkPointChangeItem.type = CheckPointChangeType.UPDATE;// 更新类型
							checkPointChangeItem.checkPoint = newCheckPointItem;
							checkPointChangeItem.checkPoint.taskId = _generalTask.id;
							checkPointChangeItem.taskOwnerId = _generalTask.getOwnerUserId();
							resultList.add(checkPointChangeItem);
						}
						// Removing the match leaves only deleted items in the copy, and breaks
						// after the first id match.
						iterator.remove();
						break;
					}
				}

				if (!haveContains) {// 新加入的进度项
					CheckPointChange checkPointChangeItem = new CheckPointChange();
					checkPointChangeItem.type = CheckPointChangeType.NEW;// 创建类型
					checkPointChangeItem.checkPoint = newCheckPointItem;
					checkPointChangeItem.checkPoint.taskId = _generalTask.id;
					checkPointChangeItem.taskOwnerId = _generalTask.getOwnerUserId();
					resultList.add(checkPointChangeItem);
				}
			}

			if (olderCheckPointsCopy.size() > 0) {// 余下的表示已删除项
				for (CheckPoint oldDeletedCheckPointItem : olderCheckPointsCopy) {
					CheckPointChange checkPointChangeItem = new CheckPointChange();
					checkPointChangeItem.type = CheckPointChangeType.DELETE;// 已删除类型
					checkPointChangeItem.checkPoint = oldDeletedCheckPointItem;
					// taskId is set on the shared checkpoint objects, including old ones from
					// olderCheckPoints.
					checkPointChangeItem.checkPoint.taskId = _generalTask.id;
					checkPointChangeItem.taskOwnerId = _generalTask.getOwnerUserId();
					resultList.add(checkPointChangeItem);
				}
			}

		}
		return resultList;
	}

	/**
	 * Sends the whole task. Code 0 returns the locally serialized checkpoints with the server's id
	 * and timestamp; the notification diff uses the server's checkpoint list. Other codes show a
	 * toast, and the screen stays open with the adapter already out of edit mode.
	 */
	private void updateTask(final GeneralTask generalTask) {
		if (generalTask != null) {
			LoadingView.show(this, this, R.string.todo_list_update_loading_text);
			final UpdateTask updateTask = new UpdateTask(generalTask, _taskId, true);
			TaskForceApplication.getTaskForceEngine().invokeAsync(updateTask, 3, true,
					new HttpEngineHandleStatusCallBack(CheckPointListActivity.this,
							HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

						@Override
						public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCached) {
							LoadingView.dismiss();
							UpdateTask output = (UpdateTask) httpInvokeItem;
							UpdateTask.Result updateTaskResult = output.getOutput();
							if (updateTaskResult != null) {
								if (updateTaskResult.code == 0) {
									Intent intent = new Intent();
									if (_generalTask.checkPoints != null) {
										JsonWriter writer = new JsonWriter();
										CheckPoint.serialize(writer, _generalTask.checkPoints, CheckPoint._format);
										intent.putExtra("checkPoints", writer.close());
									}

									if (AppConstants.IS_CALENDAR_GRID || AppConstants.IS_CHECKPOINT_DETAIL_GRID) {
										List<CheckPointChange> checkPointChanges = checkPointsChangedList(updateTaskResult.checkPoints);
										if (!checkPointChanges.isEmpty()) {
											NotificationCenter.getInstance().postNotification(
													8250,
													checkPointChanges);
										}
									}
									intent.putExtra("taskId", updateTaskResult.id);
									intent.putExtra("timestamp", updateTaskResult.timestamp);
									setResult(Activity.RESULT_OK, intent);
									finish();
								} else if (updateTaskResult.code == EXCEEDS_LIMIT_CODE) {
									Toast.makeText(
											CheckPointListActivity.this,
											mContext.getString(R.string.sub_tasks_limit,
													MAX_SUB_TASKS_COUNT), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(CheckPointListActivity.this, R.string.operation_http_error,
											Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							// After a transport failure the message text is set back to the edit
							// label.
							message.setText(getString(R.string.todo_list_edit_text));// httpError处理
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// Repeats the logo view's edit-mode branch; super.onBackPressed then runs in every case.
		if (_adapter.getEditStatus()) {
			List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();

			for (CheckPoint checkPoint : _adapter.getCheckPoints()) {
				if (checkPoint.title == null || checkPoint.title.trim().length() <= 0) {} else {
					checkPointList.add(checkPoint);
				}
			}

			_adapter.setCheckPointsOrIsEditStatus(checkPointList, false);
			if (isFromTasklogActivity) {// 手动提交更改
				if (isCheckPointsChanged(checkPointList)) {
					_generalTask.checkPoints = checkPointList;
					updateTask(_generalTask);// 进度截止时间修改点
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			} else {
				Intent intent = new Intent();
				if (checkPointList != null) {
					JsonWriter writer = new JsonWriter();
					CheckPoint.serialize(writer, checkPointList, CheckPoint._format);
					intent.putExtra("checkPoints", writer.close());
				}
				setResult(555, intent);
				finish();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// References are dropped and an empty layout is set before the base class tears down.
		toDoList = null;
		_adapter = null;
		footerView = null;
		message = null;
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
}
