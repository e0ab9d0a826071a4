package mimeno.taskforce.ui;

import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.httpinvokeitems.UpdateGeneralTaskStatus;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The details of a task opened from its log ("generalTask"): subject, content, due time, status,
 * people and the user's tags. The owner of a task still open may edit it (the new task screen in
 * update mode) or cancel it, which takes it off the task lists. The caller always gets RESULT_OK,
 * with the task as it now is ("generalTask"), or with "isDeleted" and "DelTaskID" after a cancel.
 * Opened from the completed tasks ("isFromComplementList") it only shows.
 */
public class TaskDetailActivity extends BaseActivity {
    private static final int NOTIFICATION_TASK_UPDATED = 8251;

    private GeneralTask generalTask;
    private boolean isFromComplementList;

    private TextView subjectTv;
    private TextView contentTv;
    private TextView dueDateTv;
    private TextView statusTv;
    private TextView ownerTv;
    private TextView assigneeTv;
    private TextView observersTv;
    private TextView tagsTv;
    private Button editBtn;
    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_task_detail);
        generalTask = getIntent().getParcelableExtra("generalTask");
        isFromComplementList = getIntent().getBooleanExtra("isFromComplementList", false);
        if (generalTask == null) {
            generalTask = new GeneralTask();
        }

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.task_detail_title);
        titleBar.setLogo(R.drawable.menu_itask_back_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnTask();
            }
        });

        subjectTv = (TextView) findViewById(R.id.tv_task_detail_subject);
        contentTv = (TextView) findViewById(R.id.tv_task_detail_content);
        dueDateTv = (TextView) findViewById(R.id.tv_task_detail_due_date);
        statusTv = (TextView) findViewById(R.id.tv_task_detail_status);
        ownerTv = (TextView) findViewById(R.id.tv_task_detail_owner);
        assigneeTv = (TextView) findViewById(R.id.tv_task_detail_assignee);
        observersTv = (TextView) findViewById(R.id.tv_task_detail_observers);
        tagsTv = (TextView) findViewById(R.id.tv_task_detail_tags);
        editBtn = (Button) findViewById(R.id.btn_task_detail_edit);
        cancelBtn = (Button) findViewById(R.id.btn_task_detail_cancel);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    startEdit();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    confirmCancel();
                }
            }
        });
        NotificationCenter.getInstance().addObserver(NOTIFICATION_TASK_UPDATED, taskUpdated);
        showTask();
    }

    private boolean canChange() {
        return !isFromComplementList && generalTask.isOwner(DirectoryConfiguration.getUserId(this))
                && generalTask.status != GeneralTaskStatus.CLOSED && generalTask.status != GeneralTaskStatus.CANCELLED;
    }

    private void showTask() {
        subjectTv.setText(generalTask.subject);
        contentTv.setText(generalTask.content);
        dueDateTv.setText(generalTask.dueDate == null ? "" : DateTimeUtility.getDateTimeString(generalTask.dueDate, "yyyy-MM-dd HH:mm"));
        String[] statuses = getResources().getStringArray(R.array.task_detail_status_array);
        int status = generalTask.status == null ? GeneralTaskStatus.CREATED.value() : generalTask.status.value();
        statusTv.setText(status < statuses.length ? statuses[status] : "");
        showUserNames(ownerTv, listOf(generalTask.getOwnerUserId()));
        showUserNames(assigneeTv, listOf(generalTask.getAssigneeUserId()));
        showUserNames(observersTv, generalTask.getActualObserverIds());
        tagsTv.setText(getTagsText());
        int visibility = canChange() ? View.VISIBLE : View.GONE;
        editBtn.setVisibility(visibility);
        cancelBtn.setVisibility(visibility);
    }

    private static List<Guid> listOf(Guid userId) {
        List<Guid> userIds = new ArrayList<Guid>();
        if (!Guid.isNullOrEmpty(userId)) {
            userIds.add(userId);
        }
        return userIds;
    }

    /**
     * The user's tags of the task, "|a|b|" shown as "a, b", the star by its display name.
     */
    private String getTagsText() {
        if (generalTask.userTaskNotes == null || TextUtils.isEmpty(generalTask.userTaskNotes.notes)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String tag : generalTask.userTaskNotes.notes.split("\\|")) {
            if (TextUtils.isEmpty(tag)) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(tag.equals(getString(R.string.task_star)) ? getString(R.string.task_display_star) : tag);
        }
        return text.toString();
    }

    /**
     * Names the users in order as the directory answers, joined with commas.
     */
    private void showUserNames(final TextView textView, final List<Guid> userIds) {
        textView.setText("");
        final String[] names = new String[userIds.size()];
        for (int i = 0; i < userIds.size(); i++) {
            final int index = i;
            CollaborationHeart.getDirectoryRepository().getUser(userIds.get(i), new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    names[index] = user.name;
                    StringBuilder text = new StringBuilder();
                    for (String name : names) {
                        if (!TextUtils.isEmpty(name)) {
                            if (text.length() > 0) {
                                text.append(", ");
                            }
                            text.append(name);
                        }
                    }
                    textView.setText(text.toString());
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    private void startEdit() {
        Intent intent = new Intent(this, NewTaskActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("assigneeId", generalTask.getAssigneeUserId());
        ArrayList<String> observerStringIds = new ArrayList<String>();
        for (Guid id : generalTask.getActualObserverIds()) {
            observerStringIds.add(id.toString());
        }
        bundle.putStringArrayList("observerStringIds", observerStringIds);
        bundle.putSerializable("taskId", generalTask.id);
        intent.putExtras(bundle);
        intent.putExtra("needUpdateTask", true);
        intent.putExtra("title", generalTask.subject);
        intent.putExtra("content", generalTask.content);
        intent.putExtra("dateTime", DateTimeUtility.getDateTimeString(generalTask.dueDate, "yyyy-MM-dd HH:mm"));
        intent.putExtra("generalTaskStatusValue", generalTask.status == null ? 0 : generalTask.status.value());
        intent.putExtra("taskNotes", generalTask.userTaskNotes == null ? "" : generalTask.userTaskNotes.notes);
        if (generalTask.checkPoints != null) {
            JsonWriter writer = new JsonWriter();
            CheckPoint.serialize(writer, generalTask.checkPoints, CheckPoint._format);
            intent.putExtra("checkPoints", writer.close());
        }
        startActivity(intent);
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.task_detail_cancel_confirm)
                .setPositiveButton(R.string.task_detail_cancel_task, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTask();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void cancelTask() {
        LoadingView.show(this, this, R.string.dialog_text_commit);
        UpdateGeneralTaskStatus item = new UpdateGeneralTaskStatus(generalTask.id, GeneralTaskStatus.CANCELLED, -1, "");
        TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        Intent data = new Intent();
                        data.putExtra("isDeleted", true);
                        data.putExtra("DelTaskID", generalTask.id);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (!isCache) {
                            LoadingView.dismiss();
                        }
                    }
                });
    }

    /**
     * The new task screen posts the task it saved: its fields replace the shown ones, the status
     * staying when the saved task carries none.
     */
    private Observer taskUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (!(data instanceof GeneralTask)) {
                return;
            }
            final GeneralTask updated = (GeneralTask) data;
            if (!generalTask.id.equals(updated.id)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (updated.status == null) {
                        updated.status = generalTask.status;
                    }
                    if (updated.userTaskNotes == null) {
                        updated.userTaskNotes = generalTask.userTaskNotes;
                    }
                    updated.readableId = generalTask.readableId;
                    updated.createdDate = generalTask.createdDate;
                    generalTask = updated;
                    showTask();
                }
            });
        }
    };

    private void returnTask() {
        Intent data = new Intent();
        data.putExtra("generalTask", generalTask);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnTask();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(NOTIFICATION_TASK_UPDATED, taskUpdated);
        super.onDestroy();
    }
}
