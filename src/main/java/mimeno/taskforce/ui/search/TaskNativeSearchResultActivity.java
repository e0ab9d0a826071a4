/*
 * Shows the current user's tasks whose subject contains the search keyword, and lets the user
 * transfer a task's owner from this list. getData reads the keyword, and getTasks requests the
 * user's tasks as assignee, owner or observer in four statuses; the matches are handed to
 * TaskAdapter and kept in filterUserTasks. The adapter's transfer click opens a friend picker.
 * onActivityResult then swaps the owner in place, may add an observer copy of the old owner, and
 * sends UpdateTask; on failure, undoTransfer runs with the saved transfer fields. filterUserTasks
 * is also patched from request code 500 results and from notification 8232, which is registered in
 * onCreate and removed in onDestroy.
 */
package mimeno.taskforce.ui.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import mimeno.taskforce.ui.R;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.adapter.TaskAdapter;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.GetParticipatedTaskList;
import com.garmedor.taskforce.httpinvokeitems.UpdateTask;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskNativeSearchResultActivity extends TaskBaseSearchResultActivity {

    private Activity mActivity;

    private String keyWord;

    private TaskAdapter adapter;

    /**
     * Last filtered result list. It stays null until a response with tasks arrives, and the update
     * paths below return early while it is null.
     */
    private ArrayList<UserTask> filterUserTasks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        adapter = new TaskAdapter(inflater, mActivity, "TaskForce");
        setAdapter(adapter);
        initTransferTaskListener();
        // Registered under id 8232; onDestroy removes the same observer instance under the same
        // id.
        NotificationCenter.getInstance().addObserver(
                8232,
                observerNativeRefreshTaskSearchResultListFormUpdateTag);
    }

    @Override
    protected void getData(Intent intent) {
        // filterKeyword calls toUpperCase on this value, so the intent must carry a KeyWord extra.
        keyWord = intent.getStringExtra("KeyWord");
        getTasks();
    }

    public void getTasks() {
        LoadingView.show(this, this, R.string.dialog_searching);
        // The keyword is not sent with the request; matching is done locally in filterKeyword.
        GeneralTaskStatus[] statusCombination = new GeneralTaskStatus[]{
                GeneralTaskStatus.CREATED,
                GeneralTaskStatus.ONGOING,
                GeneralTaskStatus.PARTIALCOMPLETED,
                GeneralTaskStatus.COMPLETED};
        GetParticipatedTaskList myTaskItem =
                new GetParticipatedTaskList(
                        DirectoryConfiguration.getUserId(mActivity),
                        statusCombination,
                        new TaskParticipantRole[]{
                                TaskParticipantRole.ASSIGNEE,
                                TaskParticipantRole.OWNER,
                                TaskParticipantRole.OBSERVER});
        TaskForceApplication.getTaskForceEngine().invokeAsync(myTaskItem, 4, true, new HttpEngineHandleStatusCallBack(TaskNativeSearchResultActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                // While adapter is null, the success callback only dismisses the loading view.
                if (adapter != null) {
                    List<UserTask> userTasks = ((GetParticipatedTaskList) item).getOutput();
                    if (userTasks != null && !userTasks.isEmpty()) {
                        filterUserTasks = filterKeyword((ArrayList<UserTask>) userTasks, keyWord);
                        // An empty filter result and an empty or null response end the same way:
                        // the adapter is cleared and redrawn, the no-result image is shown and a
                        // toast is raised.
                        if (filterUserTasks.isEmpty()) {
                            adapter.clearData();
                            adapter.notifyDataSetChanged();
                            setResultBackgroundVisible(true);
                            showToast(getString(R.string.search_nothing));
                        } else {
                            adapter.setDataByUserTasks(filterUserTasks);
                        }
                    } else {
                        adapter.clearData();
                        adapter.notifyDataSetChanged();
                        setResultBackgroundVisible(true);
                        showToast(getString(R.string.search_nothing));
                    }
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                // The loading view is dismissed only for a failure that is not from cache; a cache
                // failure leaves it showing.
                if (!isCache) {
                    LoadingView.dismiss();
                }
            }
        });
    }

    /**
     * Keeps, in input order, the tasks whose subject contains the keyword ignoring case, by
     * uppercasing both sides. For example, keyword "rep" matches subject "Weekly Report". An empty
     * keyword matches every task, since every string contains the empty string.
     */
    private ArrayList<UserTask> filterKeyword(ArrayList<UserTask> userTasks, String keyword) {
        ArrayList<UserTask> filteredUserTasks = new ArrayList<UserTask>();
        String upperKeyword = keyword.toUpperCase();
        for (UserTask userTask : userTasks) {
            if (userTask.task.subject.toUpperCase().contains(upperKeyword)) {
                filteredUserTasks.add(userTask);
            }
        }
        return filteredUserTasks;
    }

    /**
     * The three transfer fields are written while picking and updating. undoTransfer reads them
     * when the server rejects the change or the request fails outside the cache.
     */
    private GeneralTask transferGeneralTask;

    private Guid transferOldOwnerId;

    /**
     * The observer copy added to the task for this transfer, or null when none was added.
     */
    private TaskParticipant transferAddedObserver;

    private void initTransferTaskListener() {
        adapter.setOnTransferTaskClickedListener(new TaskAdapter.OnTransferTaskClickedListener() {
            @Override
            public void onTransferTaskClicked(int position, UserTask userTask) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, PickFriendsActivity.class);
                    // Single selection only, and the current user is excluded from the picker
                    // through withoutUsers.
                    intent.putExtra("isSingleSelected", true);
                    intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
                    intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
                    ArrayList<Guid> me = new ArrayList<Guid>();
                    me.add(DirectoryConfiguration.getUserId(mActivity));
                    intent.putExtra("withoutUsers", me);
                    startActivityForResult(intent, REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY);
                    // Remembered so onActivityResult knows which task the picked user takes over.
                    transferGeneralTask = userTask.task;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY:
                // Only a RESULT_OK return with data starts the transfer. A picked user with an
                // empty id, or no remembered task, changes nothing.
                if (data != null && resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    DirectoryUser user = (DirectoryUser) extras.get("user");
                    Guid transferOwnerId = user.id;
                    if (null != transferGeneralTask && !Guid.isNullOrEmpty(transferOwnerId)) {
                        TaskParticipant ownerTaskParticipant = transferGeneralTask.getOwnerTaskParticipant();
                        if (null != ownerTaskParticipant) {
                            // 当前用户不是实际观察者时，复制原负责人为观察者加入参与者列表
                            transferAddedObserver = null;
                            // The owner participant is written to JSON with every listed field and
                            // parsed back. This gives a separate object whose role can be set to
                            // OBSERVER without touching the owner. If parsing throws, the
                            // exception is printed, no observer is added and transferAddedObserver
                            // stays null, but the transfer still goes ahead.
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
                            // The old owner id is saved before it is overwritten, so undoTransfer
                            // can restore it. The task object is changed in place before the
                            // server has answered.
                            transferOldOwnerId = ownerTaskParticipant.userId;
                            ownerTaskParticipant.userId = transferOwnerId;
                            updateTask(transferGeneralTask);
                        }

                    }
                }
                break;
            // A result under request code 500 carries an edited task in the generalTask extra. The
            // entry in filterUserTasks with the same id takes the new task, and its unread log
            // count is reset to 0. An empty id, a zero timestamp or no list yet ends the handling
            // early.
            case 500:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        GeneralTask task = bundle.getParcelable("generalTask");
                        if (Guid.isNullOrEmpty(task.id) || task.timestamp.getTime() == 0 || filterUserTasks == null) {
                            return;
                        }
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
                break;
            default:
                break;
        }

    }

    private void updateTask(final GeneralTask generalTask) {
        if (generalTask != null) {
            LoadingView.show(mActivity, mActivity);
            UpdateTask updateTaskItem = new UpdateTask(generalTask, generalTask.id, false);
            TaskForceApplication.getTaskForceEngine().invokeAsync(updateTaskItem, 3, true, new HttpEngineHandleStatusCallBack(TaskNativeSearchResultActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    UpdateTask.Result result = ((UpdateTask) item).getOutput();
                    if (result != null) {
                        // Code 0 counts as success: the server timestamp is stored on the task, so
                        // the list refresh and notification 8233 both carry it. Any other code
                        // reverts the local change and shows the server's description. A null
                        // result only dismisses the loading view.
                        if (result.code == 0) {
                            generalTask.timestamp = result.timestamp;
                            refreshTaskListNativeFormTransferTask(generalTask);
                            NotificationCenter.getInstance().postNotification(
                                    8233, generalTask);
                            Toast.makeText(mActivity, R.string.task_transfer_succeed, Toast.LENGTH_LONG).show();
                        } else {
                            generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
                            Toast.makeText(mActivity, result.description, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    // A failure from cache leaves the local change in place; any other failure
                    // reverts it with the saved owner id and observer.
                    if (!isCache) {
                        generalTask.undoTransfer(transferOldOwnerId, transferAddedObserver);
                    }
                }
            });
        }
    }

    /**
     * Swaps in the transferred task for the entry with the same id and redraws. An empty id, a
     * zero timestamp or a missing list leaves the list as it is.
     */
    private void refreshTaskListNativeFormTransferTask(GeneralTask srcTask){
        if (Guid.isNullOrEmpty(srcTask.id) || srcTask.timestamp.getTime() == 0 || filterUserTasks == null) {
            return;
        }
        for (int i = 0; i < filterUserTasks.size(); i++) {
            UserTask userTask = filterUserTasks.get(i);
            if (userTask.task.id.equals(srcTask.id)) {
                userTask.task = srcTask;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Handles notification 8232. For a UserTask payload it copies only notes onto the entry with
     * the same task id; other payloads are ignored.
     */
    private Observer observerNativeRefreshTaskSearchResultListFormUpdateTag = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof UserTask) {
                UserTask srcUserTask = (UserTask) data;
                if (Guid.isNullOrEmpty(srcUserTask.task.id) || srcUserTask.task.timestamp.getTime() == 0 || filterUserTasks == null) {
                    return;
                }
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
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8232, observerNativeRefreshTaskSearchResultListFormUpdateTag);
    }

    /**
     * Request code for the friend picker, distinct from code 500, which onActivityResult also
     * handles.
     */
    private final static int REQUEST_CODE_RETURN_FROM_PICK_FRIEND_ACTIVITY = 100;

}
