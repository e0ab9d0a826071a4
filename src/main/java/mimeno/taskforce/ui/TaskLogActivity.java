/*
 * Runs a task's conversation screen: a header shows the owner and assignee avatars, checklist
 * progress and a status control, above a pull-to-refresh list of task logs and an input panel for
 * text, @mentions, GIFs, photos, files, audio and locations. Each outgoing log is built here,
 * added to the adapter as SENDING and handed to SendBox, whose onSendSuccessful or onSendFailed
 * callbacks then update that same log object on the UI thread. Task detail and log pages come from
 * HttpEngine calls; getTaskDetail replaces _generalTask, and checkTaskTimestampChanged reloads the
 * log list whenever the server timestamp moves. Status changes go through
 * UpdateTaskParticipantStatus and are written into _generalTask before showStatus redraws the
 * header. The mention list atLists holds character offsets into the input text, so every path that
 * inserts or deletes text must adjust it. Observers registered with NotificationCenter in onCreate
 * are removed under the same ids in onDestroy.
 */
package mimeno.taskforce.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.common.ActionBarStyle;
import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.common.ModuleApplication;
import mimeno.taskforce.ui.action.SendBox;
import mimeno.taskforce.ui.adapter.TaskLogAdapter;

import collaboration.common.PhotoOperation;
import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.common.view.ui.AudioRecordingView;
import collaboration.common.view.ui.OnInputViewSizeChangedListener;
import collaboration.common.view.ui.OnKeyboardOpenedListener;
import collaboration.common.view.ui.OnPhotoTakenListener;
import collaboration.common.view.ui.OnRecordCompletedListener;
import collaboration.common.view.ui.OnRequestRecordPermissionListener;
import collaboration.common.view.ui.OnSendButtonClickedListener;
import collaboration.infrastructure.AudioManager.BOAudioManager;
import collaboration.infrastructure.AudioManager.BOAudioManagerInterface;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.AppModuleUserBadge;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.at.AtInformationEntity;
import collaboration.infrastructure.ui.at.AtUsersEntity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.externaluser.ExternalUserDetailDialog;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.FileShareDialog;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.garmedor.taskforce.AttachmentExtension;
import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogSendStatus;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskParticipantStatus;
import com.garmedor.taskforce.httpinvokeitems.ExportTaskLog;
import com.garmedor.taskforce.httpinvokeitems.GetAppModuleUserBadges;
import com.garmedor.taskforce.httpinvokeitems.GetTaskDetail;
import com.garmedor.taskforce.httpinvokeitems.GetTaskLogList;
import com.garmedor.taskforce.httpinvokeitems.MarkTaskRead;
import com.garmedor.taskforce.httpinvokeitems.UpdateTaskParticipantStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements BOAudioManagerInterface so the audio manager can ask this screen to register or
 * unregister the proximity sensor, and OnSendingCompleted so SendBox can report the outcome of
 * each log sent from here.
 */
public class TaskLogActivity extends BaseActivity implements BOAudioManagerInterface, OnSendingCompleted
{

   /**
    * Set to the running instance in onCreate. Asynchronous callbacks test it for null before
    * touching views, and several dialogs, toasts and intents use it as their Context.
    */
   public static TaskLogActivity mActivity;

   private PullToRefreshListView _tasklogList;

   private AudioRecordingView audioRecordingView;

   private BOAudioManager _boAudioManager;

   private TaskLogAdapter adapter;

   /**
    * Shared with the adapter, so attachment downloads for this task's logs all go through one
    * pool.
    */
   private DownloadPool downloadPool;

   /**
    * Latest badge data for the task's participants, filled by the request chained inside
    * getTaskDetail; the adapter receives the ids of the users who hold badges.
    */
   private GetAppModuleUserBadges.AppModuleUserBadges appModuleUserBadges;

   /**
    * Request codes that onActivityResult dispatches on through one if/else chain. They must stay
    * distinct from each other, from 555 used for the checklist screen, and from the PhotoUtility
    * and AudioRecordingView codes handled in that chain.
    */
   private final int AT_PICK_ACTIVITY_CODE = 0x75;
   private final int UPDATE_TASK_STATUS_DONE = 0x78;
   private final int REQUEST_CODE_TASK_DETAIL = 0x82;

   /**
    * Roles of the signed-in user in this task. They are first taken from the participants list or
    * the intent extras in onCreate, then recomputed from the owner and assignee ids each time
    * getTaskDetail succeeds. showStatus reads them to decide who gets the action button.
    */
   private boolean isOwner;
   private boolean isAssignee;
   /**
    * Passed through unchanged to TaskDetailActivity.
    */
   private boolean _isFromComplementList = false;
   /**
    * Avatar edge length in pixels (50dp), computed in onCreate and used when requesting portraits
    * of internal users.
    */
   private int size;

   private GeneralTask _generalTask;
   /**
    * Created while the activity is being constructed, on the UI thread, so the SendBox callbacks
    * posted through it run there.
    */
   private Handler _handler = new Handler();
   /**
    * Unread count handed in by the caller. A cached first page triggers a mark-read only while
    * this is above zero; it is set to zero once a mark-read request goes out, and goBack returns
    * its current value.
    */
   private long _originUnreadLogCount = 0;
   /**
    * True when the intent carries the "Moss" extra. In that case onCreate sends the shared file,
    * and goBack returns to the main activity instead of finishing with a result.
    */
   private boolean isFromShare = false;
   /**
    * Whether the award badge animation has already been opened;
    * if it has, don't open it again.
    */
   private boolean isAwardBadgeAnimation = false;

   private LinearLayout linearLayout;
   /**
    * Keeps the log list 75dp shorter than the height the input view reports. Example: at density
    * 2, dp75 is 150px, so a reported height of 1000 gives a list height of 850. The layout is
    * reapplied, and the list scrolled to the end, only when that target differs from the current
    * height. This avoids repeated layout passes for the same size.
    */
   OnInputViewSizeChangedListener inputViewSizeChangedListener = new OnInputViewSizeChangedListener()
   {
      @Override
      public void onChanged(boolean needRefresh, int height)
      {
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _tasklogList
               .getLayoutParams();

         int dp75 = DensityUtils.dp2px(75);
         if (height - dp75 != params.height)
         {
            params.height = height - dp75;
            _tasklogList.setLayoutParams(params);
            scrollMyListViewToBottom(_tasklogList);
         }
      }
   };

   private ArrayList<AtUsersEntity> atLists = new ArrayList<AtUsersEntity>();

   public static final int REQUEST_CODE_RETURN_FROM_LOG_ACTIVITY = 500;
   // ---------------Schedule------------------
   private BitmapMemoryImageView avatarOwner;
   /**
    * Background ring behind each avatar; setImage chooses an internal-user or external-user
    * background for it.
    */
   private ImageView avatarOwnerBg;
   private BitmapMemoryImageView avatarAssignee;
   private ImageView avatarAssigneeBg;

   /**
    * Action button, shown only when the signed-in user's role lets them move the task forward. Its
    * click handler in initTaskLogView branches on _generalTask.status.
    */
   private Button btnTaskStatus;

   /**
    * Header container located in initTaskLogView; all the header views below are looked up inside
    * it.
    */
   private View wizardPagerGroup;
   private View tvScheduleGroup;

   private TextView tvScheduleCount;
   private TextView tvScheduleSum;

   private ImageView imageTaskStatus;
   private TextView tvTaskStatus;
   private ImageView imageSchedule;
   /**
    * Clock icon set by setCheckPointClockViewStatus. It gets the delay background when any
    * relevant checkpoint is late, the good background otherwise, and is hidden when no checkpoint
    * has a due time.
    */
   private ImageView mImageViewClock;

   // ---------------Schedule------------------
   private Dialog dlg;
   /**
    * Created lazily on the first record-permission request; onRequestPermissionsResult forwards
    * results only once it exists.
    */
   private PermissionHelper permissionHelper;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Setup order matters: the task, or a stub built from the taskId extra, must exist before
      // Attachment.initialize, the adapter and the first requests, because each of them reads
      // _generalTask.id. The intent therefore has to carry either a generalTask parcelable or a
      // taskId.
      super.onCreate(savedInstanceState);
      photoOperation = new PhotoOperation(this);
      mActivity = this;
      // Forces the window to fill the screen at full opacity, whatever the theme sets.
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.alpha = 1.0f;
      getWindow().setAttributes(lp);
      // imageUri is restored here because a camera capture can outlive this instance; the
      // REQUEST_TAKE_PHOTO branch of onActivityResult reads it.
      if (savedInstanceState != null)
      {
         if (savedInstanceState.containsKey("ImageUri"))
            imageUri = (Uri) savedInstanceState.getParcelable("ImageUri");
      }
      setAbContentView(R.layout.tasklog_view);
      // The guide page is shown while the userGuideTaskList preference is false. It is skipped
      // when no preference map is available.
      if (CollaborationHeart.getUserPreferencesMap(this) != null && !CollaborationHeart.getUserPreferencesMap(this).getBoolean("userGuideTaskList"))
      {
         Intent intent = new Intent(this, GuidePageActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.putExtra("GuideType", "userGuideTaskList");
         startActivity(intent);
      }
      size = DensityUtils.dp2px(50);
      String taskTitle = this.getResources().getString(R.string.task_log_title);

      Bundle bundle = getIntent().getExtras();

      if (bundle != null)
      {
         _generalTask = (GeneralTask) bundle.getParcelable("generalTask");
         _originUnreadLogCount = bundle.getLong("originUnreadLogCount");
         if (_generalTask != null)
         {
            // Matches the signed-in user's id against each participant; both flags can become true
            // when the user holds both roles.
            for (TaskParticipant taskParticipant : _generalTask.participants)
            {
               if (taskParticipant.userId.equals(DirectoryConfiguration.getUserId(this)))
               {
                  if (taskParticipant.role.equals(TaskParticipantRole.OWNER))
                  {
                     isOwner = true;
                  }
                  if (taskParticipant.role.equals(TaskParticipantRole.ASSIGNEE))
                  {
                     isAssignee = true;
                  }
               }
            }
         }
         else
         {
            // Without a parcelled task, a stub holding only the id and the current time is built.
            // getTaskDetail fills in the rest, and until then the role flags come from the extras.
            _generalTask = new GeneralTask();
            _generalTask.id = (Guid) bundle.getSerializable("taskId");
            _generalTask.timestamp = new Date();

            isAssignee = bundle.getBoolean("isAssignee", false);
            isOwner = bundle.getBoolean("isOwner", false);
         }
         // A share arrives with the "Moss" extra. The share dialog is shown right away, and the
         // file itself is sent further down, once the list and the input view are ready.
         if (getIntent().hasExtra("Moss"))
         {
            isFromShare = true;
            Intent intent = new Intent();
            intent.putExtra("ShareToActivity", true);
            showDialogShare(intent);

         }
         _isFromComplementList = bundle.getBoolean("isFromComplementList", false);
      }
      AbTitleBar mAbTitleBar = this.getTitleBar();

      mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
      mAbTitleBar.setTitleText(taskTitle);
      mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
      mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
      mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
      // -----------------------------
      mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            goBack();
         }
      });

      // Overflow icon in the title bar that opens the detail, copy and export menu;
      // isFastDoubleClick filters out repeated taps.
      ImageView settingIcon = new ImageView(mActivity);
      settingIcon.setImageResource(R.drawable.ic_task_setting_more);
      settingIcon.setPadding(0, DensityUtils.dp2px(20), DensityUtils.dp2px(20), DensityUtils.dp2px(20));
      mAbTitleBar.clearRightView();
      mAbTitleBar.addRightView(settingIcon);
      settingIcon.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (!Utils.isFastDoubleClick())
            {
               showPopupWindow();
            }
         }
      });

      // -----------------------------

      Attachment.initialize(AttachmentDirectory.getTaskForceAttachmentDir(_generalTask.id));
      // Attachment storage is pointed at this task's folder before the adapter or any send builds
      // attachment paths.
      downloadPool = new DownloadPool(this, 128);

      initTaskLogView();

      View homeView = findViewById(R.id.log_home);
      _tasklogList = (PullToRefreshListView) findViewById(R.id.tasklog_list);
      // ALWAYS_SCROLL keeps the list pinned to the newest row as rows are added. Pull-down
      // switches it to NORMAL, and scrollMyListViewToBottom switches it back.
      _tasklogList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
      audioRecordingView = (AudioRecordingView) findViewById(R.id.input_view);
      audioRecordingView.setSendButtonBackgroundResource(R.drawable.task_ww_send_button_selector);
      audioRecordingView.getSendEdit().setHint(R.string.sent_edit_hint);
      // Starts with the keyboard treated as closed. The keyboard listener below repeats this call
      // with true or false as the keyboard opens and closes, and each call may resize the list
      // through inputViewSizeChangedListener.
      audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
      if (TaskForceApplication.moduleApplicationInstance != null)
         audioRecordingView.allowedFileMaxSize = TaskForceApplication.moduleApplicationInstance.attachementMaxSize;

      audioRecordingView.setActions(true, false, true, false, false);
      audioRecordingView.setOnClickIssueMedalListener(new AudioRecordingView.OnClickLssueMedalListener()
      {
         @Override
         public void onIssueMedal()
         {
            startSelectTaskMemberActivity();
         }
      });
      audioRecordingView.setOnGifSelectedListener(new OnEmojiSelectedListener()
      {
         @Override
         public void onEmojiDeleted()
         {

         }

         @Override
         public void onEmojiSelected(Emoji emoji)
         {
            sendGifAttachment(emoji.sourcePath);
         }
      });
      audioRecordingView.setOnKeyboardOpenedListener(new OnKeyboardOpenedListener()
      {
         @Override
         public void open(int height)
         {
            audioRecordingView.resizeInputViewHeight(true, inputViewSizeChangedListener);
         }

         @Override
         public void close(int height)
         {
            audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
         }
      });
      // The camera target is remembered so the REQUEST_TAKE_PHOTO result can find the captured
      // file; onSaveInstanceState keeps it across recreation.
      audioRecordingView.setOnPhotoTakenListener(new OnPhotoTakenListener()
      {
         @Override
         public void takePhoto(Uri uri)
         {
            imageUri = uri;
         }
      });
      audioRecordingView.setOnRecordCompletedListener(new OnRecordCompletedListener()
      {
         @Override
         public void sendRecord(String recordFilePath, float duration)
         {
            sendRecordAudio(recordFilePath, duration);
         }
      });
      audioRecordingView.set_onRequestRecordPermissionListener(new OnRequestRecordPermissionListener()
      {
         @Override
         public void requestRecordPermission()
         {
            checkRecordAudioPermission();
         }
      });
      audioRecordingView.setOnSendButtonClickedListener(new OnSendButtonClickedListener()
      {

         @Override
         public void onClicked(View sendButton, String sendTextString)
         {
            // With no pending mentions the text goes out as a plain log; otherwise sendAtMessage
            // attaches the mention metadata.
            if (atLists.isEmpty())
            {
               createTaskLogAndSend(sendTextString, null, "", "", 0, 0, 0);
            }
            else
            {
               sendAtMessage(sendTextString);
            }
         }
      });
      audioRecordingView.setInputPartBackgroundColor(Color.parseColor("#EBEBEB"));
      audioRecordingView.setInputAudioButtonTextColor(getResources().getColor(R.color.task_input_text_color));
      audioRecordingView.setActionBarStyle(ActionBarStyle.iTask);

      final LayoutInflater inflater = LayoutInflater.from(this);
      inflater.inflate(R.layout.show_guesture_imageview, (ViewGroup) homeView);

      linearLayout = (LinearLayout) findViewById(R.id.layout);

      adapter = new TaskLogAdapter(this, _generalTask.id, _generalTask, this, downloadPool, linearLayout,
            DensityUtils.dp2px(100));

      _tasklogList.setAdapter(adapter);

      // Pull-down loads the next page from the server offset held by the adapter instead of
      // restarting at zero. Pull-up does nothing.
      _tasklogList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
      {

         @Override
         public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
         {
            // Normal transcript mode stops the list from jumping to the bottom while the loaded
            // page is inserted.
            _tasklogList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            updateLogs(false, false, _generalTask.id);
         }

         @Override
         public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
         {
         }
      });
      audioRecordingView.getSendEdit().setOnKeyListener(sendEditOnKeyListener);
      audioRecordingView.addTextChangedListener(textWatcher);
      adapter.setReceiveUserOnLongClickListener(receiveUserOnLongClickListener);
      ModuleApplication.clearTaskForceNotification(this.getApplicationContext());
      // Task detail and the first log page are requested together. The detail call with updateLog
      // false does not reload the logs itself.
      getTaskDetail(true, false);
      updateLogs(true, true, _generalTask.id);
      _boAudioManager = new BOAudioManager(this);
      View cover = findViewById(R.id.tasklog_list_cover);
      // Touches on the cover above the list close the input panel. Returning false lets the touch
      // continue to the views underneath.
      cover.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent)
         {
            audioRecordingView.closeWithoutAnimation();
            return false;
         }
      });
      // A shared file is copied into the task attachment folder under a new id and sent right
      // away; if the copy fails, nothing is sent.
      if (isFromShare)
      {
         String filePath = getIntent().getStringExtra("filePath");
         String shareFileName = getIntent().getStringExtra("shareFileName");

         File file = new File(filePath);

         Guid fileNewId = Guid.newGuid();

         String mimeType = AttachmentExtension.getMimeType(shareFileName);
         String attachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, fileNewId.toString());
         File attachmentFile = new File(attachmentPath);
         try
         {
            StorageUtility.copyFile(file, attachmentFile);
            createTaskLogAndSend("", fileNewId, mimeType, shareFileName, 0, 0, 0);
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // These five registrations are undone one for one in onDestroy. The observer fields are
      // initialised while the object is constructed, so they already exist here even though they
      // are declared further down.
      NotificationCenter.getInstance().addObserver(520, observerRefreshTaskLog);
      NotificationCenter.getInstance().addObserver(522, observerRefreshTaskDetail);
      NotificationCenter.getInstance().addObserver(8278,
            observerAwardBadgeSuccessSendTaskLog);
      NotificationCenter.getInstance().addObserver(8283,
            observerAwardBadgeSuccessSendAttachment);
      NotificationCenter.getInstance().addObserver(8231,
            observerUpdateTaskStatusWithStart);

      // When the module may not be used, an expiry dialog is shown; getTaskDetail's cache-failure
      // path checks the same condition before it shows the spinner.
      if (!AppProfileUtils.allowCreatingMoudle(this, TaskForceApplication.taskForceAppId))
      {
         DialogUtility.showExpiredDialog(this);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults)
   {
      // Results that arrive before checkRecordAudioPermission has created the helper are dropped.
      if (permissionHelper != null)
      {
         permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   private void checkRecordAudioPermission()
   {
      // Requests RECORD_AUDIO through the helper. A plain decline shows a toast; a decline that
      // needs an explanation shows a dialog whose button repeats the request; a permanent decline
      // shows a dialog whose button opens the app settings. The helper and its callback are built
      // only once, so later calls reuse the first callback.
      if (permissionHelper == null)
      {
         permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback()
         {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName)
            {

            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName)
            {
               showToast(R.string.why_need_record_audio_permission);
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName)
            {

            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName)
            {
               // Any loading overlay is dismissed so it does not sit over the permission dialog.
               LoadingView.dismiss();
               AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(TaskLogActivity.this,
                     getString(R.string.permission_request_title),
                     getString(R.string.permission_allow_prompt),
                     getString(R.string.why_need_record_audio_permission),
                     new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           permissionHelper.requestAfterExplanation(permissionName);
                        }
                     });

               if (!alertDialog.isShowing())
               {
                  alertDialog.show();
               }
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName)
            {
               LoadingView.dismiss();
               AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(TaskLogActivity.this, getString(R.string.permission_request_title), getString(R.string.permission_allow_prompt), getString(R.string.why_need_record_audio_permission), new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     permissionHelper.openSettingsScreen();
                  }
               });

               if (!alertDialog.isShowing())
               {
                  alertDialog.show();
               }
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permissionName)
            {

            }
         });
      }

      permissionHelper.setForceAccepting(false).request("android.permission.RECORD_AUDIO");

   }

   private void startSelectTaskMemberActivity()
   {
      // Opens member selection for issuing a badge, offering only participants whose id passes
      // corporationId.equalsBy16. The task id is passed both as taskId and as taskLogId.
      ArrayList<Guid> userIds = new ArrayList<Guid>();
      Guid corporationId = DirectoryConfiguration.getCorporationId(this);

      for (TaskParticipant participant : _generalTask.participants)
      {
         if (corporationId.equalsBy16(participant.userId))
         {
            userIds.add(participant.userId);
         }
      }

      Intent intent = new Intent(TaskLogActivity.this, SelectTaskMemberActivity.class);
      intent.putExtra("IsOwner", isOwner);
      intent.putExtra("taskParticipant", userIds);
      intent.putExtra("taskId", _generalTask.id);
      intent.putExtra("taskLogId", _generalTask.id);
      intent.putExtra("Title", _generalTask.subject);
      startActivity(intent);
   }


   private void showPopupWindow()
   {
      // Builds a new popup on each call, focusable and closed by outside touches. It is placed 5dp
      // from the right edge, with its top at the title bar's bottom: the bar's y position in the
      // window plus its height. Each item first dismisses the popup, then acts.
      View view = View.inflate(mActivity, R.layout.task_log_title_bar_right_detail, null);
      final PopupWindow mPopupWindow = new PopupWindow(view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

      // Setting a background drawable together with setOutsideTouchable lets a tap outside the
      // popup dismiss it.
      mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      mPopupWindow.setOutsideTouchable(true);
      mPopupWindow.setTouchable(true);
      mPopupWindow.setFocusable(true);

      int[] locations = new int[2];
      getTitleBar().getLocationInWindow(locations);
      mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, DensityUtils.dp2px(5), locations[1]
            + getTitleBar().getHeight());

      mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
      {
         @Override
         public void onDismiss()
         {
         }
      });

      view.findViewById(R.id.tv_detail).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (!Utils.isFastDoubleClick())
            {
               if (mPopupWindow != null && mPopupWindow.isShowing())
               {
                  mPopupWindow.dismiss();
               }
               // The detail screen is opened for a result. The REQUEST_CODE_TASK_DETAIL branch of
               // onActivityResult either finishes this screen after a deletion or replaces
               // _generalTask with the edited task.
               Intent intent = new Intent(TaskLogActivity.this, TaskDetailActivity.class);
               intent.putExtra("generalTask", _generalTask);
               intent.putExtra("isFromComplementList", _isFromComplementList);
               startActivityForResult(intent, REQUEST_CODE_TASK_DETAIL);
            }
         }
      });

      view.findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (!Utils.isFastDoubleClick())
            {
               if (mPopupWindow != null && mPopupWindow.isShowing())
               {
                  mPopupWindow.dismiss();
               }
               // The copy prefills NewTaskActivity with the assignee, the observer ids as strings,
               // subject, content, the due date as yyyy-MM-dd HH:mm, the timestamp in milliseconds
               // and, when present, the checklist as JSON.
               Intent intent = new Intent(TaskLogActivity.mActivity, NewTaskActivity.class);
               Bundle bundle = new Bundle();

               Guid assigneeId = _generalTask.getAssigneeUserId();
               bundle.putSerializable("assigneeId", assigneeId);
               ArrayList<String> observerStringIds = new ArrayList<String>();
               List<Guid> observerIds = _generalTask.getActualObserverIds();
               for (Guid id : observerIds)
                  observerStringIds.add(id.toString());

               bundle.putStringArrayList("observerStringIds", observerStringIds);
               bundle.putSerializable("taskId", _generalTask.id);
               intent.putExtras(bundle);
               intent.putExtra("isCopyTask", true);
               intent.putExtra("title", _generalTask.subject);
               intent.putExtra("content", _generalTask.content);
               intent.putExtra("dateTime", DateTimeUtility.getDateTimeString(_generalTask.dueDate, "yyyy-MM-dd HH:mm"));
               intent.putExtra("timestamp", _generalTask.timestamp.getTime());
               if (_generalTask.checkPoints != null)
               {
                  JsonWriter writer = new JsonWriter();
                  CheckPoint.serialize(writer, _generalTask.checkPoints, CheckPoint._format);
                  intent.putExtra("checkPoints", writer.close());
               }
               startActivity(intent);
            }
         }
      });

      view.findViewById(R.id.tv_export).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (!Utils.isFastDoubleClick())
            {
               if (mPopupWindow != null && mPopupWindow.isShowing())
               {
                  mPopupWindow.dismiss();
               }
               respondsToExportLogs();
            }
         }
      });
   }

   private File createHtmlFile(String body)
   {
      // Wraps the exported HTML body in a minimal UTF-8 document and writes it to the app's
      // external temp folder. It returns null only when external storage is not mounted, after
      // showing a toast. If writing fails, the stack trace is printed and the File object is still
      // returned.
      File file = null;
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
         // 准备要写入的文件
         File tempFolder = new File(CollaborationHeart.getAppStorage().getExternalTempPath());

         if (!tempFolder.exists())
         {
            tempFolder.mkdirs();
         }

         // The name is the localised export prefix, a yyyy_MM_dd_hh_mm_ss stamp and ".html", so
         // names differ from one second to the next.
         String fileName = this.getString(R.string.task_log_export_filename) + DateFormat.format("yyyy_MM_dd_hh_mm_ss",
               System.currentTimeMillis()).toString();
         fileName = fileName + ".html";

         file = new File(tempFolder, fileName);

         // %1$s is replaced by the body through String.format. Format arguments are not themselves
         // parsed, so any percent signs in the body are inserted literally.
         String head = "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><head/><body>%1$s</body></html>";

         String html = String.format(head, body);

         // 写入数据到文件
         FileOutputStream out;
         try
         {
            out = new FileOutputStream(file);

            // getBytes uses the platform default charset, which is UTF-8 on Android. That matches
            // the charset declared in the meta tag.
            byte[] data = html.getBytes();
            out.write(data);
            out.close();
         }
         catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      else
      {
         Toast.makeText(this, R.string.task_log_export_no_external_storage, Toast.LENGTH_SHORT).show();
      }

      return file;

   }

   private void respondsToExportLogs()
   {
      // Asks the server for the task's log export. On code 0 it writes the returned LogRecords to
      // an HTML file and opens an email intent with that file and a subject made of the prefix and
      // the task subject. Any other code shows a failure toast, and a request failure only hides
      // the spinner.
      ExportTaskLog item = new ExportTaskLog(_generalTask.id, _generalTask.timestamp,
            8);

      HttpEngine taskForceEngine = TaskForceApplication.getTaskForceEngine();
      LoadingView.show(this, this);

      taskForceEngine.invokeAsync(item, 3, true,
            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
            {
               @Override
               public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
               {
                  if (_generalTask == null || this == null)
                     return;

                  LoadingView.dismiss();

                  ExportTaskLog.Result result = ((ExportTaskLog) item).getOutput();

                  if (result.code == 0)
                  {
                     File file = createHtmlFile(result.LogRecords);
                     if (file != null)
                     {
                        String subject = getString(R.string.task_log_export_subject_prefix) + _generalTask.subject;
                        Intent intent = SystemUtility.createSendEmailIntent(TaskLogActivity.this, "", subject, file.getPath());
                        startActivity(intent);
                     }
                  }
                  else
                  {
                     Toast.makeText(TaskLogActivity.mActivity, R.string.task_log_export_failed, Toast.LENGTH_SHORT).show();
                  }
               }

               @Override
               public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
               {
                  LoadingView.dismiss();
               }

            });

   }

   /**
    * 加载动态外部人员任务标识
    *
    * @param generalTask generalTask
    */
   private void initExternalUserTaskHint(final GeneralTask generalTask)
   {
      if (generalTask != null)
      {
         final LinearLayout rl = (LinearLayout) findViewById(R.id.rl_external_user_flag);
         if (rl != null)
         {
            rl.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  rl.setVisibility(View.GONE);
               }
            });
            // The banner is visible only when the task counts as an external-user task for the
            // signed-in user, and an analytics event is logged each time it is shown. Tapping
            // hides it until the next detail response.
            if (generalTask.isExternalUserTask(DirectoryConfiguration.getUserId(mContext)))
            {
               rl.setVisibility(View.VISIBLE);
               MobclickAgent.onEvent(mActivity, getString(R.string.Home_iTask_External_Task));
            }
            else
            {
               rl.setVisibility(View.GONE);
            }
         }
      }
   }

   private void initTaskLogView()
   {
      // Looks up the header views and wires their clicks. onCreate calls this before the adapter
      // and requests are set up, so the views exist when the first detail response calls
      // showStatus and setCheckPointsCount.
      wizardPagerGroup = findViewById(R.id.task_log_layout_group);
      tvScheduleCount = (TextView) wizardPagerGroup.findViewById(R.id.task_schedule_count);
      tvScheduleSum = (TextView) wizardPagerGroup.findViewById(R.id.task_schedule_sum);
      imageSchedule = (ImageView) wizardPagerGroup.findViewById(R.id.image_task_schedule);
      mImageViewClock = (ImageView) wizardPagerGroup.findViewById(R.id.image_view_clock);

      tvTaskStatus = (TextView) wizardPagerGroup.findViewById(R.id.tv_task_status);
      btnTaskStatus = (Button) wizardPagerGroup.findViewById(R.id.btn_task_status);

      avatarAssignee = (BitmapMemoryImageView) wizardPagerGroup.findViewById(R.id.avatar_assignee);
      avatarAssigneeBg = (ImageView) wizardPagerGroup.findViewById(R.id.avatar_assignee_bg);
      avatarOwner = (BitmapMemoryImageView) wizardPagerGroup.findViewById(R.id.avatar_owner);
      avatarOwnerBg = (ImageView) wizardPagerGroup.findViewById(R.id.avatar_owner_bg);
      tvScheduleGroup = wizardPagerGroup.findViewById(R.id.task_schedule_group);

      imageTaskStatus = (ImageView) wizardPagerGroup.findViewById(R.id.image_task_status);
      findViewById(R.id.schedule_group).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (_generalTask != null && _generalTask.participants != null)
            {
               if (!Utils.isFastDoubleClick())
               {
                  Guid userId = DirectoryConfiguration.getUserId(TaskLogActivity.this);
                  // The checklist screen opens for the owner or the assignee, or for anyone once
                  // the task has checkpoints. Result code 555 brings the edited checklist back.
                  if (_generalTask.isAssignee(userId) || _generalTask.isOwner(userId) ||
                      (_generalTask.checkPoints != null && _generalTask.checkPoints.size() > 0))
                  {
                     Intent intent = new Intent(TaskLogActivity.this, CheckPointListActivity.class);
                     intent.putExtra("generalTask", _generalTask);
                     intent.putExtra("isTaskLogActivity", true);
                     if (_generalTask.checkPoints != null && _generalTask.checkPoints.size() > 0)
                     {
                        JsonWriter writer = new JsonWriter();
                        CheckPoint.serialize(writer, _generalTask.checkPoints, CheckPoint._format);
                        intent.putExtra("checkPoints", writer.close());
                     }
                     // The timestamp is passed as a Date here, whereas the copy-task path passes
                     // milliseconds.
                     intent.putExtra("timestamp", _generalTask.timestamp);
                     Bundle bundle = new Bundle();
                     bundle.putSerializable("taskId", _generalTask.id);
                     intent.putExtras(bundle);
                     startActivityForResult(intent, 555);
                     overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
                  }
               }
            }
         }
      });

      btnTaskStatus.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Dispatches on the task status. CREATED starts the task, ONGOING asks for
            // confirmation before completing, and COMPLETED opens the check/redo/cancel chooser;
            // other statuses do nothing. showStatus shows the button only to the role that can
            // act, so status and role flags together decide who reaches each branch.
            if (!Utils.isFastDoubleClick())
            {
               if (_generalTask.status == GeneralTaskStatus.CREATED)
               {
                  startTask();
               }
               else if (_generalTask.status == GeneralTaskStatus.ONGOING)
               {
                  DialogUtility.showPositiveNegativeAlertDialog(mContext,
                        R.string.dialog_task_complete_message, R.string.dialog_task_complete_positive, R.string.cancel, new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              if (!Utils.isFastDoubleClick())
                              {
                                 completed();
                              }
                           }
                        });
               }
               else if (_generalTask.status == GeneralTaskStatus.COMPLETED)
               {
                  close();
               }
            }
         }
      });

      avatarOwner.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // If the signed-in user's id equalsBy8 the owner id, the badge dialog opens; otherwise
            // the external user detail dialog opens.
            if (DirectoryConfiguration.getUserId(mContext).equalsBy8(_generalTask.getOwnerUserId()))
            {
               startUserBadgeDialog(_generalTask, _generalTask.getOwnerUserId());
            }
            else
            {
               startExternalUserDetailDialog(_generalTask.getOwnerUserId());
            }
         }
      });

      avatarAssignee.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (DirectoryConfiguration.getUserId(mContext).equalsBy8(_generalTask.getAssigneeUserId()))
            {
               startUserBadgeDialog(_generalTask, _generalTask.getAssigneeUserId());
            }
            else
            {
               startExternalUserDetailDialog(_generalTask.getAssigneeUserId());
            }
         }
      });
   }

   private void startUserBadgeDialog(GeneralTask generalTask, Guid userId)
   {
      // IsOwner tells the badge dialog whether the signed-in user owns the task, whichever user's
      // badges are shown. Example: an assignee tapping their own avatar sends UserId as themselves
      // and IsOwner as false.
      boolean isOwner;
      if (DirectoryConfiguration.getUserId(mActivity).equals(generalTask.getOwnerUserId()))
      {
         isOwner = true;
      }
      else
      {
         isOwner = false;
      }
      Intent intent = new Intent(this, UserBadgeDialog.class);
      intent.putExtra("TaskLogId", generalTask.id);
      intent.putExtra("UserId", userId);
      intent.putExtra("IsOwner", isOwner);
      intent.putExtra("Title", generalTask.subject);
      startActivity(intent);
   }

   private void startExternalUserDetailDialog(Guid userId)
   {
      Intent intent = new Intent(mActivity, ExternalUserDetailDialog.class);
      intent.putExtra("UserId", userId);
      startActivity(intent);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      // imageUri is saved so that a camera result delivered to a recreated activity still finds
      // its file.
      outState.putParcelable("ImageUri", imageUri);
      super.onSaveInstanceState(outState);
   }

   public PullToRefreshListView getListView()
   {
      return _tasklogList;
   }

   private void sendGifAttachment(String filePath)
   {
      // Copies the emoji's GIF into the task attachment folder under a new id, then sends it as a
      // log with the collaboration GIF mime type and the source file's name. Any failure is logged
      // and nothing is sent.
      Guid id = Guid.newGuid();
      File srcFile = new File(filePath);
      String mimeType = "image/collaboration.gif";
      try
      {
         String attachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, id.toString());
         File attachmentFile = new File(attachmentPath);
         StorageUtility.copyFile(srcFile, attachmentFile);
         createTaskLogAndSend("", id, mimeType, srcFile.getName(), 0, 0, 0);
      }
      catch (Exception e)
      {
         Logger.error("MessageListActivity", "Failed to get gif stream", e);
      }
   }

   private void completed()
   {
      // Marks the signed-in user's assignee status as COMPLETED. On success the local status and
      // header change first. The returned timestamp, when present, may reload the logs and sets
      // completedDate, converted from UTC to local time. Calendar-grid builds also post 8277 with
      // the task.
      LoadingView.show(this, this, R.string.dialog_text_commit);

      UpdateTaskParticipantStatus item = new UpdateTaskParticipantStatus(_generalTask.id,
            TaskParticipantRole.ASSIGNEE, DirectoryConfiguration.getUserId(this), TaskParticipantStatus.COMPLETED);

      TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true,
            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
            {
               @Override
               public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
               {
                  LoadingView.dismiss();

                  _generalTask.status = GeneralTaskStatus.COMPLETED;
                  showStatus(GeneralTaskStatus.COMPLETED.value());

                  String timestamp = ((UpdateTaskParticipantStatus) item).getOutput();
                  if (!TextUtils.isEmpty(timestamp))
                  {
                     try
                     {
                        java.util.Date completedDate = DateTimeUtility.covertStringToDate(timestamp);
                        long newTimestamp = completedDate.getTime();
                        checkTaskTimestampChanged(newTimestamp, false);
                        _generalTask.completedDate = DateTimeUtility.convertUtcToLocal(completedDate);
                        if (AppConstants.IS_CALENDAR_GRID)
                           NotificationCenter.getInstance().postNotification(
                                 8277, _generalTask);
                     }
                     catch (Exception e)
                     {
                        Logger.error("TaskLogActivity", "Deserialize timestamp failed", e);
                     }
                  }
               }

               @Override
               public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
               {
                  // A failure on the cached copy leaves the spinner up; only a non-cache failure
                  // dismisses it.
                  if (!isCache)
                     LoadingView.dismiss();
               }
            });
   }

   private void close()
   {
      // Offers three choices for a COMPLETED task. Check opens UpdateTaskStatusActivity for a
      // result, redo reopens the task through updateParticipantStatus, and cancel only dismisses.
      // dlg is kept in a field so the item handler can dismiss its own dialog.
      String[] chooseStr = { this.getString(R.string.task_log_choose_dialog_check),
            this.getString(R.string.task_log_choose_dialog_redo), this.getString(R.string.task_log_choose_dialog_cancel) };

      dlg = DialogUtility.showChooseDialog(mContext, chooseStr, new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            switch (position)
            {
               case 0:
               {
                  Intent intent = new Intent(TaskLogActivity.this, UpdateTaskStatusActivity.class);
                  Bundle bundle = new Bundle();
                  bundle.putSerializable("taskId", _generalTask.id);
                  intent.putExtras(bundle);
                  intent.putExtra("timestamp", _generalTask.timestamp);
                  startActivityForResult(intent, UPDATE_TASK_STATUS_DONE);
                  dlg.dismiss();
               }
               break;
               case 1:
               {
                  updateParticipantStatus();
                  dlg.dismiss();
               }
               break;
               // Cancel dismisses the dialog and then runs on into the empty default branch, which
               // has no further effect.
               case 2:
               {
                  dlg.dismiss();
               }
               default:
               {

               }
               break;
            }
         }
      });
   }

   private void updateParticipantStatus()
   {
      // Sets the assignee back to STARTED, which becomes ONGOING locally. closedDate is rewritten
      // from the returned timestamp. When no timestamp comes back, the zero passed to
      // checkTaskTimestampChanged leaves the logs untouched.
      LoadingView.show(this, this);

      UpdateTaskParticipantStatus item = new UpdateTaskParticipantStatus(_generalTask.id,
            TaskParticipantRole.ASSIGNEE, _generalTask.getAssigneeUserId(), TaskParticipantStatus.STARTED);
      TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true,
            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
            {
               @Override
               public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
               {
                  _generalTask.status = GeneralTaskStatus.ONGOING;
                  showStatus(GeneralTaskStatus.ONGOING.value());

                  String timestamp = ((UpdateTaskParticipantStatus) item).getOutput();
                  if (!TextUtils.isEmpty(timestamp))
                  {
                     try
                     {
                        long timeStamp = DateTimeUtility.covertStringToDate(timestamp).getTime();
                        checkTaskTimestampChanged(timeStamp, false);
                        // update taskforce closetime
                        _generalTask.closedDate = DateTimeUtility.convertUtcToLocal(new Date(timeStamp));
                     }
                     catch (Exception e)
                     {
                        Logger.error("TaskLogActivity", "Deserialize timestamp failed", e);
                     }
                  }
                  else
                  {
                     // if timestamp is empty, the closed date is set to the first date of 1970
                     checkTaskTimestampChanged(0, false);
                     // update taskforce closetime
                     _generalTask.closedDate = DateTimeUtility.convertUtcToLocal(new Date(0));
                  }
                  if (AppConstants.IS_CALENDAR_GRID)
                     NotificationCenter.getInstance().postNotification(8277,
                           _generalTask);
                  LoadingView.dismiss();
               }

               @Override
               public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
               {
                  if (!isCache)
                  {
                     LoadingView.dismiss();
                  }
               }
            });
   }

   private int checkTaskTimestampChanged(long newTimestamp, boolean scrollBottom)
   {
      // Returns -1 and reloads the logs from the first page when newTimestamp is non-zero and
      // differs from the task's timestamp. The new value is stored first, so the reload requests
      // with it; otherwise the method returns 0. Example: with the task at 1000, 2000 gives -1 and
      // a reload, while 0 or 1000 gives 0.
      int result = 0;

      if ((newTimestamp != 0) && (_generalTask.timestamp.getTime() != newTimestamp))
      {
         _generalTask.timestamp = new Date(newTimestamp);
         result = -1;
         updateLogs(scrollBottom, true, _generalTask.id);
      }

      return result;
   }

   private void startAwardBadgeAnimationActivity(Guid taskId, Guid userId, Badge badge)
   {
      Intent intent = new Intent(this, AwardBadgeAnimationActivity.class);
      intent.putExtra("Badge", badge);
      intent.putExtra("TaskId", taskId);
      intent.putExtra("UserId", userId);
      startActivity(intent);
   }

   @SuppressWarnings("ConstantConditions")
   private void getTaskDetail(final boolean showLoading, final boolean updateLog)
   {
      // Fetches the task and replaces _generalTask with the result, then redraws the header,
      // recomputes the role flags and fetches participant badges. showLoading only matters on a
      // cache failure; updateLog lets the new timestamp drive a log reload.
      GetTaskDetail item = new GetTaskDetail(_generalTask.id, new Date());

      TaskForceApplication.getTaskForceEngine().invokeAsync(item, 4, true,
            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
            {
               @Override
               public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
               {
                  // Skipped when the header views are not bound or mActivity holds no instance.
                  if (avatarAssignee == null || avatarOwner == null || mActivity == null)
                  {
                     return;
                  }
                  GeneralTask task = ((GetTaskDetail) item).getOutput();

                  initExternalUserTaskHint(task); // 不管是否最终都加载

                  // The timestamp is compared before _generalTask is replaced. When it starts a
                  // reload, that reload's callback dismisses the spinner; otherwise the spinner is
                  // dismissed here.
                  if (updateLog)
                  {
                     int changed = checkTaskTimestampChanged(task.timestamp.getTime(), false);
                     if (changed == 0)
                        LoadingView.dismiss();

                  }
                  else
                  {
                     LoadingView.dismiss();
                  }

                  _generalTask = task;

                  if (adapter != null)
                     adapter.setGeneralTask(_generalTask);

                  Guid assigneeId = _generalTask.getAssigneeUserId();
                  Guid ownerId = _generalTask.getOwnerUserId();

                  setImage(avatarAssignee, avatarAssigneeBg, assigneeId, size);
                  setImage(avatarOwner, avatarOwnerBg, ownerId, size);
                  setCheckPointsCount();

                  mAbTitleBar.setTitleText(task.subject);
                  // Roles are recomputed from the fresh owner and assignee ids before showStatus,
                  // so the button follows the server's task rather than the intent extras.
                  if (assigneeId.equals(DirectoryConfiguration.getUserId(TaskLogActivity.this)))
                  {
                     isAssignee = true;
                  }
                  else
                  {
                     isAssignee = false;
                  }

                  if (ownerId.equals(DirectoryConfiguration.getUserId(TaskLogActivity.this)))
                  {
                     isOwner = true;
                  }
                  else
                  {
                     isOwner = false;
                  }

                  showStatus(_generalTask.status.value());

                  // The badge lookup runs after the detail response so it can pass the current
                  // participant ids.
                  GetAppModuleUserBadges getAppModuleUserBadges = new GetAppModuleUserBadges(
                        DirectoryConfiguration.getUserId(mContext), TaskForceApplication.taskForceAppId, _generalTask.id, _generalTask.getTaskParticipantUserId());
                  DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getAppModuleUserBadges,
                        3, true, new HttpEngineCallback()
                        {
                           @Override
                           public void handleSuccess(HttpInvokeItem item, boolean isCache)
                           {
                              if (mActivity == null)
                                 return;
                              appModuleUserBadges = ((GetAppModuleUserBadges) item).getOutput();
                              List<Guid> appModuleUserBadgeUserIds = appModuleUserBadges.getUserIds();
                              if (adapter != null && appModuleUserBadgeUserIds != null)
                              {
                                 adapter.setAppModuleUserBadgeUserIds(appModuleUserBadgeUserIds);

                                 AppModuleUserBadge appModuleUserBadge = appModuleUserBadges.getAppModuleUserBadge(DirectoryConfiguration
                                       .getUserId(mContext));
                                 // The award animation plays at most once per screen instance,
                                 // only for a badge the user has not read, and never when the user
                                 // owns the task.
                                 if (appModuleUserBadge != null && !appModuleUserBadge.hasRead &&
                                     !DirectoryConfiguration.getUserId(mContext).equals(_generalTask.getOwnerUserId()) &&
                                     !isAwardBadgeAnimation)
                                 {
                                    startAwardBadgeAnimationActivity(_generalTask.id, appModuleUserBadge.userId, appModuleUserBadge.badge);
                                    isAwardBadgeAnimation = true;
                                 }
                              }
                           }

                           @Override
                           public void handleFailure(HttpInvokeItem item, boolean isCache)
                           {

                           }
                        });

               }

               @Override
               public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
               {
                  // A failure on the cached copy shows the spinner, when asked and when the module
                  // is allowed; a network failure dismisses it.
                  if (isCache)
                  {
                     if (showLoading && AppProfileUtils.allowCreatingMoudle(TaskLogActivity.this, TaskForceApplication.taskForceAppId))
                        LoadingView.show(TaskLogActivity.this, TaskLogActivity.this);
                  }
                  else
                  {
                     LoadingView.dismiss();
                  }
               }
            });
   }

   private void sendMessageLocationAttachment(double[] point, String address)
   {
      // Sends a location log in which point[0] is latitude and point[1] is longitude. The
      // attachment is stored both as the log's attachment and as a one-element JSON list. An empty
      // path is passed because there is no file.
      audioRecordingView.sendMessageStart();
      audioRecordingView.clearText();

      TaskLog taskLog = new TaskLog();
      taskLog.id = Guid.newGuid();
      taskLog.taskId = _generalTask.id;
      taskLog.status = TaskLogSendStatus.SENDING;
      taskLog.text = "";
      taskLog.type = TaskLogType.USER;

      taskLog.createdDate = DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis()));
      taskLog.creatorUserId = DirectoryConfiguration.getUserId(this);

      ArrayList<Attachment> attachments = new ArrayList<Attachment>();

      Attachment attachment = new Attachment();
      attachment.id = Guid.newGuid();
      attachment.mimeType = "application/collaboration.location";
      attachment.type = AttachmentType.LOCATION;
      attachment.size = 0;
      attachment.name = "";
      attachment.duration = 0;
      attachment.latitude = point[0];
      attachment.longitude = point[1];
      attachment.address = address;

      attachments.add(attachment);

      JsonWriter writer = new JsonWriter();
      Attachment.serialize(writer, attachments);

      taskLog.attachment = attachment;
      taskLog.attachmentsJson = writer.close();

      adapter.addDataEnd(taskLog);
      scrollMyListViewToBottom(_tasklogList);

      SendBox.sendTaskLog(this, _generalTask.id, taskLog, "", this);
   }

   // non "at" message, text or attachment
   public void createTaskLogAndSend(String text,
                                    Guid attachmentId,
                                    String mimeType,
                                    String name,
                                    float duration,
                                    int width,
                                    int height)
   {
      // Every non-mention user send goes through here. The log gets a new id, SENDING status and
      // the current local time converted to UTC. It is appended to the adapter and scrolled into
      // view before SendBox sends it, and onSendSuccessful or onSendFailed later update this same
      // object.
      audioRecordingView.sendMessageStart();
      // Typed text is cleared only for text logs, so sending an attachment leaves the draft in
      // place.
      if (Guid.isNullOrEmpty(attachmentId))
         audioRecordingView.clearText();
      TaskLog taskLog = new TaskLog();
      taskLog.id = Guid.newGuid();
      taskLog.taskId = _generalTask.id;
      taskLog.status = TaskLogSendStatus.SENDING;
      taskLog.text = text;

      taskLog.createdDate = DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis()));
      taskLog.creatorUserId = DirectoryConfiguration.getUserId(this);

      taskLog.type = TaskLogType.USER;

      String attachmentFile = "";
      // An attachment file is expected at the task attachment path for attachmentId. Its size is
      // read from disk there; File.length gives 0 when the file is absent.
      if (!Guid.isNullOrEmpty(attachmentId))
      {
         attachmentFile = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, attachmentId.toString());
         File file = new File(attachmentFile);
         Attachment attachment = new Attachment();
         attachment.name = name;
         attachment.id = attachmentId;
         attachment.mimeType = mimeType;
         attachment.size = file.length();
         attachment.duration = duration;
         attachment.width = width;
         attachment.height = height;

         JsonWriter jsonWriter = new JsonWriter();
         ArrayList<Attachment> attachments = new ArrayList<Attachment>();
         attachments.add(attachment);
         Attachment.serialize(jsonWriter, attachments);

         taskLog.attachmentsJson = jsonWriter.close();
      }

      adapter.addDataEnd(taskLog);
      scrollMyListViewToBottom(_tasklogList);

      SendBox.sendTaskLog(this, _generalTask.id, taskLog, attachmentFile, this);
   }

   // "at" task, text message
   private void sendAtMessage(String content)
   {
      // Blank or whitespace-only content is not sent.
      if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim()))
         return;

      if (atLists.isEmpty())
      {
         createTaskLogAndSend(content, null, "", "", 0, 0, 0);
      }
      else
      {
         audioRecordingView.sendMessageStart();
         audioRecordingView.clearText();

         TaskLog taskLog = new TaskLog();
         taskLog.id = Guid.newGuid();
         taskLog.taskId = _generalTask.id;
         taskLog.status = TaskLogSendStatus.SENDING;
         taskLog.text = content;

         taskLog.createdDate = DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis()));
         taskLog.creatorUserId = DirectoryConfiguration.getUserId(this);

         taskLog.type = TaskLogType.USER;

         // TargetUsers refers to atLists itself, so the metadata is serialised before
         // atLists.clear() empties that list; the log keeps only the JSON string.
         JsonWriter metaDataJsonWriter = new JsonWriter();
         AtInformationEntity atInformationEntity = new AtInformationEntity();
         atInformationEntity.MimeType = "application/collaboration.at";
         atInformationEntity.Type = 1;
         atInformationEntity.TargetUsers = atLists;
         AtInformationEntity.serialize(metaDataJsonWriter, atInformationEntity);
         taskLog.MetadataJson = metaDataJsonWriter.close();

         atLists.clear();

         adapter.addDataEnd(taskLog);
         scrollMyListViewToBottom(_tasklogList);

         SendBox.sendTaskLog(this, _generalTask.id, taskLog, "", this);
      }

   }

   // system message, text message
   public void createSystemTaskLogAndSend(String text)
   {
      // Used for the badge-award announcement. It builds a SYSTEM log with the given text and
      // appends and sends it like a user log, without touching the input panel and with a null
      // attachment path.
      TaskLog taskLog = new TaskLog();
      taskLog.id = Guid.newGuid();
      taskLog.taskId = _generalTask.id;
      taskLog.status = TaskLogSendStatus.SENDING;
      taskLog.text = text;
      taskLog.type = TaskLogType.SYSTEM;
      taskLog.createdDate = DateTimeUtility.convertLocalToUtc(new Date(System.currentTimeMillis()));
      taskLog.creatorUserId = DirectoryConfiguration.getUserId(this);
      adapter.addDataEnd(taskLog);
      scrollMyListViewToBottom(_tasklogList);

      SendBox.sendTaskLog(this, _generalTask.id, taskLog, null, this);

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only RESULT_OK results are handled. Cancelled pickers and screens go straight to the
      // superclass call.
      if (resultCode == RESULT_OK)
      {
         // when you return to the image library, send multi images
         if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS)
         {
            @SuppressWarnings("unchecked")
            ArrayList<ImageItem> selectedImageItem = (ArrayList<ImageItem>) data.getSerializableExtra("selectedImageItem");
            boolean isOrigin = data.getBooleanExtra("isOrigin", false);

            if (selectedImageItem != null && selectedImageItem.size() > 0)
            {
               // Each selected image is copied under a new id into the task folder and processed
               // by photoOperation. The log is sent only when processing succeeds; it refers to
               // fileNewGuid with the original file name and with dimensions read from
               // finalFilePath.
               for (final ImageItem item : selectedImageItem)
               {
                  String newFilePath = null;
                  final File file = new File(item.imagePath);

                  final Guid fileNewGuid = Guid.newGuid();
                  try
                  {
                     newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id,
                           fileNewGuid.toString());
                     StorageUtility.copyFile(file, new File(newFilePath));
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                  }
                  photoOperation.perform(newFilePath, true, isOrigin, new PhotoOperation.PhotoOperationDelegate()
                  {

                     @Override
                     public void didFinishPhotoOperation(PhotoOperation photoOperation,
                                                         String finalFilePath,
                                                         int maxImageSize,
                                                         int maxThumbnailImageSize)
                     {
                        File finalFile = new File(finalFilePath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        ImageUtility.getBitmapOptions(finalFilePath, options);

                        createTaskLogAndSend("", fileNewGuid,
                              "image/jpeg",
                              file.getName(), 0, options.outWidth, options.outHeight);
                     }

                     @Override
                     public void didFailedPhotoOperation(PhotoOperation photoOperation)
                     {
                        Toast.makeText(TaskLogActivity.this, R.string.image_process_gettakenimage_failed,
                              Toast.LENGTH_SHORT).show();

                     }
                  });
               }
            }
         }

         // Handle single image from image library
         else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO_WITH_PREVIEW)
         {
            // The preview screen returns one path and whether to send the original. From there the
            // flow matches the multi-image branch.
            String path = data.getStringExtra("ImagePath");

            boolean isOrigin = data.getBooleanExtra("isSendOrigin", false);
            String newFilePath = null;
            final File file = new File(path);

            final Guid fileNewGuid = Guid.newGuid();
            try
            {
               newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id,
                     fileNewGuid.toString());
               StorageUtility.copyFile(file, new File(newFilePath));
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }

            photoOperation.perform(newFilePath, true, isOrigin, new PhotoOperation.PhotoOperationDelegate()
            {

               @Override
               public void didFinishPhotoOperation(PhotoOperation photoOperation,
                                                   String finalFilePath,
                                                   int maxImageSize,
                                                   int maxThumbnailImageSize)
               {
                  File finalFile = new File(finalFilePath);
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  ImageUtility.getBitmapOptions(finalFilePath, options);

                  createTaskLogAndSend("", fileNewGuid,
                        "image/jpeg",
                        file.getName(), 0, options.outWidth, options.outHeight);
               }

               @Override
               public void didFailedPhotoOperation(PhotoOperation photoOperation)
               {
                  Toast.makeText(TaskLogActivity.this, R.string.image_process_gettakenimage_failed,
                        Toast.LENGTH_SHORT).show();

               }
            });
         }
         else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO
                  || requestCode == PhotoUtility.REQUEST_PICK_IMAGE)
         {
            final String filePath;
            // Camera results use the saved imageUri, and gallery picks use the returned data. The
            // image is then rotated, and an empty rotation result sends nothing.
            if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO)
            {
               // Handle taking photo
               filePath = PhotoUtility.onPhotoTaken(this, imageUri);
            }
            else
            {
               // Handle choosing from library
               filePath = PhotoUtility.onImagePicked(data, this);
            }

            // rotate image
            String rotatedFile = PhotoUtility.rotateImage(this, filePath);
            if (!TextUtils.isEmpty(rotatedFile))
            {
               File takePhotoFile = new File(rotatedFile);
               if (null != takePhotoFile && takePhotoFile.exists())
               {
                  ImageUtils.scanPhotos(takePhotoFile, this);
               }
               Guid fileNewGuid = Guid.newGuid();
               String newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, fileNewGuid.toString());
               File file = new File(rotatedFile);
               File newFile = new File(newFilePath);
               try
               {
                  StorageUtility.copyFile(file, newFile);
               }
               catch (IOException e)
               {
                  Logger.error("TaskLogActivity", "Failed to copy file", e);
               }

               // Width and height are read from the copy in the task folder, not from the rotated
               // source.
               BitmapFactory.Options options = new BitmapFactory.Options();
               ImageUtility.getBitmapOptions(newFilePath, options);
               createTaskLogAndSend("", fileNewGuid, "image/jpeg", file.getName(), 0, options.outWidth, options.outHeight);
            }
         }
         else if (requestCode == UPDATE_TASK_STATUS_DONE)
         {
            // The status screen returns the new status as an int plus a timestamp. A missing
            // timestamp reads as 0, which leaves the logs alone and sets closedDate to the epoch.
            int status = data.getIntExtra("status", 0);

            _generalTask.status = GeneralTaskStatus.valueOf(status);
            showStatus(status);

            long timeStamp = data.getLongExtra("timestamp", 0);
            checkTaskTimestampChanged(timeStamp, false);
            // update taskforce closetime
            _generalTask.closedDate = DateTimeUtility.convertUtcToLocal(new Date(timeStamp));
            if (AppConstants.IS_CALENDAR_GRID)
               NotificationCenter.getInstance().postNotification(8277,
                     _generalTask);
         }
         else if (requestCode == REQUEST_CODE_TASK_DETAIL)
         {
            // A deleted task is recorded in TaskFragment.sDelTaskId and this screen closes.
            // Otherwise the edited task replaces _generalTask and the title is refreshed.
            if (data.getBooleanExtra("isDeleted", false))
            {
               Guid taskid = (Guid) data.getSerializableExtra("DelTaskID");
               TaskFragment.sDelTaskId = taskid;
               if (AppConstants.IS_CALENDAR_GRID)
                  NotificationCenter.getInstance().postNotification(8277,
                        taskid);
               finish();
            }
            else
            {
               _generalTask = (GeneralTask) data.getParcelableExtra("generalTask");
               mAbTitleBar.setTitleText(_generalTask.subject);
               if (AppConstants.IS_CALENDAR_GRID)
                  NotificationCenter.getInstance().postNotification(8277,
                        _generalTask);
            }
         }
         else if (requestCode == 555)
         {
            Guid taskId = (Guid) data.getSerializableExtra("taskId");
            // The checklist result is applied only when it belongs to this task. The detail
            // refresh runs asynchronously, so the returned checkpoints are applied and the counts
            // redrawn at once, without waiting for it.
            if (!Guid.isNullOrEmpty(taskId) && taskId.equals(_generalTask.id))
            {
               getTaskDetail(false, true);

               String checkPoints = data.getStringExtra("checkPoints");
               if (!TextUtils.isEmpty(checkPoints))
               {
                  try
                  {
                     JSONArray jsonArray = new JSONArray(checkPoints);
                     _generalTask.checkPoints = CheckPoint.deserialize(jsonArray);
                     setCheckPointsCount();
                  }
                  catch (JSONException e)
                  {
                     e.printStackTrace();
                  }
               }
            }
         }
         else if (requestCode == AudioRecordingView.PICK_FILE_REQUEST_CODE)
         {
            // The picked file is copied and sent with a mime type derived from its path and with
            // no dimensions.
            String path = audioRecordingView.gotFilePath(data);
            File file = new File(path);

            Guid fileNewGuid = Guid.newGuid();
            String mimeType = AttachmentExtension.getMimeType(file.getAbsolutePath());
            String newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, fileNewGuid.toString());
            File newFile = new File(newFilePath);
            try
            {
               StorageUtility.copyFile(file, newFile);
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            ImageUtility.getBitmapOptions(newFilePath, options);

            createTaskLogAndSend("", fileNewGuid, mimeType, file.getName(), 0, 0, 0);
         }
         else if (requestCode == AudioRecordingView.GET_LOCATION_ACTION)
         {
            double[] point = audioRecordingView.gotLocationLat(data);
            String address = audioRecordingView.gotLocationAddress(data);

            sendMessageLocationAttachment(point, address);
         }
         else if (requestCode == AT_PICK_ACTIVITY_CODE)
         {
            DirectoryUser chooseUser = (DirectoryUser) data.getSerializableExtra("User");
            if (chooseUser != null)
            {
               EditText sendEdit = audioRecordingView.getSendEdit();
               // Example: "hi @" with the cursor at 4 gives index 3 after the decrement, the text
               // becomes "hi @Ann " with the cursor at 8, and the mention is recorded as 4 to 8. A
               // cursor at 0 has no "@" before it, so nothing is inserted.
               int index = sendEdit.getSelectionStart();

               if (index == 0)
               {
                  return;
               }
               --index; // 光标的位置是@标志的下一个位置。
               String text = sendEdit.getText().toString();
               String startString = text.substring(0, index);
               String endString = text.substring(index + 1, text.length());

               String atText = "@" + chooseUser.name + " ";
               // The combined text must stay under 500 characters, the same limit the text watcher
               // enforces; otherwise the pick is ignored.
               if ((startString.length() + endString.length() + atText.length()) < 500)
               {
                  sendEdit.setText(startString + atText + endString);
                  sendEdit.setSelection(index + atText.length());

                  if (!atLists.isEmpty())
                  {
                     // Mentions that start after the insertion point move right by the inserted
                     // length. A mention that spans the point is dropped, since its text is no
                     // longer intact.
                     Iterator<AtUsersEntity> iterator = atLists.iterator();
                     while (iterator.hasNext())
                     {
                        AtUsersEntity atItem = iterator.next();
                        if (atItem.endIndex > index)
                        {
                           if (atItem.startIndex > index)
                           {
                              atItem.startIndex += atText.length();
                              atItem.endIndex += atText.length();
                           }
                           else
                           {
                              iterator.remove();
                           }
                        }
                     }
                  }
                  AtUsersEntity atUsersEntity = new AtUsersEntity();
                  atUsersEntity.isAtString = true;
                  atUsersEntity.userId = chooseUser.id;
                  atUsersEntity.userName = chooseUser.name;
                  atUsersEntity.startIndex = index + 1;
                  atUsersEntity.endIndex = index + atText.length();
                  atLists.add(atUsersEntity);
               }
            }
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onPause()
   {
      // Stops the proximity sensor, clears the application's current-activity pointer that
      // onResume sets, and releases media the adapter is playing.
      _boAudioManager.unregisterSensorListener();
      TaskForceApplication.currentActivity = null;
      adapter.releaseMedia();
      super.onPause();
   }

   @Override
   public void registerProximitySensor()
   {
      _boAudioManager.registerSensorListener();
   }

   @Override
   public void unregisterProximitySensor()
   {
      _boAudioManager.unregisterSensorListener();
   }

   static class CheckPointStatus
   {
      public boolean hasDeadline;
      public boolean hasDelay;
   }

   private void setCheckPointClockViewStatus(List<CheckPoint> checkPoints)
   {
      // 日期小于提交日期，为延期显示粉色
      // 判断是否有DeanLine，如果没有，不显示时钟View
      // 判断每一个检查点，是否有延期的，都有标识为粉色，否则为绿色表示完成按时

      boolean hasDelay = false;
      boolean hasDeadline = false;
      for (CheckPoint checkPoint : checkPoints)
      {
         if (checkPoint.dueTime != null && checkPoint.dueTime.getTime() > 0)
         {
            hasDeadline = true;
            if (checkPoint.status == TaskCheckPointStatus.Checked && checkPoint.completedTime != null)
            {
               if (checkPoint.completedTime.getTime() > checkPoint.dueTime.getTime())
               {
                  hasDelay = true;
               }
            }
            else
            {
               long currentTime = new Date().getTime();
               if (checkPoint.dueTime.getTime() < currentTime)
               {
                  hasDelay = true;
               }
            }
         }
      }

      if (hasDeadline)
      {
         if (hasDelay)
         {
            mImageViewClock.setBackground(getResources().getDrawable(R.drawable.icon_clock_normal_delay));
         }
         else
         {
            mImageViewClock.setBackground(getResources().getDrawable(R.drawable.icon_clock_normal_good));
         }
      }
      else
      {
         mImageViewClock.setVisibility(View.GONE);
      }
   }

   private void setCheckPointsCount()
   {
      // Shows the checked count over the total; 3 checked of 5 gives "3" and "/5". The owner and
      // assignee judge the clock on all checkpoints, and other viewers only on those assigned to
      // them or to nobody. With no checkpoints, the owner and assignee see the add icon and others
      // see the no-checklist text.
      if (imageSchedule == null || tvScheduleGroup == null || tvScheduleCount == null || tvScheduleSum == null)
      {
         return;
      }

      Guid userId = DirectoryConfiguration.getUserId(this);
      if (_generalTask.checkPoints != null && _generalTask.checkPoints.size() > 0)
      {
         int checkCount = 0;
         for (CheckPoint checkPoint : _generalTask.checkPoints)
         {
            if (checkPoint.status == TaskCheckPointStatus.Checked)
            {
               checkCount += 1;
            }
         }

         imageSchedule.setVisibility(View.GONE);
         mImageViewClock.setVisibility(View.VISIBLE);
         tvScheduleGroup.setVisibility(View.VISIBLE);
         tvScheduleCount.setText("" + checkCount);
         tvScheduleSum.setText("/" + _generalTask.checkPoints.size());

         if (!_generalTask.isAssignee(userId) && !_generalTask.isOwner(userId))
         {
            List<CheckPoint> ownCheckPoints = new ArrayList<CheckPoint>();
            for (CheckPoint checkPoint : _generalTask.checkPoints)
            {
               if (Guid.isNullOrEmpty(checkPoint.userId) || checkPoint.userId.equals(userId))
               {
                  ownCheckPoints.add(checkPoint);
               }
            }

            setCheckPointClockViewStatus(ownCheckPoints);
         }
         else
         {
            setCheckPointClockViewStatus(_generalTask.checkPoints);
         }

      }
      else
      {
         mImageViewClock.setVisibility(View.GONE);
         if (_generalTask.isAssignee(userId) || _generalTask.isOwner(userId))
         {
            imageSchedule.setVisibility(View.VISIBLE);
            tvScheduleGroup.setVisibility(View.GONE);
         }
         else
         {
            imageSchedule.setVisibility(View.GONE);
            tvScheduleGroup.setVisibility(View.VISIBLE);

            tvScheduleCount.setText("");
            tvScheduleSum.setText(getString(R.string.task_log_no_check_list));
         }

      }
   }

   private void showStatus(int generalTaskStatus)
   {
      // Resets the header to text with the create progress image, then either shows the action
      // button to the role that can act or shows coloured status text. CREATED for the assignee
      // gives the accept button, ONGOING for the assignee the complete button, and COMPLETED for
      // the owner the confirm button. Every caller sets _generalTask.status first, because the
      // button's handler reads that field, not this argument.
      if (btnTaskStatus == null || imageTaskStatus == null || tvTaskStatus == null)
      {
         return;
      }

      btnTaskStatus.setVisibility(View.GONE);
      imageTaskStatus.setImageResource(R.drawable.task_log_progress_create);
      tvTaskStatus.setVisibility(View.VISIBLE);

      if (generalTaskStatus == GeneralTaskStatus.CREATED.value())
      {
         if (isAssignee)
         {
            btnTaskStatus.setBackgroundResource(R.drawable.btn_task_ongoing_bg);
            btnTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_accepted));
            btnTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setVisibility(View.GONE);
         }
         else
         {
            btnTaskStatus.setVisibility(View.GONE);
            tvTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_created));
         }
      }
      else if (generalTaskStatus == GeneralTaskStatus.ONGOING.value())
      {
         if (isAssignee)
         {
            btnTaskStatus.setBackgroundResource(R.drawable.btn_task_completed_bg);
            btnTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_completed));
            btnTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setVisibility(View.GONE);
         }
         else
         {
            btnTaskStatus.setVisibility(View.GONE);
            tvTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_ongoing));
            tvTaskStatus.setTextColor(getResources().getColor(R.color.task_yellow_color));
         }
         imageTaskStatus.setImageResource(R.drawable.task_log_progress_open);
      }
      else if (generalTaskStatus == GeneralTaskStatus.COMPLETED.value())
      {
         if (isOwner)
         {
            btnTaskStatus.setBackgroundResource(R.drawable.btn_task_closed_bg);
            btnTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_confirm));
            btnTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setVisibility(View.GONE);
         }
         else
         {
            btnTaskStatus.setVisibility(View.GONE);
            tvTaskStatus.setVisibility(View.VISIBLE);
            tvTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_wait_confirm));
            tvTaskStatus.setTextColor(getResources().getColor(R.color.task_green_color));
         }
         imageTaskStatus.setImageResource(R.drawable.task_log_progress_finish);
      }
      else if (generalTaskStatus == GeneralTaskStatus.CLOSED.value())
      {

         btnTaskStatus.setVisibility(View.GONE);
         tvTaskStatus.setVisibility(View.VISIBLE);
         tvTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_closed));

         imageTaskStatus.setImageResource(R.drawable.task_log_progress_check);
         tvTaskStatus.setTextColor(getResources().getColor(R.color.task_blue_color));
      }
      else if (generalTaskStatus == GeneralTaskStatus.CANCELLED.value())
      {
         btnTaskStatus.setVisibility(View.GONE);
         tvTaskStatus.setVisibility(View.VISIBLE);
         tvTaskStatus.setText(getResources().getString(R.string.tasklog_status_text_cancelled));

         imageTaskStatus.setImageResource(R.drawable.task_log_progress_check);
         tvTaskStatus.setTextColor(getResources().getColor(R.color.task_blue_color));

      }
   }

   /**
    * Created in onCreate; processes selected or previewed images before they are sent.
    */
   private PhotoOperation photoOperation;
   /**
    * Static, so it is shared across instances of this activity, in addition to being saved in
    * instance state.
    */
   private static Uri imageUri;

   private void updateLogs(final boolean scrollToBottom, boolean fromStart, final Guid taskId)
   {
      // Loads one page of 10 logs for the current task and ignores calls for any other task id.
      // fromStart requests offset 0 and replaces the adapter's data; otherwise the offset is the
      // adapter's server-row count and the page goes through addData. The request carries the task
      // timestamp as it stands when the request is built.
      if (_generalTask.id.equals(taskId))
      {
         // Example: with 20 server rows loaded, a pull-down asks for offset 20.
         final int start = (adapter != null && !fromStart) ? adapter.getServerDataCount() : 0;
         GetTaskLogList getTaskLogListItem = new GetTaskLogList(_generalTask.id, start, 10,
               new Date(_generalTask.timestamp.getTime()));

         TaskForceApplication.getTaskForceEngine().invokeAsync(getTaskLogListItem, 1, true,
               new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
               {

                  @Override
                  public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
                  {
                     LoadingView.dismiss();

                     ArrayList<TaskLog> taskLogs = ((GetTaskLogList) item).getOutput();
                     // The page is reversed before use, so the adapter receives the rows in the
                     // opposite order from the server.
                     Collections.reverse(taskLogs);
                     if (start == 0)
                     {
                        // A fresh network page always marks the task read; a cached page does so
                        // only while an unread count remains. The count is zeroed as soon as the
                        // request goes out, and success posts 5193 with the task id.
                        boolean needMarkRead = false;

                        if (isCache == false)
                        {
                           needMarkRead = true;
                        }
                        else
                        {
                           if (_originUnreadLogCount > 0)
                           {
                              needMarkRead = true;
                           }
                        }

                        if (needMarkRead)
                        {
                           _originUnreadLogCount = 0;

                           MarkTaskRead markItem = new MarkTaskRead(DirectoryConfiguration.getUserId(TaskLogActivity.this),
                                 _generalTask.id);

                           TaskForceApplication.getTaskForceEngine().invokeAsync(markItem, 3,
                                 true, new HttpEngineCallback()
                                 {
                                    @Override
                                    public void handleSuccess(HttpInvokeItem item, boolean isCache)
                                    {
                                       NotificationCenter.getInstance().postNotification(
                                             5193,
                                             taskId);
                                    }

                                    @Override
                                    public void handleFailure(HttpInvokeItem item, boolean isCache)
                                    {

                                    }
                                 });
                        }

                        if (adapter == null || _tasklogList == null || _generalTask == null)
                           return;

                        // After the server page, the logs SendBox still keeps in its local
                        // database are appended so they stay visible. onSendSuccessful deletes a
                        // log from that database, while onSendFailed keeps it there.
                        adapter.setData(taskLogs);
                        List<TaskLog> taskLogsFromDb = null;

                        try
                        {
                           taskLogsFromDb = SendBox.getTaskLogsFromDb(TaskLogActivity.this, _generalTask.id);
                           adapter.addDataListEnd(taskLogsFromDb);
                        }
                        catch (Exception e)
                        {
                           Logger.error("TaskLogActivity", "Query failed task logs failed.", e);
                        }
                     }
                     else
                     {
                        adapter.addData(taskLogs);
                     }

                     _tasklogList.onRefreshComplete();
                     if (scrollToBottom)
                     {
                        scrollMyListViewToBottom(_tasklogList);
                     }
                     else
                     {
                        // Without scrolling to the bottom, position taskLogs.size() is selected,
                        // for example row 10 after a full page.
                        _tasklogList.setSelection(taskLogs.size());
                     }
                  }

                  @Override
                  public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
                  {
                     // Cache failures are ignored; a network failure stops the spinner and ends
                     // the pull-to-refresh animation.
                     if (!isCache)
                     {
                        if (!isCache)
                        {
                           LoadingView.dismiss();
                           if (_tasklogList != null)
                              _tasklogList.onRefreshComplete();
                        }

                     }
                  }
               });
      }
   }

   private void scrollMyListViewToBottom(final PullToRefreshListView list)
   {
      // Posted to the list's queue so it runs after pending adapter changes; it restores
      // ALWAYS_SCROLL and selects the last row, at the adapter count minus one.
      list.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (list != null && adapter != null)
            {
               _tasklogList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
               list.setSelection(adapter.getCount() - 1);
            }
         }
      });
   }

   private void sendRecordAudio(String recorderPath, float duration)
   {
      // Copies the recording into the task folder under a new id and sends it as AMR audio, with
      // its duration stored on the attachment.
      File file = new File(recorderPath);
      Guid id = Guid.newGuid();
      String attachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, id.toString());
      File attachmentFile = new File(attachmentPath);
      try
      {
         StorageUtility.copyFile(file, attachmentFile);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      createTaskLogAndSend("", id, "audio/collaboration.amr", file.getName(), duration, 0, 0);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // Records this task as the one on screen; goBack resets it to Guid.empty.
      LoginConfiguration.setActivityStayAtTaskLogId(this, _generalTask.id);
   }

   @Override
   protected void onResume()
   {
      // Marks this as the application's current activity; onPause clears it again.
      TaskForceApplication.currentActivity = this;
      audioRecordingView.onActivityResumed();
      super.onResume();
   }

   @Override
   public void onSendSuccessful(Guid taskId, final Date timestamp, final Object message)
   {
      // Runs on the UI thread through _handler. The log's local database copy is deleted and the
      // log is marked SENT in the adapter. The server timestamp is stored before getTaskDetail
      // runs, so the detail call reloads the list only if the task's timestamp differs from this
      // one.
      _handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            LoadingView.dismiss();
            if (audioRecordingView != null)
               audioRecordingView.sendMessageCompleted();
            TaskLog taskLog = (TaskLog) message;

            SendBox.deleteTaskLogFromDb(TaskLogActivity.this, taskLog.id);
            taskLog.status = TaskLogSendStatus.SENT;
            if (adapter != null)
            {
               adapter.updateData(taskLog);
               adapter.notifyDataSetChanged();
            }

            _generalTask.timestamp = timestamp;

            getTaskDetail(false, true);
         }
      });
   }

   @Override
   public void onSendFailed(Guid taskId, final Object message)
   {
      // Marks the log SENDFAILED in memory and in the local database, so a later first-page load
      // in updateLogs shows it again.
      _handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            LoadingView.dismiss();
            if (audioRecordingView != null)
               audioRecordingView.sendMessageCompleted();
            TaskLog taskLog = (TaskLog) message;
            taskLog.status = TaskLogSendStatus.SENDFAILED;

            SendBox.updateTaskLogStatusInDb(TaskLogActivity.this, taskLog.id, taskLog.status);
            if (adapter != null)
               adapter.notifyDataSetChanged();

            Toast.makeText(TaskLogActivity.this, R.string.submit_failed, Toast.LENGTH_SHORT).show();
         }
      });
   }

   /**
    * Payload for notification 8231: the new status value and a server timestamp in milliseconds.
    */
   public static class ObserverTaskStatusWithStart
   {
      public int status;
      public long timeStamp;
   }

   /**
    * @param imageView     imageView
    * @param imageViewBg   imageViewBg
    * @param userId        userId
    * @param size          size
    */
   private void setImage(final ImageView imageView,
                         final ImageView imageViewBg,
                         final Guid userId,
                         final int size)
   {
      // Chooses the portrait source by whether the signed-in user's id equalsBy8 userId. A match
      // uses the directory repository with the requested size; otherwise the external-user detail
      // request is used with Constants.portraitSizeS. The background ring is set before the
      // asynchronous lookup starts.
      if (mContext == null)
      {
         return;
      }

      if (DirectoryConfiguration.getUserId(mContext).equalsBy8(userId))
      {
         imageViewBg.setImageResource(R.drawable.avatar_bg);
         // 头像由内部用户提供
         CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData()
         {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork)
            {
               String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                     user.portraitId,
                     7,
                     size, size, "png");
               BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);

            }

            @Override
            public void onFailure()
            {
               // do nothing
            }
         });
      }
      else
      {
         imageViewBg.setImageResource(R.drawable.avatar_external_user_bg);
         // 头像由ExternalUser提供
         GetExternalUserDetailItem detailItem = new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(mContext), userId,
               true);
         DirectoryApplication.getDirectoryEngineInstance().invokeAsync(detailItem, 4, true,
               new HttpEngineCallback()
               {
                  @Override
                  public void handleSuccess(HttpInvokeItem item, boolean isCache)
                  {
                     DirectoryExternalUser user = ((GetExternalUserDetailItem) item).getOutput().externalUser;
                     String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                           user.portraitId,
                           7,
                           Constants.portraitSizeS, Constants.portraitSizeS, "png");
                     BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);
                  }

                  @Override
                  public void handleFailure(HttpInvokeItem item, boolean isCache)
                  {
                     Logger.error("TaskLogAdapter", "Failed to get user from GetExternalUserDetailItem");
                  }
               });
      }
   }

   @Override
   public void onPreview(Object message)
   {

   }

   private void startTask()
   {
      // Accepts the task as assignee: STARTED on the server, ONGOING locally. The header changes
      // before the timestamp is parsed, and unlike completed and updateParticipantStatus, no date
      // field is set.
      LoadingView.show(this, this, R.string.dialog_text_commit);

      UpdateTaskParticipantStatus item = new UpdateTaskParticipantStatus(_generalTask.id,
            TaskParticipantRole.ASSIGNEE, DirectoryConfiguration.getUserId(this),
            TaskParticipantStatus.STARTED);

      TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true,
            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true)
            {
               @Override
               public void handleStatusSuccess(HttpInvokeItem item, boolean isCache)
               {
                  LoadingView.dismiss();

                  _generalTask.status = GeneralTaskStatus.ONGOING;
                  showStatus(GeneralTaskStatus.ONGOING.value());

                  String timestamp = ((UpdateTaskParticipantStatus) item).getOutput();
                  if (!TextUtils.isEmpty(timestamp))
                  {
                     try
                     {
                        long newTimestamp = DateTimeUtility.covertStringToDate(timestamp).getTime();
                        checkTaskTimestampChanged(newTimestamp, false);
                        if (AppConstants.IS_CALENDAR_GRID)
                           NotificationCenter.getInstance().postNotification(
                                 8277, _generalTask);
                     }
                     catch (Exception e)
                     {
                        Logger.error("TaskLogActivity", "Deserialize timestamp failed", e);
                     }
                  }
               }

               @Override
               public void handleStatusFailure(HttpInvokeItem item, boolean isCache)
               {
                  if (!isCache)
                  {
                     LoadingView.dismiss();
                  }
               }
            });
   }

   /**
    * Applies a status change posted under 8231 the same way as a result from
    * UpdateTaskStatusActivity: status, header, timestamp check, closedDate and the calendar
    * notification.
    */
   public Observer observerUpdateTaskStatusWithStart = new Observer()
   {
      @Override
      public void update(Observable observable, Object data)
      {
         if (data instanceof ObserverTaskStatusWithStart)
         {
            ObserverTaskStatusWithStart taskStatus = (ObserverTaskStatusWithStart) data;
            int status = taskStatus.status;
            _generalTask.status = GeneralTaskStatus.valueOf(status);
            showStatus(status);

            long timeStamp = taskStatus.timeStamp;
            checkTaskTimestampChanged(timeStamp, false);
            _generalTask.closedDate = DateTimeUtility.convertUtcToLocal(new Date(timeStamp));
            if (AppConstants.IS_CALENDAR_GRID)
            {
               NotificationCenter.getInstance().postNotification(
                     8277,
                     _generalTask);
            }
         }
      }
   };

   @Override
   public void onBackPressed()
   {
      goBack();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      return super.onOptionsItemSelected(item);
   }

   private void goBack()
   {
      // Four exits, in priority order. Share mode posts 518 and returns to the main activity; an
      // open input panel just closes; an empty draft finishes with the task and unread count in
      // the result; a non-empty draft asks for confirmation first and then returns only the
      // timestamp. Both result-setting exits use RESULT_CANCELED.
      if (isFromShare)
      {
         NotificationCenter.getInstance().postNotification(518, _generalTask.id);
         Intent intent = new Intent();
         intent.setAction("buleoffice.mainactivity");
         Bundle bundle = new Bundle();
         bundle.putBoolean("from share", true);
         bundle.putSerializable("AppId", TaskForceApplication.taskForceAppId);
         intent.putExtras(bundle);
         startActivity(intent);
         finish();
      }
      else if (audioRecordingView.isOpen)
      {
         audioRecordingView.close();
      }
      else if (TextUtils.isEmpty(audioRecordingView.getText().trim()))
      {
         LoginConfiguration.setActivityStayAtTaskLogId(TaskLogActivity.this, Guid.empty);
         Intent intent = getIntent();
         if (intent != null && _generalTask != null)
         {
            intent.putExtra("generalTask", _generalTask);
            intent.putExtra("originUnreadLogCount", _originUnreadLogCount);
         }
         setResult(RESULT_CANCELED, intent);
         finish();
      }
      else
      {
         DialogUtility.showPositiveNegativeAlertDialog(this, R.string.task_log_return_confirm_message, R.string.task_log_return_yes, R.string.cancel, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               LoginConfiguration.setActivityStayAtTaskLogId(TaskLogActivity.this, Guid.empty);
               Intent intent = getIntent();
               if (intent != null)
               {
                  intent.putExtra("timestamp", _generalTask.timestamp);
               }

               setResult(RESULT_CANCELED, intent);
               finish();
            }
         });
      }
   }

   /**
    * Enforces a 500-character limit and handles three kinds of input. Text that is the path of an
    * existing file offers to send that file, a typed "@" opens the mention picker, and any other
    * edit shifts or drops entries in atLists. Example: pasting up to 520 characters empties temp,
    * so afterTextChanged cuts the text to 499 characters, puts the cursor at the end and shows a
    * toast.
    */
   private final TextWatcher textWatcher = new TextWatcher()
   {
      final int max_length = 500;
      private String temp;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(final CharSequence s, int start, final int before, int count)
      {
         // temp is set to the full text first, so when that text is a file path afterTextChanged
         // clears the input.
         temp = s.toString();
         final File file = new File(s.toString());
         if (file.exists() && !file.isDirectory())
         {
            ImageView v = new ImageView(TaskLogActivity.this);
            BOImageLoader.getInstance().DisplayLocalFile(s.toString(), v, 200, 200);
            AlertDialog d = new AlertDialog.Builder(TaskLogActivity.this).setView(v).setTitle(R.string.send_copy_image).setPositiveButton(R.string.dialog_yes,
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface d, int which)
                     {
                        String mimeType = com.garmedor.taskforce.AttachmentExtension.getMimeType(s.toString());
                        try
                        {
                           Guid newAttachmentId = Guid.newGuid();
                           String attachmentPath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, newAttachmentId.toString());
                           File attachmentFile = new File(attachmentPath);
                           StorageUtility.copyFile(file, attachmentFile);
                           createTaskLogAndSend("", newAttachmentId, mimeType, file.getName(), 0, 0, 0);
                        }
                        catch (IOException e)
                        {
                           e.printStackTrace();
                        }
                     }
                  }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface d, int which)
               {
                  d.dismiss();
               }
            }).create();
            d.show();
         }
         else
         {
            // This substring is the inserted text. A single "@" opens the single-choice picker
            // over the task's mention candidates, if there are any.
            if (s.toString().substring(start, start + count).equals("@"))
            {
               ArrayList<Guid> atPickUserIds = _generalTask.getAtUserListIds();
               if (!atPickUserIds.isEmpty())
               {
                  Intent intent = new Intent(TaskLogActivity.this, AtPickUserActivity.class);
                  intent.putExtra("UserIds", atPickUserIds);
                  intent.putExtra("CheckType", AtPickUserActivity.CheckType.SINGLE);
                  intent.putExtra("AtFromModule", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
                  intent.putExtra("MainColorResourceId", R.color.talk_time);
                  intent.putExtra("TitleName", getString(R.string.default_pick_user_title));
                  startActivityForResult(intent, AT_PICK_ACTIVITY_CODE);
               }
            }
            else if (!atLists.isEmpty() && !(start == 0 && count == s.length()))
            {
               // A whole-text replacement comes from setText, whose callers adjust atLists
               // themselves.
               Iterator<AtUsersEntity> iterator = atLists.iterator();
               while (iterator.hasNext())
               {
                  // Example: with "hi @Ann ok" and the mention at 4 to 8, typing one character at
                  // offset 0 (start 0, before 0, count 1) moves the mention to 5 to 9.
                  AtUsersEntity atItem = iterator.next();
                  if (atItem.endIndex > start)
                  {
                     if (atItem.startIndex > start)
                     {
                        // A mention after the edit point moves by the net change in length.
                        atItem.startIndex += count - before;
                        atItem.endIndex += count - before;
                     }
                     else
                     {
                        // The edit touched the mention's own text, so the mention is forgotten
                        // while its characters stay in the input.
                        iterator.remove();
                     }
                  }
               }
            }

            if (TextUtils.isEmpty(s))
            {
               temp = "";
               return;
            }

            // Below 500 characters temp keeps the text. At 500 or more it becomes empty, which
            // afterTextChanged treats as the signal to truncate.
            if (s.length() < max_length)
               temp = s.toString();
            else
               temp = "";
         }
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
         final File file = new File(temp);

         if (file.exists() && !file.isDirectory())
         {
            audioRecordingView.clearText();
         }
         else
         {
            // The truncated text is 499 characters, under the limit, so a further pass through the
            // watcher leaves it alone.
            if (TextUtils.isEmpty(temp) && editable.length() > 0)
            {
               audioRecordingView.setText(editable.subSequence(0, 499));
               audioRecordingView.setSelection(499);
               Toast.makeText(TaskLogActivity.this, R.string.input_too_long, Toast.LENGTH_SHORT).show();
            }
         }
      }
   };

   private final View.OnKeyListener sendEditOnKeyListener = new View.OnKeyListener()
   {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
         // Makes Delete remove a whole mention when the cursor is inside it or at either end.
         // Example: "hi @Ann ok" with the mention at 4 to 8 and the cursor at 8 becomes "hi ok"
         // with the cursor at 3, and later mentions move left by the length of "@Ann ". Returning
         // true consumes the key, so the normal one-character delete does not also run.
         if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN))
         {
            EditText sendEdit = audioRecordingView.getSendEdit();
            int selectionStart = sendEdit.getSelectionStart();
            AtUsersEntity deleteEntity = null;
            for (AtUsersEntity item : atLists)
            {
               if (selectionStart >= item.startIndex && selectionStart <= item.endIndex)
               {
                  deleteEntity = item;
                  break;
               }
            }

            if (null != deleteEntity)
            {
               int deleteLength = ("@" + deleteEntity.userName + " ").length();
               for (AtUsersEntity item : atLists)
               {
                  if (!item.equals(deleteEntity))
                  {
                     if (item.startIndex > deleteEntity.endIndex)
                     {
                        item.startIndex -= deleteLength;
                        item.endIndex -= deleteLength;
                     }
                  }
               }
               atLists.remove(deleteEntity);

               String text = sendEdit.getText().toString();
               // startIndex - 1 is the "@", so startString ends just before it; endString starts
               // at the mention's trailing space.
               String startString = text.substring(0, deleteEntity.startIndex - 1);
               String endString = text.substring(deleteEntity.endIndex - 1, text.length());
               if (!TextUtils.isEmpty(endString))
               {
                  // drop the trailing character of the "@name " text
                  endString = endString.substring(1);
               }
               sendEdit.setText(startString + endString);
               sendEdit.requestFocus();
               sendEdit.setSelection(startString.length());
               return true;
            }
         }

         return false;
      }
   };

   private final TaskLogAdapter.ReceiveUserOnLongClickListener receiveUserOnLongClickListener = new TaskLogAdapter.ReceiveUserOnLongClickListener()
   {
      @Override
      public void onReceiveUserOnLongClick(DirectoryUser user)
      {
         // Long-pressing a user in the list inserts "@name " at the cursor without replacing any
         // character, unlike the picker path. Example: with the cursor at 3 in "hi ok" and the
         // user Ann, the text becomes "hi @Ann ok", the mention is 4 to 8 and the cursor moves to
         // 8. Existing mentions shift or drop as in the picker path, and the 500-character limit
         // applies.
         if (user != null)
         {
            EditText sendEdit = audioRecordingView.getSendEdit();
            int index = sendEdit.getSelectionStart();

            String text = sendEdit.getText().toString();
            String startString = text.substring(0, index);
            String endString = text.substring(index, text.length());
            String atText = "@" + user.name + " ";

            if ((startString.length() + endString.length() + atText.length()) < 500)
            {
               sendEdit.setText(startString + atText + endString);
               sendEdit.requestFocus();
               sendEdit.setSelection(index + atText.length());

               if (!atLists.isEmpty())
               {
                  Iterator<AtUsersEntity> iterator = atLists.iterator();
                  while (iterator.hasNext())
                  {
                     AtUsersEntity atItem = iterator.next();
                     if (atItem.endIndex > index)
                     {
                        if (atItem.startIndex > index)
                        {
                           atItem.startIndex += atText.length();
                           atItem.endIndex += atText.length();
                        }
                        else
                        {
                           iterator.remove();
                        }
                     }
                  }
               }
               AtUsersEntity atUsersEntity = new AtUsersEntity();
               atUsersEntity.isAtString = true;
               atUsersEntity.userId = user.id;
               atUsersEntity.userName = user.name;
               atUsersEntity.startIndex = index + 1;
               atUsersEntity.endIndex = index + atText.length();
               atLists.add(atUsersEntity);
            }
         }
      }
   };

   private final Observer observerRefreshTaskLog = new Observer()
   {
      @Override
      public void update(Observable observable, Object o)
      {
         // Notification 520 re-fetches the task detail, which reloads the logs when the timestamp
         // has moved.
         refreshWhenReceivedNotification();
      }
   };

   private final Observer observerRefreshTaskDetail = new Observer()
   {
      @Override
      public void update(Observable observable, Object o)
      {
         // Notification 522 triggers the same detail fetch directly.
         getTaskDetail(false, true);
      }
   };

   @Override
   protected void onDestroy()
   {
      // Removes each observer registered in onCreate under the same id; any new registration needs
      // a matching removal here.
      NotificationCenter.getInstance().removeObserver(520, observerRefreshTaskLog);
      NotificationCenter.getInstance().removeObserver(522, observerRefreshTaskDetail);
      NotificationCenter.getInstance().removeObserver(8278, observerAwardBadgeSuccessSendTaskLog);
      NotificationCenter.getInstance().removeObserver(8283, observerAwardBadgeSuccessSendAttachment);
      NotificationCenter.getInstance().removeObserver(8231, observerUpdateTaskStatusWithStart);
      super.onDestroy();
   }

   private final Observer observerAwardBadgeSuccessSendTaskLog = new Observer()
   {
      @Override
      public void update(Observable observable, Object o)
      {
         // Notification 8278 carries a map with UserName and BadgeName. The signed-in user's name
         // is fetched, and then a system log announcing the award is sent.
         final Map<String, String> map = (HashMap<String, String>) o;
         Guid userId = DirectoryConfiguration.getUserId(TaskLogActivity.mActivity);
         GetUserDetail item = new GetUserDetail(userId);

         DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 4, true, new HttpEngineCallback()
         {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache)
            {
               if (TaskLogActivity.mActivity == null)
                  return;

               DirectoryUser user = ((GetUserDetail) item).getOutput();
               createSystemTaskLogAndSend(String.format(getString(R.string.task_log_award_success_message), user.name, map.get("UserName"),
                     map.get("BadgeName")));
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache)
            {

            }
         });
      }
   };

   private final Observer observerAwardBadgeSuccessSendAttachment = new Observer()
   {
      @Override
      public void update(Observable observable, Object o)
      {
         // Notification 8283 carries a Bitmap, which is sent as an image attachment.
         Bitmap bitmap = (Bitmap) o;
         createSystemAttachment(bitmap);
      }
   };

   private void createSystemAttachment(Bitmap bmp)
   {
      // Writes the bitmap as JPEG at quality 80 to a new file in the task attachment folder and
      // sends it, declaring its width and height as 80 by 80. An I/O error prints the stack trace
      // and nothing is sent.
      final Guid fileNewGuid = Guid.newGuid();
      String newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(_generalTask.id, fileNewGuid.toString());

      try
      {
         File file = new File(newFilePath);
         file.createNewFile();
         FileOutputStream fos = new FileOutputStream(file);
         bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
         fos.flush();
         fos.close();
         createTaskLogAndSend("", fileNewGuid, "image/jpeg",
               file.getName(), 0, 80, 80);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   public void refreshWhenReceivedNotification()
   {
      // Public entry point for a refresh from outside; it behaves the same as notification 520.
      getTaskDetail(false, true);
   }

   public Guid getCurrentGeneralTaskId()
   {
      return _generalTask.id;
   }

   public void showDialogShare(Intent intent)
   {
      // Shows the file share dialog. Cancel only refreshes the list, while any other button
      // finishes this screen with RESULT_OK.
      FileShareDialog fileShareDialog = new FileShareDialog(this);
      fileShareDialog.setListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            if (v.getId() == R.id.share_cancel)
            {
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               TaskLogActivity.this.setResult(RESULT_OK);
               TaskLogActivity.this.finish();

            }
         }
      });
      fileShareDialog.showDialog(intent);
   }
}
