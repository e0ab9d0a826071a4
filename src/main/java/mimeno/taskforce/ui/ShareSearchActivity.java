/*
 * Lets the user search their tasks by subject and attach a shared file to one of them as a task
 * log. onCreate reads the file path and display name from the launching intent and passes them to
 * the PickTaskAdapter that fills the result list. A submitted query is saved to the search history
 * and triggers getTasks, which fetches the user's participated tasks and keeps those whose subject
 * contains the keyword. Text that is typed but not submitted only refreshes the history list.
 * forwardFile copies the file into the task's attachment folder, createTaskLogAndSend hands a log
 * to SendBox, and the OnSendingCompleted callbacks update the stored log and close the activity
 * with RESULT_OK.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import mimeno.taskforce.ui.action.SendBox;
import mimeno.taskforce.ui.adapter.PickTaskAdapter;
import mimeno.taskforce.ui.searchhistory.TaskSearchHistoryHelper;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.SearchBaseActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogSendStatus;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;
import com.garmedor.taskforce.serializations.GeneralTaskSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareSearchActivity extends SearchBaseActivity implements
		OnSendingCompleted {
	/**
	 * The same object as this, kept so the anonymous callback and the SendBox and
	 * DirectoryConfiguration calls can pass the activity.
	 */
	private Activity activity;
	private GeneralTask generalTask;
	/**
	 * Set to null in onDestroy; the network callback and onActivityResult check for null so that
	 * they do nothing after the activity is destroyed.
	 */
	protected PickTaskAdapter adapter;
	private String filePath;
	/**
	 * The display name from the intent. It sets the attachment's name and MIME type, while the
	 * copy on disk is named by a new Guid.
	 */
	private String shareFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Both extras may be null; forwardFile builds a File from filePath, which throws on null,
		// so callers must pass both.
		filePath = getIntent().getStringExtra("filePath");
		shareFileName = getIntent().getStringExtra("fileName");
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_itask_bg));
		mAbTitleBar.setTitleText(R.string.action_search);

		LayoutInflater.from(activity);
		adapter = new PickTaskAdapter(getLayoutInflater(), this, filePath,
				shareFileName);
		list.setAdapter(adapter);
		searchView.setQueryHint(getString(R.string.action_search_hint));

	}

	@Override
	public void query(String keyword, boolean isSearch) {
		super.query(keyword, isSearch);
		TaskSearchHistoryHelper taskSearchHistoryHelper = TaskSearchHistoryHelper
				.getInstance(this);
		// A true isSearch means the query was submitted, so the key is saved and results are
		// loaded. A false value only rebuilds the history list from stored keys for the typed
		// text.
		if (isSearch) {
			taskSearchHistoryHelper.addKey(keyword);
			startResultActivity(keyword);
		} else {
			List<String> results = taskSearchHistoryHelper
					.loadTopTenKey(keyword);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.search_task_history_list_item, R.id.text, results);
			searchHistory.setAdapter(adapter);
		}
	}

	@Override
	protected void startResultActivity(String keyword) {
		super.startResultActivity(keyword);
		getTasks();
	}

	public void getTasks() {
		LoadingView.show(this, this, R.string.dialog_searching);
		// Only tasks in these four statuses are requested, and only those where the user is
		// assignee, owner or observer.
		GeneralTaskStatus[] statusCombination = new GeneralTaskStatus[] {
				GeneralTaskStatus.CREATED, GeneralTaskStatus.ONGOING,
				GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.COMPLETED };

		GetParticipatedTaskList myTaskItem = new GetParticipatedTaskList(
				DirectoryConfiguration.getUserId(activity),
				statusCombination, new TaskParticipantRole[] {
						TaskParticipantRole.ASSIGNEE,
						TaskParticipantRole.OWNER,
						TaskParticipantRole.OBSERVER });

		// The result arrives in the callback below, which closes the loading dialog after updating
		// the list or after a failure that is not from cache.
		TaskForceApplication
				.getTaskForceEngine()
				.invokeAsync(
						myTaskItem,
						4,
						true,
						new HttpEngineHandleStatusCallBack(this,
								HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

							@Override
							public void handleStatusSuccess(
									final HttpInvokeItem httpInvokeItem,
									boolean isCache) {
								// A null adapter means onDestroy has already run, so a late
								// response is dropped.
								if (adapter == null) {
									return;
								}
								// The callback receives the same item that was passed to
								// invokeAsync, so the cast gives access to the task list output.
								GetParticipatedTaskList item = (GetParticipatedTaskList) httpInvokeItem;
								ArrayList<UserTask> list = item.getOutput();

								// Only an empty or missing server list shows the toast. A
								// non-empty list that the keyword filter reduces to nothing still
								// replaces the adapter data with an empty list and shows no toast.
								if (list != null && list.size() > 0) {
									adapter.setDataByUserTasks(filterKeyword(
											list, keyword));
								} else {
									showToast(getString(R.string.search_nothing));
								}

								LoadingView.dismiss();
							}

							@Override
							public void handleStatusFailure(
									HttpInvokeItem httpInvokeItem, boolean isCache) {
								// When isCache is set the failure is not reported here; only the
								// unset case closes the loading view and shows the network
								// message.
								if (!isCache) {
									LoadingView.dismiss();
									showToast(R.string.network_disable);
								}
							}
						});

	}

	/**
	 * Matches case-insensitively by uppercasing both sides and keeps the server order. For
	 * example, the keyword "rep" becomes "REP" and matches the subject "Weekly report", which
	 * becomes "WEEKLY REPORT", but not "Budget".
	 */
	private ArrayList<UserTask> filterKeyword(
			ArrayList<UserTask> myUserTasksList, String keyword) {
		ArrayList<UserTask> curUserTasksList = new ArrayList<UserTask>();
		String capkeyword = keyword.toUpperCase();
		for (UserTask userTask : myUserTasksList) {
			String subject = userTask.task.subject.toUpperCase();
			if (subject.contains(capkeyword)) {
				curUserTasksList.add(userTask);
			}
		}
		return curUserTasksList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (adapter != null) {
			// Request 500 returns the edited task as JSON under "generalTask". It is deserialized
			// and passed to adapter.updateOneTask, and nothing happens when the intent or its
			// extras are null.
			if (requestCode == 500) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String taskJson = bundle.getString("generalTask");
						GeneralTask task = GeneralTaskSerializer
								.getGeneralTask(taskJson);
						adapter.updateOneTask(task);
					}
				}

			} else if (requestCode == 500) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Copies the shared file into the task's attachment folder under a new Guid, then sends a log
	 * that refers to that Guid. A failed copy is only printed, and no log is sent.
	 */
	public void forwardFile(Guid generalTaskId) {
		File file = new File(filePath);

		// One new Guid names both the file copy and the attachment id, so createTaskLogAndSend can
		// rebuild the same path from the id alone.
		Guid fileNewGuid = Guid.newGuid();
		// The MIME type comes from the shared display name, not from the source path.
		String mimeType = AttachmentExtension.getMimeType(shareFileName);
		String tempFilePath = AttachmentDirectory.getTaskForceAttachmentPath(
				generalTaskId, fileNewGuid.toString());

		File newFile = new File(tempFilePath);
		try {
			StorageUtility.copyFile(file, newFile);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// The log has empty text and zero duration, and the copied file's Guid lets it pick up the
		// attachment.
		createTaskLogAndSend("", fileNewGuid, mimeType, file.getName(), 0,
				generalTaskId);
	}

	public void createTaskLogAndSend(String messageText, Guid attachmentId,
			String mimeType, String fileName, float duration,
			final Guid generalTaskId) {
		// Create task log
		TaskLog taskLog = new TaskLog();
		// Each log gets its own Guid, which the send callbacks later use to delete or update its
		// stored copy.
		taskLog.id = Guid.newGuid();
		taskLog.taskId = generalTaskId;
		// The status stays SENDING until onSendSuccessful or onSendFailed changes it.
		taskLog.status = TaskLogSendStatus.SENDING;
		taskLog.text = messageText;
		taskLog.type = TaskLogType.USER;
		Date date = new Date(System.currentTimeMillis());
		// The creation time is stored in UTC.
		taskLog.createdDate = DateTimeUtility.convertLocalToUtc(date);
		taskLog.creatorUserId = DirectoryConfiguration.getUserId(activity);

		// If has attachment, add in Attachments
		String attachmentFilePath = "";
		// When attachmentId is null or empty, attachmentFilePath stays empty and attachmentsJson
		// is not set, so the log carries text only.
		if (!Guid.isNullOrEmpty(attachmentId)) {
			attachmentFilePath = AttachmentDirectory
					.getTaskForceAttachmentPath(generalTaskId,
							attachmentId.toString());
			File file = new File(attachmentFilePath);

			Attachment attachment = new Attachment();
			attachment.name = shareFileName;
			attachment.id = attachmentId;
			attachment.mimeType = mimeType;
			// The size is read from the copy on disk, so the file must already be in place.
			// forwardFile makes sure of this by returning before this call when the copy fails.
			attachment.size = file.length();
			attachment.duration = duration;

			JsonWriter jsWriter = new JsonWriter();
			ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			attachments.add(attachment);
			// The attachment is serialized as a one-element list.
			Attachment.serialize(jsWriter, attachments);
			taskLog.attachmentsJson = jsWriter.close();
		}

		// Send message
		SendBox.sendTaskLog(activity, generalTaskId, taskLog,
				attachmentFilePath, this);
	}

	@Override
	public void onSendSuccessful(final Guid generalTaskId, final Date timeStamp,
			final Object message) {
		// The message given back is the TaskLog that createTaskLogAndSend passed to SendBox.
		TaskLog taskLog = (TaskLog) message;
		if (generalTask != null) {
			generalTask.timestamp = timeStamp;
		}

		// After a successful send, the stored outgoing copy is removed, and the status change that
		// follows applies only to the in-memory object.
		SendBox.deleteTaskLogFromDb(activity, taskLog.id);

		taskLog.status = TaskLogSendStatus.SENT;
		onBack();
	}

	@Override
	public void onSendFailed(final Guid generalTaskId, final Object message) {
		TaskLog taskLog = (TaskLog) message;
		// On failure, the log is kept in the database marked SENDFAILED rather than deleted, and
		// the activity still closes with RESULT_OK.
		taskLog.status = TaskLogSendStatus.SENDFAILED;
		SendBox.updateTaskLogStatusInDb(activity, taskLog.id, taskLog.status);

		onBack();
	}

	@Override
	public void onPreview(final Object taskLog) {

	}

	/**
	 * Both send outcomes end here, so the caller always receives RESULT_OK.
	 */
	public void onBack() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onDestroy() {
		// The adapter is cleared before super.onDestroy so that pending network results are
		// ignored, and the content is swapped to an empty layout.
		adapter = null;
		setAbContentView(R.layout.view_null);
		super.onDestroy();
	}
}
