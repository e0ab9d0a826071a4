/*
 * Shows one checkpoint of a task. The task and checkpoint ids arrive in the launching intent, the
 * task detail is fetched through the task engine, and the matching checkpoint's title, assignee,
 * due date and checked state are drawn. Tapping the status icon or its text flips the checkpoint's
 * state, sends it to the server, and rolls the local value back if the call fails. Two
 * NotificationCenter observers are registered in onCreate and removed in onDestroy; they refresh
 * the shown checkpoint and the task title when changes are posted. A successful toggle posts its
 * own notification, avatar taps open a user dialog, and the task title opens the task log.
 */
package mimeno.app.calendarcenterui;

import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.calendarcenter.entity.CheckPointChange;
import mimeno.calendarcenter.entity.CheckPointChangeType;
import mimeno.common.Constants;
import mimeno.taskforce.ui.TaskForceApplication;
import mimeno.taskforce.ui.TaskLogActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.httpinvokeitems.GetTaskDetail;
import com.garmedor.taskforce.httpinvokeitems.UpdateCheckPointsStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CheckpointDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView checkpointDetail;
    private RelativeLayout taskTitleRl;
    private TextView taskTitle;
    private ImageView ownerAvatar;
    private TextView ownerName;
    private TextView endDate;
    private TextView endTime;
    private ImageView assigneeUserAvatar;
    private TextView assigneeUserName;
    private RelativeLayout checkRl;
    private TextView checkTxt;
    private ImageView status;
    private TextView emptyView;
    private ScrollView contentScroll;
    private View bottomLine;
    

    /**
     * Read from the intent extras TaskId and CheckpointId; if either is null or empty, the empty
     * view is shown and no request is made.
     */
    private Guid taskId;
    private Guid checkpointId;
    /**
     * Filled in from the loaded task and the matched checkpoint; onClick ignores avatar taps while
     * these are null or empty.
     */
    private Guid ownerId;
    private Guid assigneeUserId;
    
    /**
     * The entry of generalTask.checkPoints whose id equals checkpointId, so changing its status
     * also changes the task's list. It stays null if no entry matches, which makes status taps do
     * nothing. The update observer can later replace it with a separate object.
     */
    private CheckPoint checkPoint;
    /**
     * Whole task from GetTaskDetail; null until the request succeeds, which the title tap and the
     * observers check for.
     */
    private GeneralTask generalTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.checkpoint_detail);
        initAbTitleBar();
        initView();
        setListener();
        // Must run after initView and setListener, since it may call showNoContent or start the
        // request whose callback writes into the views.
        getIntentData();
        // Static flag held true for this screen's lifetime and reset to false in onDestroy.
        AppConstants.IS_CHECKPOINT_DETAIL_GRID = true;
        
        
        // A disallowed module only shows the expired dialog; the screen still goes on loading.
        if (!AppProfileUtils.allowCreatingMoudle(this, CalendarCenterApplication.canlendarAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
        
        // Each observer added here is removed under the same key in onDestroy, so the
        // NotificationCenter stops calling into the finished activity.
        NotificationCenter.getInstance().addObserver(
                8250,
                updateCheckPointReceived);
        NotificationCenter.getInstance().addObserver(
                8251,
                updateTaskReceived);
        
    }
    
    private void initAbTitleBar(){
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.checkpoint_detail_title);
        mAbTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
        mAbTitleBar.setLogo(R.drawable.event_detail_back_selector);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
        mAbTitleBar.clearRightView();
    }
    
    private void initView(){
        contentScroll = (ScrollView) findViewById(R.id.content_scrll);
        checkpointDetail = (TextView) findViewById(R.id.checkpoint_detail);
        taskTitleRl = (RelativeLayout) findViewById(R.id.task_title_rl);
        taskTitle = (TextView) findViewById(R.id.task_title);
        ownerAvatar = (ImageView) findViewById(R.id.owner_avatar);
        ownerName = (TextView) findViewById(R.id.owner_name);
        endDate = (TextView) findViewById(R.id.end_date);
        endTime = (TextView) findViewById(R.id.end_time);
        assigneeUserAvatar = (ImageView) findViewById(R.id.assignee_user_avatar);
        assigneeUserName = (TextView) findViewById(R.id.assignee_user_name);
        emptyView = (TextView) findViewById(R.id.empty_view);
        checkRl = (RelativeLayout) findViewById(R.id.check_rl);
        checkTxt = (TextView) findViewById(R.id.check_txt);
        status = (ImageView) findViewById(R.id.status);
        bottomLine = findViewById(R.id.bottom_line);
    }
    
    private void setListener(){
        // The status icon and its text both toggle the state; all clicks are routed by view id in
        // onClick.
        status.setOnClickListener(this);
        checkTxt.setOnClickListener(this);
        taskTitleRl.setOnClickListener(this);
        ownerAvatar.setOnClickListener(this);
        assigneeUserAvatar.setOnClickListener(this);
    }
    
    private void getIntentData(){
        taskId = (Guid) getIntent().getSerializableExtra("TaskId");
        checkpointId = (Guid) getIntent().getSerializableExtra("CheckpointId");
        if(Guid.isNullOrEmpty(taskId) || Guid.isNullOrEmpty(checkpointId)){
            this.showNoContent();
        }else{
            getData();
        }
    }
    
    private void showNoContent(){
        // Hides the content and the check row together, so no toggle control is shown without
        // data.
        contentScroll.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        checkRl.setVisibility(View.GONE);
        bottomLine.setVisibility(View.GONE);
    }
    
    private void getData(){
        // Asks for the detail of taskId along with the current date; if no engine is available,
        // the empty view is shown at once.
        GetTaskDetail item = new GetTaskDetail(taskId, new Date());
        HttpEngine httpEngine = TaskForceApplication
                .getTaskForceEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(item, 4, true,
                    getDataCallback);
        }else{
            this.showNoContent();
        }
    }
    
    /**
     * Callback for the task-detail request. A success whose output is null is handled like a
     * failed load: the empty view appears with the load error toast.
     */
    HttpEngineHandleStatusCallBack getDataCallback = new HttpEngineHandleStatusCallBack(
            this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

        @Override
        public void handleStatusSuccess(HttpInvokeItem invokeItem,
                boolean fromCache) {
            LoadingView.dismiss();
            GetTaskDetail item = (GetTaskDetail) invokeItem;
            generalTask = item.getOutput();
            if (generalTask != null) {
                showData();
            } else {
                showNoContent();
                showToast(R.string.loadingdata_http_error);
            }
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCache) {
            // A failure reported from cache shows the loading view instead of the empty state;
            // only a failure not from cache hides the content and dismisses loading.
            if (fromCache) {
                LoadingView.show(CheckpointDetailActivity.this,
                        CheckpointDetailActivity.this);
            } else {
                showNoContent();
                LoadingView.dismiss();
            }
        }

    };

    private void showData() {
        if(this.generalTask != null){
            List<CheckPoint> checkPointList = this.generalTask.checkPoints;
            // Finds the checkpoint by id and draws it, then sets the owner avatar and task title
            // even when nothing matched; in that case the checkpoint fields stay blank.
            for (CheckPoint checkPointItem : checkPointList) {
                if(checkPointItem.id.equals(this.checkpointId)){
                    this.checkPoint = checkPointItem;
                    showCheckPointData();
                    break;
                }
            }
            this.ownerId = this.generalTask.getOwnerUserId();
            if(!Guid.isNullOrEmpty(this.ownerId)){
                this.setImage(this.ownerAvatar, this.ownerId, Constants.portraitSizeS);
            }
            taskTitle.setText(this.generalTask.subject);
        }
    }
    
    private void showCheckPointData(){
        if(checkPoint != null){
            this.checkpointDetail.setText(this.checkPoint.title);
            
            this.assigneeUserId = this.checkPoint.userId;
            // An empty assignee means the checkpoint is for everyone, so a default avatar and the
            // all-assign label are used instead of loading a portrait.
            if(Guid.isNullOrEmpty(assigneeUserId)){
                this.assigneeUserAvatar.setBackgroundResource(R.drawable.all_default_avatar_no_side);
                this.assigneeUserName.setText(this.getString(R.string.new_task_all_assign));
            }else{
                this.setImage(this.assigneeUserAvatar, this.assigneeUserId, Constants.portraitSizeS);
            }
            
            // A missing due time or one in the year 1900 falls back to the task's due date
            if(this.checkPoint.dueTime == null){
                // The fallback date is written into the checkpoint itself, so it is also what gets
                // sent later when the status is toggled.
                this.checkPoint.dueTime = this.generalTask.dueDate;
            }else{
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(this.checkPoint.dueTime);
                if(endCalendar.get(Calendar.YEAR) == 1900){
                    this.checkPoint.dueTime = this.generalTask.dueDate;
                }
            }

            // Date and time are formatted separately. For example, a due time at 14:30 puts the
            // date in endDate and "14:30" followed by the close string in endTime.
            String endDateStr = DateTimeUtility.getDateTimeString(this.checkPoint.dueTime,
                    getString(R.string.yyyyMMdd));
            String endTimeStr = DateTimeUtility.getDateTimeString(this.checkPoint.dueTime,
                    "HH:mm");
            endTimeStr = endTimeStr + getString(R.string.close);
            this.endDate.setText(endDateStr);
            this.endTime.setText(endTimeStr);

            // Any status other than Unchecked draws the checked icon.
            if(this.checkPoint.status == TaskCheckPointStatus.Unchecked){
                status.setBackgroundResource(R.drawable.checpoint_uncheck);
            }else{
                status.setBackgroundResource(R.drawable.checpoint_check);
            }
        }
    }
    
    private void setImage(final ImageView view, Guid userId, final int size){
        // Chooses the lookup by comparing the signed-in user's id with userId through equalsBy8. A
        // match uses the directory repository; otherwise an external-user detail request is made.
        // Both paths end by loading the portrait URL into the given view.
        if(DirectoryConfiguration.getUserId(this).equalsBy8(userId)){
            CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
                
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, size, size, "png");
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, view);
                }
                
                @Override
                public void onFailure() {
                    
                }
            });
        }else{
            GetExternalUserDetailItem detailItem = new GetExternalUserDetailItem(
                    DirectoryConfiguration.getUserId(this), userId, true);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(detailItem,
                    4, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                    DirectoryExternalUser user = ((GetExternalUserDetailItem) item).getOutput().externalUser;
                    String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, view);
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                    Logger.error("TaskLogAdapter",
                            "Failed to get user from GetExternalUserDetailItem");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Icon and text share one handler; avatar taps need a known user id; the title row opens
        // the task log.
        if(v.getId() == R.id.status || v.getId() == R.id.check_txt){
            responseToStatus();
        }else if(v.getId() == R.id.owner_avatar){
            if(!Guid.isNullOrEmpty(this.ownerId)){
                responseToClickAvatar(this.ownerId);
            }
        }else if(v.getId() == R.id.assignee_user_avatar){
            if(!Guid.isNullOrEmpty(this.assigneeUserId)){
                responseToClickAvatar(this.assigneeUserId);
            }
        }else if(v.getId() == R.id.task_title_rl){
            responseToClickTaskTitle();
        }
    }
    
    private void responseToStatus(){
        // Nothing is sent before the checkpoint has been found in the loaded task.
        if(this.checkPoint == null){
            return;
        }
        LoadingView.show(this, this);
        HttpEngine httpEngine = TaskForceApplication.getTaskForceEngine();
        if(httpEngine == null){
            this.showToast(R.string.operation_http_error);
            LoadingView.dismiss();
        }else{
            // The status is flipped locally before the request so that the request carries the new
            // value, and oldStatus is kept for rollback. For example, Checked becomes Unchecked
            // and is sent; a nonzero result code or a failure puts Checked back.
            TaskCheckPointStatus oldStatus = this.checkPoint.status;
            if(this.checkPoint.status == TaskCheckPointStatus.Checked){
                this.checkPoint.status = TaskCheckPointStatus.Unchecked;
            }else{
                this.checkPoint.status = TaskCheckPointStatus.Checked;
            }
            UpdateCheckPointsStatus updateCheckPointsStatus = new UpdateCheckPointsStatus(this.checkPoint, taskId);
            httpEngine.invokeAsync(updateCheckPointsStatus, 3, true, 
                    new HttpEngineHandleStatusCallBack(CheckpointDetailActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true){

                @Override
                public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean fromCache) {
                    LoadingView.dismiss();
                    UpdateCheckPointsStatus item = (UpdateCheckPointsStatus) invokeItem;
                    UpdateCheckPointsStatus.Result result = item.getOutput();
                    // Code 0 is the only success. The icon is redrawn only here, so a rejected or
                    // failed toggle leaves the icon unchanged.
                    if(result.code == 0){
                        showToast(R.string.operation_http_success);
                        if(checkPoint.status == TaskCheckPointStatus.Unchecked){
                            status.setBackgroundResource(R.drawable.checpoint_uncheck);
                        }else{
                            status.setBackgroundResource(R.drawable.checpoint_check);
                        }
                        // Copies the new status into the task's own list entry by id. This matters
                        // once the observer has replaced checkPoint and it is no longer that
                        // entry. The returned timestamp is stored on the task as well.
                        List<CheckPoint> checkPointList = generalTask.checkPoints;
                        for (CheckPoint checkPointItem : checkPointList) { 
                            if(checkPointItem.id.equals(checkPoint.id)){
                                checkPointItem.status = checkPoint.status;
                                break;
                            }
                        }
                        generalTask.timestamp = result.timestamp;
                        // Posts the updated checkpoint so that other screens can follow the
                        // change.
                        NotificationCenter.getInstance().postNotification(8252, checkPoint);
                    }else{
                        showToast(R.string.operation_http_error);
                        checkPoint.status = oldStatus;
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem invokeItem,
                        boolean fromCache) {
                    LoadingView.dismiss();
                    checkPoint.status = oldStatus;
                }});
        }
    }
    
    private void responseToClickAvatar(Guid clickUserId){
            // The dialog receives the clicked id as the UserId extra.
            Intent intent = new Intent(this, UserDetailDialog.class);
            intent.putExtra("UserId", clickUserId);
            this.startActivity(intent);
    }
    
    private void responseToClickTaskTitle(){
        // Ignored until the task has loaded; the log screen gets the task's id as taskId.
        if(generalTask != null){
            Intent intent = new Intent(this, TaskLogActivity.class);
            intent.putExtra("taskId", this.generalTask.id);
            this.startActivity(intent);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the flag and both registrations made in onCreate.
        AppConstants.IS_CHECKPOINT_DETAIL_GRID = false;
        NotificationCenter.getInstance().removeObserver(
                8250,
                updateCheckPointReceived);
        NotificationCenter.getInstance().removeObserver(
                8251,
                updateTaskReceived);
    }
    
    private Observer updateCheckPointReceived = new Observer() {

        @SuppressWarnings("unchecked")
        @Override
        public void update(Observable observable, Object data) {
            // Expects a non-empty List of CheckPointChange. The task id comes from the first
            // change only, so the whole batch is treated as one task's; a batch whose first change
            // names another task is ignored.
            if (data != null && data instanceof List<?>) {
                List<CheckPointChange> updateCheckpoints = (List<CheckPointChange>) data;
                if(!updateCheckpoints.isEmpty()){
                    Guid changeTaskId = updateCheckpoints.get(0).checkPoint.taskId;
                    if (generalTask != null && generalTask.id.equals(changeTaskId)) {
                        for (CheckPointChange item : updateCheckpoints) {
                            // only UPDATE changes update the shown checkpoint
                            if (item.type != CheckPointChangeType.UPDATE)
                                continue;
    
                            // The first UPDATE whose id matches replaces the shown checkpoint and
                            // redraws it; entries after it are not looked at.
                            if (checkPoint != null && checkPoint.id.equals(item.checkPoint.id)) {
                                checkPoint = item.checkPoint;
                                showCheckPointData();
                                return;
                            }
                        }
                    }
                }
            }
        }
    };
    
    private Observer updateTaskReceived = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only the title is refreshed from an updated task with the same id; the stored
            // generalTask is left as it was.
            if (data != null && data instanceof GeneralTask) {
                GeneralTask updateGeneralTask = (GeneralTask) data;
                if (generalTask != null && generalTask.id.equals(updateGeneralTask.id)) {
                    taskTitle.setText(updateGeneralTask.subject);
                }
            }
        }
    };
}
