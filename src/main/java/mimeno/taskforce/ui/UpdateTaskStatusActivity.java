package mimeno.taskforce.ui;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.httpinvokeitems.UpdateGeneralTaskStatus;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Date;

/**
 * Where the owner of a completed task checks it: a score of one to five stars and a comment for
 * the assignee, then the task is closed. The caller gets the new status ("status") and the task's
 * new timestamp in milliseconds ("timestamp").
 */
public class UpdateTaskStatusActivity extends BaseActivity {
    private Guid taskId;
    private Date timestamp;
    private RatingBar scoreBar;
    private EditText commentEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_update_task_status);
        Intent intent = getIntent();
        taskId = (Guid) intent.getSerializableExtra("taskId");
        timestamp = (Date) intent.getSerializableExtra("timestamp");

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.update_task_status_title);
        titleBar.setLogo(R.drawable.menu_itask_back_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scoreBar = (RatingBar) findViewById(R.id.rb_task_score);
        commentEt = (EditText) findViewById(R.id.et_score_comment);
        Button submit = (Button) findViewById(R.id.btn_close_task);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    closeTask();
                }
            }
        });
    }

    private void closeTask() {
        int score = (int) scoreBar.getRating();
        if (score < 1) {
            Toast.makeText(this, R.string.update_task_status_score_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String comment = commentEt.getText().toString().trim();
        LoadingView.show(this, this, R.string.dialog_text_commit);
        UpdateGeneralTaskStatus item = new UpdateGeneralTaskStatus(taskId, GeneralTaskStatus.CLOSED, score, comment);
        TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        String newTimestamp = ((UpdateGeneralTaskStatus) item).getOutput();
                        Date date = TextUtils.isEmpty(newTimestamp) ? null : DateTimeUtility.covertStringToDate(newTimestamp);
                        if (date == null) {
                            date = timestamp;
                        }
                        Intent data = new Intent();
                        data.putExtra("status", GeneralTaskStatus.CLOSED.value());
                        data.putExtra("timestamp", date == null ? 0L : date.getTime());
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
}
