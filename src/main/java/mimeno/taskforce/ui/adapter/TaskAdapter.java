/*
 * Binds a list of user tasks to swipeable list rows, showing each task's subject, due or
 * completion timing, participants, unread log count, status icon, favourite mark and tag badges.
 * The owning screen replaces or appends data through the setters, and the swipe base class calls
 * generateView once to inflate a row and fillValues to bind it to a position. Participant names
 * load asynchronously from the directory repository into the row's cached views. The swipe buttons
 * close the row, then either rewrite the task's pipe-delimited notes on the server, open the tag
 * picker, or hand the task to the transfer listener. A row tap opens the task log for a result.
 */
package mimeno.taskforce.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.SelectTagGridActivity;
import mimeno.taskforce.ui.ShareSearchActivity;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.TaskLogActivity;

import collaboration.common.emoji.EmojiTextView;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.DateUtils;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.UpdateTaskNotes;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;

public class TaskAdapter extends BaseSwipeAdapter {

	/**
	 * Backing list for every row; the setters change its contents but never replace the list
	 * itself.
	 */
	private ArrayList<UserTask> showTasks = new ArrayList<UserTask>();
	/**
	 * Decides which participant is shown as the current user in fillValues; the flag-based
	 * constructor leaves it null until setRole is called, which sends rows to the branch that
	 * looks up both owner and assignee.
	 */
	TaskParticipantRole _role;
	private OnSwipeLayoutListener listener;
	private OnTransferTaskClickedListener onTransferTaskClickedListener;
	/**
	 * Supplies resources, the current user id and the start point for every launched screen.
	 */
	protected Activity _activity;
	LayoutInflater _inflater;
	/**
	 * When set, the task log is started from this fragment, so its result comes back to the
	 * fragment rather than to the activity.
	 */
	private Fragment _parentFragment = null;
	/**
	 * Compared with "Moss" on row taps; any other value, including the default empty string, skips
	 * the forwarding step.
	 */
	private String _flag = "";

	public void setParentFragment(Fragment fragment) {
		_parentFragment = fragment;
	}

	/**
	 * The role arrives as a number and is turned into a TaskParticipantRole through valueOf.
	 */
	public TaskAdapter(Activity activity, int roleStatus) {
		super();
		this._activity = activity;
		_role = TaskParticipantRole.valueOf(roleStatus);
	}

	/**
	 * Leaves _role unset, so rows bind as if the user were neither owner nor assignee until
	 * setRole is called.
	 */
	public TaskAdapter(LayoutInflater inflater, Activity activity, String flag) {
		super();
		this._activity = activity;
		this._inflater = inflater;
		this._flag = flag;
		currentUserId = TaskForceApplication.getUserId(this._activity);
	}
	
	public void refreshAdapter(){
		this.notifyDataSetChanged();
	}

	public void setRole(TaskParticipantRole role) {
		_role = role;
	}

	/**
	 * Replaces the contents and redraws. Unlike addData, a null list is not tolerated here,
	 * because addAll needs a collection.
	 */
	public void setData(ArrayList<UserTask> userTasks) {
		this.showTasks.clear();
		this.showTasks.addAll(userTasks);
		this.refreshAdapter();
	}

	/**
	 * Appends in order and redraws; a null list only triggers the redraw.
	 */
	public void addData(ArrayList<UserTask> userTasks) {
		if (userTasks != null) {
			for (UserTask userTask : userTasks) {
				this.showTasks.add(userTask);
			}
		}
		this.notifyDataSetChanged();
	}

	public void setDataByUserTasks(ArrayList<UserTask> userTasks) {
		this.showTasks.clear();
		this.showTasks.addAll(userTasks);
		this.refreshAdapter();
	}
	
	/**
	 * Returns the live backing list, so changes made by the caller show on the next refresh.
	 */
	public ArrayList<UserTask> getAllTasks(){
		return this.showTasks;
	}
	
	private Guid currentUserId;

	/**
	 * Matches on task id, swaps in the new task object and zeroes its unread count, then redraws
	 * even when no row matched.
	 */
	public void updateOneTask(GeneralTask task) {
		if (task != null) {
			for (UserTask userTask : showTasks) {
				if (userTask.task.id.equals(task.id)) {
					userTask.task = task;
					userTask.unreadLogCount = 0;
					break;
				}
			}
			this.refreshAdapter();
		}
	}

	/**
	 * Searches by the task id of each row and returns -1 when nothing matches.
	 */
	public int getPosition(Guid id) {
		if (showTasks != null) {
			for (int i = 0; i < showTasks.size(); i++) {
				if (showTasks.get(i).taskId.equals(id))
					return i;
			}
		}

		return -1;
	}
	
	/**
	 * Does not notify the list, so the caller must call refreshAdapter for the empty list to be
	 * drawn.
	 */
	public void clearData(){
		if(showTasks != null) {
			this.showTasks.clear();
		}
	}

	@Override
	public int getCount() {
		return showTasks.size();
	}

	@Override
	public UserTask getItem(int position) {
		// Returns null only for an empty list; an out-of-range position on a non-empty list still
		// throws.
		return showTasks.isEmpty() ? null : showTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe container id from the row layout.
		return R.id.task_swipe;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// Inflated with no parent; the click handlers in fillValues cast this root view to
		// SwipeLayout, so the layout's root must be one.
		View convertView = LayoutInflater.from(_activity).inflate(
				R.layout.task_fragment_task_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.item = convertView.findViewById(R.id.item_linear);
		holder.subject = (TextView) convertView.findViewById(R.id.task_subject);
		holder.userName = (TextView) convertView.findViewById(R.id.user_name);
		holder.nextUserName = (TextView) convertView
				.findViewById(R.id.next_user_name);
		holder.atMePrompt = (TextView) convertView.findViewById(R.id.at_prompt);
		holder.nextUserRole = (ImageView) convertView
				.findViewById(R.id.next_user_role);
		holder.unreadTaskCount = (TextView) convertView
				.findViewById(R.id.unread_task_count);
		holder.statusIcon = (ImageView) convertView
				.findViewById(R.id.status_icon);
		holder.differenceBetweenNowAndDueDate = (TextView) convertView
				.findViewById(R.id.difference_between_now_and_due_date);
		holder.favoriteMarkIv = convertView
				.findViewById(R.id.iv_favorite_mark);
		holder.externalUserTag = (TextView) convertView
				.findViewById(R.id.tv_tag_external_user);
		holder.addFavoriteMarkBtn = (ImageView) convertView
				.findViewById(R.id.add_favorite_mark);
		holder.addTag = (Button) convertView.findViewById(R.id.add_tag);
		holder.transferBtn = (Button) convertView.findViewById(R.id.btn_transfer);
		holder.mLinearLayoutNoteViewParent = (LinearLayout) convertView
				.findViewById(R.id.linear_layout_note_parent);

		// The holder is stored on the row so fillValues can reach the child views without
		// searching the view tree again.
		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public void fillValues(final int position, final View convertView) {
		// Relies on generateView having stored a ViewHolder as this row's tag.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Show task
		final UserTask userTask = showTasks.get(position);
		// Owner and assignee ids drive the participant names below and are read once per bind.
		Guid ownerId = userTask.task.getOwnerUserId();
		Guid assigneeId = userTask.task.getAssigneeUserId();
		// Show At prompt
		if (!TextUtils.isEmpty(userTask.MetadataJson)
				&& userTask.MetadataJson.contains("LastAtTaskLog")) {
			holder.atMePrompt.setVisibility(View.VISIBLE);
		} else {
			holder.atMePrompt.setVisibility(View.GONE);
		}
		// Show external user task tag
		boolean showExternalUserTaskTag = false ;
		if (showExternalUserTaskTag) {
			holder.externalUserTag.setVisibility(View.VISIBLE);
		} else {
			holder.externalUserTag.setVisibility(View.GONE);
		}

		holder.subject.setText(userTask.task.subject);
		// Closed tasks compare the completion date with the due date; red is used when the text
		// starts with the localized delayed word or contains "delayed" or "late", blue otherwise.
		if (userTask.task.status == GeneralTaskStatus.CLOSED) {
			String differentDateText = DateUtils.getTaskForceDate(
					userTask.task.completedDate, userTask.task.dueDate);
			if (differentDateText.startsWith(_activity.getResources()
					.getString(R.string.time_delayed))
					|| differentDateText.contains("delayed")
					|| differentDateText.contains("late")) {
				holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(
						255, 0, 0));
			} else {
				holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(
						31, 164, 255));
			}
			holder.differenceBetweenNowAndDueDate.setText(differentDateText);
		} else if (userTask.task.status == GeneralTaskStatus.CANCELLED) {
			// Cancelled tasks show no timing; the text colour left from an earlier bind is not
			// reset.
			holder.differenceBetweenNowAndDueDate.setText("");
		} else {
			// Open tasks are measured against the due date alone, and only the delayed checks turn
			// the text red.
			String differentDateText = DateUtils.getTaskForceDate(userTask.task.dueDate);
			if (differentDateText.startsWith(_activity.getResources()
					.getString(R.string.time_delayed))
					|| differentDateText.contains("delayed")) {
				holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(
						255, 0, 0));
			} else {
				holder.differenceBetweenNowAndDueDate.setTextColor(Color.rgb(
						31, 164, 255));
			}
			holder.differenceBetweenNowAndDueDate.setText(differentDateText);
		}

		// Start empty so a branch that skips a lookup leaves them empty.
		Guid lastUserId = Guid.empty;
		Guid nextUserId = Guid.empty;
		
		holder.nextUserName.setVisibility(View.VISIBLE);
		holder.nextUserRole.setVisibility(View.VISIBLE);
		// Tagging both name views with this task lets the directory callbacks tell whether a
		// recycled row now shows another task.
		holder.userName.setTag(userTask);
		holder.nextUserName.setTag(userTask);
		
		// For an assignee the current user is the next person and the owner is looked up; if the
		// owner is the current user no lookup is made.
		if (TaskParticipantRole.ASSIGNEE == _role) {
			holder.nextUserName.setText(R.string.task_myself);
			lastUserId = ownerId;
			if (!Guid.isNullOrEmpty(lastUserId)) {
				if(lastUserId.equals(DirectoryConfiguration.getUserId(_activity)))
				{
					holder.userName.setText(R.string.task_myself);
				}
				else
				{
					// The name is filled asynchronously into the captured holder. A late callback
					// writes only while the row still shows this task. On
					// failure the text keeps whatever it had before.
					CollaborationHeart
					.getDirectoryRepository()
					.getUser(
							lastUserId,
							new DirectoryRepository.OnUserData() {
								@Override
								public void onSuccess(
										DirectoryUser userInfo,
										boolean fromNetwork) {
									if (holder.userName.getTag() == userTask) {
										holder.userName
												.setText(userInfo.name);
									}
								}

								@Override
								public void onFailure() {
								}
							});
				}
				
			}
		} else if (TaskParticipantRole.OWNER == _role) {
			// For an owner the current user is the first person and the assignee is looked up
			// unless it is the current user.
			holder.userName.setText(R.string.task_myself);
			nextUserId = assigneeId;
			if (!Guid.isNullOrEmpty(nextUserId)) {
				if(nextUserId.equals(DirectoryConfiguration.getUserId(_activity)))
				{
					holder.nextUserName.setText(R.string.task_myself);
				}
				else
				{
					CollaborationHeart
					.getDirectoryRepository()
					.getUser(
							nextUserId,
							new DirectoryRepository.OnUserData() {
								@Override
								public void onSuccess(
										DirectoryUser userInfo,
										boolean fromNetwork) {
									if (holder.nextUserName.getTag() == userTask) {
										holder.nextUserName
												.setText(userInfo.name);
									}
								}

								@Override
								public void onFailure() {
								}
							});
				}
			}
		} else {
			// Any other role, including null, resolves both people, using the "myself" string for
			// whichever one is the current user.
			if (!Guid.isNullOrEmpty(ownerId)) {
				if(ownerId.equals(DirectoryConfiguration.getUserId(_activity)))
				{
					holder.userName.setText(R.string.task_myself);
				}
				else
				{
					lastUserId = ownerId;
					CollaborationHeart
					.getDirectoryRepository()
					.getUser(
							lastUserId,
							new DirectoryRepository.OnUserData() {
								@Override
								public void onSuccess(
										DirectoryUser userInfo,
										boolean fromNetwork) {
									if (holder.userName.getTag() == userTask) {
										holder.userName
												.setText(userInfo.name);
									}
								}

								@Override
								public void onFailure() {
								}
							});
				}
			}
			// Unlike the owner check above, this branch calls equals without an empty check, so
			// assigneeId must not be null here.
			if (assigneeId.equals(DirectoryConfiguration.getUserId(_activity))) {
				holder.nextUserName.setText(R.string.task_myself);
			} else {
				nextUserId = assigneeId;
				CollaborationHeart
				.getDirectoryRepository()
				.getUser(
						nextUserId,
						new DirectoryRepository.OnUserData() {
							@Override
							public void onSuccess(
									DirectoryUser user,
									boolean fromNetwork) {
								if (holder.nextUserName.getTag() == userTask) {
									holder.nextUserName
											.setText(user.name);
								}
							}

							@Override
							public void onFailure() {

							}
						});
			}

		}



		// ui for unread log count
		if (userTask.unreadLogCount > 0) {
			// Counts above 99 are capped, for example 150 shows "99+".
			holder.unreadTaskCount
					.setText(userTask.unreadLogCount <= 99 ? String
							.valueOf(userTask.unreadLogCount) : "99+");
			holder.unreadTaskCount.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
			// shift.
			holder.unreadTaskCount.setVisibility(View.INVISIBLE);
		}

		if (userTask.task.status != null) {
			// Status is compared through its numeric value; when status is null the icon left from
			// a recycled row stays unchanged.
			final int taskStatus = userTask.task.status.value();
			if (taskStatus == GeneralTaskStatus.CREATED.value()) {
				holder.statusIcon
						.setImageResource(R.drawable.task_status_accepted);
			} else if (taskStatus == GeneralTaskStatus.ONGOING.value()) {
				holder.statusIcon
						.setImageResource(R.drawable.task_status_started);
			} else if (taskStatus == GeneralTaskStatus.COMPLETED.value()) {
				holder.statusIcon
						.setImageResource(R.drawable.task_status_completed);
			} else if (taskStatus == GeneralTaskStatus.CLOSED.value()) {
				holder.statusIcon.setImageResource(R.drawable.task_status_closed);
			} else if (taskStatus == GeneralTaskStatus.CANCELLED.value()){
				holder.statusIcon.setImageResource(R.drawable.task_status_cancelled);
			} else {
				// Any status outside the five handled ones clears the icon.
				holder.statusIcon.setImageDrawable(null);
			}
		}

		String notes = userTask.notes;

		// Badges from the row's previous task are removed before new ones are added.
		holder.mLinearLayoutNoteViewParent.removeAllViews();
		
		// Set only when the first note entry equals the localized star string; the swipe handler
		// uses it to choose between removing and adding the star.
		boolean showFavoriteMark = false;
		if (!TextUtils.isEmpty(notes)) {
			// Notes are only parsed when wrapped in pipes, such as "|A|B|"; anything else hides
			// the favourite mark and adds no badges.
			if (notes.length() >= 2 && notes.startsWith("|") && notes.endsWith("|")) {
				// For "|A|B|" this gives "A|B", which the split below turns into ["A", "B"].
				notes = notes.substring(1,notes.length() - 1);
				String[] noteArray = notes.split("\\|");
				if (noteArray.length >= 1) {
					// A single entry is either the star or one tag, shown as its first character;
					// "||" gives one empty entry and an empty badge.
					if (noteArray.length == 1) {
						if (_activity.getString(R.string.task_star).equals(noteArray[0])) {
							holder.favoriteMarkIv.setVisibility(View.VISIBLE);
							showFavoriteMark = true;
						} else {
							holder.favoriteMarkIv.setVisibility(View.GONE);
							showFavoriteMark = false;
							if (TextUtils.isEmpty(noteArray[0])) {
								addNoteView(holder.mLinearLayoutNoteViewParent, "");
							} else {
								addNoteView(holder.mLinearLayoutNoteViewParent, String.valueOf(noteArray[0].charAt(0)));
							}
						}
					} else if (_activity.getString(R.string.task_star).equals(noteArray[0])) {
						// With the star first, only the second entry becomes a badge, so "|S|B|"
						// shows the mark and a "B" badge.
						holder.favoriteMarkIv.setVisibility(View.VISIBLE);
						showFavoriteMark = true;
						if (!showExternalUserTaskTag) {
							if (TextUtils.isEmpty(noteArray[1])) {
								addNoteView(holder.mLinearLayoutNoteViewParent, "");
							} else {
								addNoteView(holder.mLinearLayoutNoteViewParent, String.valueOf(noteArray[1].charAt(0)));
							}
						}
					} else {
						// Without the star, the first two entries each become a one-character
						// badge, for example "|Alpha|Beta|" gives "A" and "B"; later entries are
						// not shown.
						holder.favoriteMarkIv.setVisibility(View.GONE);
						showFavoriteMark = false;
						if (showExternalUserTaskTag) {
							if (TextUtils.isEmpty(noteArray[1])) {
								addNoteView(holder.mLinearLayoutNoteViewParent, "");
							} else {
								addNoteView(holder.mLinearLayoutNoteViewParent, String.valueOf(noteArray[1].charAt(0)));
							}
						} else {
							for (int i = 0; i < 2; i++) {
								if (TextUtils.isEmpty(noteArray[i])) {
									addNoteView(holder.mLinearLayoutNoteViewParent, "");
								} else {
									addNoteView(holder.mLinearLayoutNoteViewParent, String.valueOf(noteArray[i].charAt(0)));
								}
							}
						}
					}
				} else {
					holder.favoriteMarkIv.setVisibility(View.GONE);
				}
			} else {
				holder.favoriteMarkIv.setVisibility(View.GONE);
			}
		} else {
			holder.favoriteMarkIv.setVisibility(View.GONE);
		}

		// Copied into a final local so the click handler sees the value from this bind.
		final boolean finalShowFavoriteMark = showFavoriteMark;

		/////////////////////////////////////swipe ////////////////////////////////////////////////
		holder.addFavoriteMarkBtn.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Every swipe button and row tap ignores rapid repeat clicks before acting.
				if(!Utils.isFastDoubleClick()){
					SwipeLayout sl = (SwipeLayout) convertView;
					sl.close();

					//Change this task's star flag and update.
					if (finalShowFavoriteMark) {
						// Stored notes begin with "|", so index 1 holds the star
						String[] noteArray = userTask.notes.split("\\|");
						// For "|S|B|" the split gives ["", "S", "B"]; blanking index 1 and joining
						// non-empty entries gives "|B|", while "|S|" alone joins to just "|",
						// which becomes an empty notes string.
						noteArray[1] = "";
						StringBuilder sb = new StringBuilder();
						sb.append("|");
						for (int i = 0; i < noteArray.length; i++) {
							if (!TextUtils.isEmpty(noteArray[i])) {
								sb.append(noteArray[i]);
								sb.append("|");
							}
						}
						String notes = "";
						if(!"|".equals(sb.toString()))
						{
							notes = sb.toString();
						}
						updateFavorite(userTask,notes);
					} else {
						String notes = userTask.notes;
						// Adding the star puts it first, so "|B|" becomes "|S|B|" and empty notes
						// become "|S|", matching the layout the parser above expects.
						if (TextUtils.isEmpty(notes)) {
							notes = "|" + _activity.getString(R.string.task_star) + "|";
						} else {
							notes = "|" + _activity.getString(R.string.task_star) + notes;
						}
						updateFavorite(userTask,notes);
					}
				}
			}
		});

		holder.addTag.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!Utils.isFastDoubleClick()){
					SwipeLayout sl = (SwipeLayout) convertView;
					sl.close();
					// The tag picker receives the whole task as an extra; any change comes back
					// through its own screens, not through this adapter.
					Intent intent = new Intent(_activity,SelectTagGridActivity.class);
					intent.putExtra("UserTask", userTask);
					_activity.startActivity(intent);
				}
			}
		});

		// Transfer is offered only to the task owner and only while the task is neither closed nor
		// cancelled.
		if (userTask.task.isOwner(DirectoryConfiguration.getUserId(TaskAdapter.this._activity))
				&& userTask.task.status != GeneralTaskStatus.CLOSED
				&& userTask.task.status != GeneralTaskStatus.CANCELLED
				) {
			holder.transferBtn.setVisibility(View.VISIBLE);
		} else {
			holder.transferBtn.setVisibility(View.GONE);
		}

		holder.transferBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(!Utils.isFastDoubleClick()){
					SwipeLayout sl = (SwipeLayout) convertView;
					sl.close();

					// The listener gets the position this row was bound with along with the task;
					// without a listener the button just closes the row.
					if(onTransferTaskClickedListener!=null)
						onTransferTaskClickedListener.onTransferTaskClicked(position, userTask);
				}
			}
		});

		// The row content is given the full screen width.
		holder.item.setLayoutParams(
				new FrameLayout.LayoutParams(DensityUtils.getScreenWidth(_activity), FrameLayout.LayoutParams.WRAP_CONTENT) );

		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.isFastDoubleClick()){
					SwipeLayout sl = (SwipeLayout) convertView;
					sl.setClickToClose(true);
					// Reads the task for this position at click time, so it follows the current
					// list rather than the task captured when the row was bound.
					UserTask model = TaskAdapter.this.getItem(position);
					Intent intent = new Intent(_activity, TaskLogActivity.class);
					intent.putExtra("generalTask", model.task);
					intent.putExtra("originUnreadLogCount", model.unreadLogCount);
					// With the "Moss" flag the hosting activity must be a ShareSearchActivity,
					// since it is cast to one to forward the file.
					if(_flag.equals("Moss"))
					{
						intent.putExtra("Moss", true);
						((ShareSearchActivity)_activity).forwardFile(model.task.id);
					}
					// Request code 500 is used for both start paths.
					if( _parentFragment != null )
						_parentFragment.startActivityForResult(intent, 500);
					else
						_activity.startActivityForResult(intent, 500);
				}
			}
		});

	}

	private void updateFavorite(final UserTask userTask,final String notes){
		// The loading view stays up until one of the two callbacks dismisses it.
		LoadingView.show(_activity, _activity);
		UpdateTaskNotes updateTaskNotes = new UpdateTaskNotes(DirectoryConfiguration.getUserId(_activity), userTask.task.id,
				notes);
		TaskForceApplication.getTaskForceEngine().invokeAsync(updateTaskNotes, 3, true,
				new HttpEngineHandleStatusCallBack(_activity, HttpEngineHandleStatusCallBack.RequestType.Operation,
						true){
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						UpdateTaskNotes.Result result = ((UpdateTaskNotes)item).getOutput();
						// A result code of 0 counts as success; every other code only shows the
						// failure toast and leaves the local notes unchanged.
						switch (result.code) {
							case 0:
								if (userTask != null) {
									// Local notes change only after the server accepts them, so
									// the next bind re-parses the new value.
									userTask.notes = notes;
								}
								TaskAdapter.this.notifyDataSetChanged();
								// Other listeners are told which task changed through the
								// notification centre.
								NotificationCenter.getInstance().postNotification(8230, userTask);
								Toast.makeText(_activity, R.string.select_tag_update_succeed, Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(_activity, R.string.select_tag_update_failed, Toast.LENGTH_LONG).show();
								break;
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						// On a failed request the loading view is dismissed and the notes stay as
						// they were.
						LoadingView.dismiss();
					}
				});
	}

	/**
	 * Adds one 18dp square badge with 12-size text and an 8dp right gap; callers pass an empty
	 * string or a single character.
	 */
	private void addNoteView(LinearLayout parentView, String noteString) {
		EmojiTextView noteView = new EmojiTextView(_activity);
		LinearLayout.LayoutParams noteViewParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(18),
				DensityUtils.dp2px(18));
		noteViewParams.gravity = Gravity.CENTER;
		noteViewParams.rightMargin = DensityUtils.dp2px(8);
		noteView.setLayoutParams(noteViewParams);
		noteView.setBackgroundResource(R.drawable.task_list_item_tag_bg);
		noteView.setTextColor(_activity.getResources().getColor(R.color.task_list_note_text_color));
		noteView.setTextSize(12);
		noteView.setText(noteString);
		noteView.setPadding(DensityUtils.dp2px(3),0,0,0);

		parentView.addView(noteView, noteViewParams);
	}

	/**
	 * Caches the child views of one row, filled by generateView and read by fillValues.
	 */
	class ViewHolder {
		View item;
		TextView atMePrompt;
		TextView subject;
		TextView userName;
		TextView nextUserName;
		TextView differenceBetweenNowAndDueDate;
		ImageView nextUserRole;
		TextView unreadTaskCount;
		ImageView statusIcon;
		View favoriteMarkIv;
		TextView externalUserTag;
		
		ImageView addFavoriteMarkBtn;
		Button addTag;
		Button transferBtn;
		LinearLayout mLinearLayoutNoteViewParent;
	}
	
	public interface OnSwipeLayoutListener {
		public void onAddTagClicked(int position, UserTask task);
		public void onAddFavoriteMarkClicked(int position, UserTask task);
	}

	public void setOnSwipeLayoutListener(OnSwipeLayoutListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is called from each row's transfer button after the row closes.
	 */
	public void setOnTransferTaskClickedListener(OnTransferTaskClickedListener listener) {
		this.onTransferTaskClickedListener = listener;
	}

	public interface OnTransferTaskClickedListener {
		public void onTransferTaskClicked(int position, UserTask task);
	}
}
