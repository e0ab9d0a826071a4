/*
 * Runs the task editor screen: it gathers a title, content, due date and time, one assignee,
 * observers, checkpoints and personal notes kept as a '|'-separated tag string, and sends them to
 * the task service. onCreate reads boolean intent extras to choose one initializer (edit, copy,
 * sub-task, appointment, cognitive service or a blank default). The picker screens it launches
 * report back through onActivityResult into the shared fields assigneeUserId, observerUserIds,
 * checkPoints and userTaskNotes. submit builds a GeneralTask through getTaskData, confirms a past
 * due time, then calls addTask, updateTask or updateUserTaskOnlyNotes; in edit mode the old*
 * snapshots taken at start decide whether anything changed. isSending blocks a second submit while
 * a request is pending, and onDestroy nulls view fields that late callbacks test before touching
 * the UI.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.taskforce.ui.adapter.GvTaskFilterTagsAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.FrequentContactsStatistics;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.ExGridView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskImportance;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.entity.TaskFilterTag;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskParticipantStatus;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.httpinvokeitems.AddTask;
import com.garmedor.taskforce.httpinvokeitems.UpdateTask;
import com.garmedor.taskforce.httpinvokeitems.UpdateTaskParticipantStatus;
import com.garmedor.taskforce.httpinvokeitems.UpdateUserTaskNotes;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Request codes 1001, 1002, 1003 and 100 tell onActivityResult which picker answered; the
 * checkpoint list is started with 300 but is recognized by its result code 555 rather than by the
 * request code.
 */
public class NewTaskActivity extends BaseActivity {

    private EditText title;// 标题
    private TextView assignee;// 受理人
    private RelativeLayout lineAboveMyselfTv;
    private TextView myselfTv;
    private TextView observer;// 关注人
    private EditText content;// 内容
    private LinearLayout removeView;
    private TextView submit;
    private View addAssignee;// 增加受理人
    private View addObserver;// 增加观察人
    private TextView checkPointCount;
    private TextView taskDate;
    private TextView taskTime;
    /**
     * Sound id returned by SoundPool.load for the raw general-task sample, kept alongside the pool
     * held in sounds.
     */
    private int generated;
    private Guid pickedUserId = Guid.empty;// 记录哪个关注人被选中，待删除
    private NotificationCenter mNotificationInstance;
    private View loading = null;
    private Guid preAssigneeUserId;// 记录创建任务原始受理人，修改任务需要用到
    private GeneralTaskStatus generalTaskStatus;// 记录任务原始状态，修改任务需要用到
    /**
     * Source flags read in onCreate; when several are true, only the first in the order update,
     * copy, sub-task, appointment, cognitive service picks the initializer.
     */
    boolean isFromAppointment;
    boolean isFromCognitiveService;
    boolean isCopyTask;
    boolean isFromSubTask;
    private LinearLayout removeViewAssignee;
    private boolean isSending = false;// 是否正在提交任务，用于防止重复提交
    /**
     * Set by the first tap on the assignee chip, which only highlights it; a second tap while it
     * is set removes the chip and clears assigneeUserId.
     */
    boolean assigneeSelected = false;
    /**
     * When true, onCreate assigns the "assigneeId" extra after the initializer has run, so it
     * takes precedence over any assignee that initializer set.
     */
    boolean userNewTask;
    private static final int OBSERVER_INTENT = 1001;
    private static final int ASSIGNEE_INTENT = 1002;
    private static final int PICK_DATETIME_INTENT = 1003;
    /**
     * Request code for the tag selector; onActivityResult also requires non-null data before
     * handling it.
     */
    private final int SELECT_TAGS_INTENT = 100;
    /**
     * Hour used both as the default due time (18:00) and as the cutoff after which today is too
     * late for a default due date.
     */
    private static final int theEndOfTheDay = 18;
    /**
     * Working checkpoint list shown as a count and sent with the task; onActivityResult replaces
     * it wholesale, while getTaskData and the checkpoint-list launcher reset userId in place on
     * entries whose user is no longer a participant.
     */
    private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
    private Activity mActivity;
    private AbTitleBar mAbTitleBar;
    private GvTaskFilterTagsAdapter tagsAdapter;
    private ExGridView displayTagsGv;
    private Toast toast;
    /**
     * 新建任务成功后返回的resultCode
     */
    public static final int REQUESTCODE_NEWTASK = 110;
    /**
     * Notes attached to the outgoing task by submit; stays null on a new task until the tag
     * selector returns, and is replaced by a fresh object each time it does.
     */
    private GeneralTask.UserTaskNotes userTaskNotes;
       
    /**
     * Edit mode: relabels submit, retitles the bar, sends submit down the update paths and gives
     * onBackPressed its edit-specific dialog text.
     */
    boolean needUpdateTask;
    /**
     * Guid.empty for a brand-new task; edit and copy modes take it from the "taskId" extra, and it
     * is handed to the checkpoint list and used as the id in update, notes and participant-status
     * requests.
     */
    Guid taskId = Guid.empty;
    /**
     * 原始info
     */
    String updateTitleString;
    /**
     * Incoming text and due date extras as received; besides filling the fields, in edit mode they
     * are the originals copied into the old* snapshot.
     */
    String updateContentString;
    String updateDateTimeString;
    HorizontalScrollView view;
    /**
     * Ids of current observers in chip order; chip removal and the observer picker replace the
     * list rather than editing it, so listeners must read the field instead of keeping a
     * reference.
     */
    private ArrayList<Guid> observerUserIds = new ArrayList<Guid>();

    /**
     * Current assignee; null or Guid.empty means none, which is what the placeholder, the myself
     * shortcut and getTaskData's validation test through Guid.isNullOrEmpty.
     */
    private Guid assigneeUserId;

    /**
     * 原始的个人任务笔记
     */

    private GeneralTask.UserTaskNotes oldUserTaskNotes;
    /**
     * Raw notes string as last loaded or returned by the tag selector; passed to the selector so
     * it starts from the current tags, with null sent as an empty string.
     */
    private String taskNotesStr;
    /**
     * Snapshot filled only by initFromUpdate and read by checkIsOnlyUpdateNotes; in other modes
     * these stay null or empty.
     */
    private String oldUpdateTitleString;
    private String oldUpdateContentString;
    private String oldUpdateDateTimeString;
    private Guid oldAssigneeUserId;
    private ArrayList<Guid> oldObserverUserIds = new ArrayList<Guid>();
    /**
     * Separate deserialization of the same JSON as checkPoints, so the in-place userId resets done
     * on the working list leave this copy unchanged.
     */
    private List<CheckPoint> oldCheckPoints;
    /**
     * Pool of up to 10 concurrent streams on the music stream, created in onCreate.
     */
    private SoundPool sounds;

    /**
     * Builds the screen in a fixed order: views first, then tags and title bar, then listeners,
     * then the chosen initializer, because initializers write into those views, use mAbTitleBar
     * and add chips to removeView and removeViewAssignee.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.new_task_view);
        mActivity = this;
        mNotificationInstance = NotificationCenter.getInstance();
        initView();
        initAddTagsView();
        initActionBar();
        // Shortcut that makes the current user the assignee; checkMySelfTvIsVisible hides it once
        // any assignee is set.
        this.myselfTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The id is stored at once, but the chip and the view toggles wait for the
                // directory lookup; when the lookup fails the assignee is set with no chip shown.
                assigneeUserId = DirectoryConfiguration.getUserId(mContext);
                CollaborationHeart
                .getDirectoryRepository()
                .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        checkAssigneeView();
                        checkMySelfTvIsVisible();
                        addAssigneeButton(user.name);
                    }

                    @Override
                    public void onFailure() {

                    }
                });

            }
        });

        // Caps content at 1000 characters: onTextChanged keeps a copy only while the length is
        // below max_length, so temp is empty exactly when the text is empty or 1001 or more
        // characters long.
        content.addTextChangedListener(new TextWatcher() {
            final int max_length = 1001;
            private String temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    temp = "";
                } else if (s.length() < max_length) {
                    temp = s.toString();
                } else {
                    temp = "";
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty temp with non-empty text means the cap was exceeded; pasting up to 1005
                // characters keeps the first 1000 and puts the cursor after them. The setText call
                // re-enters the watcher with 1000 characters, which is below max_length, so it
                // does not loop.
                if (TextUtils.isEmpty(temp) && s.length() > 0) {
                    content.setText(s.subSequence(0, max_length - 1));
                    content.setSelection(max_length - 1);
                    toast.setText(R.string.input_too_long);
                    toast.show();
                }
            }
        });
        // Chip containers for observers and the assignee; they must be bound before the
        // initializers below, which add chips through updateObserver and the lookup callbacks.
        removeView = (LinearLayout) this.findViewById(R.id.remove_view);
        removeViewAssignee = (LinearLayout) this.findViewById(R.id.remove_view_assignee);
        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        generated = sounds.load(this, R.raw.audio_task_general, 1);
        Intent intent = getIntent();
        // Read before the other flags because it also relabels the submit view that initActionBar
        // created.
        needUpdateTask = intent.getBooleanExtra("needUpdateTask", false);
        if (needUpdateTask) {
            submit.setText(getString(R.string.publish_task));
        }
        isCopyTask = intent.getBooleanExtra("isCopyTask", false);
        isFromSubTask = intent.getBooleanExtra("isFormSubTask", false);
        userNewTask = intent.getBooleanExtra("userNewTask", false);
        isFromAppointment = intent.getBooleanExtra("isFromAppointment", false);
        isFromCognitiveService = intent.getBooleanExtra("isFromCognitiveService", false);
        // Exactly one initializer runs; with no flag set, the due date falls back to the default
        // below.
        if (needUpdateTask) {
            initFromUpdate(intent);
        } else if (isCopyTask) {
            initFromCopy(intent);
        } else if (isFromSubTask) {
            initFromSubTask(intent);
        } else if (isFromAppointment) {
            initFromAppointment(intent);
        } else if (isFromCognitiveService) {
            initFromCognitiveService(intent);
        } else {
            // Default due time is 18:00 today, or 18:00 tomorrow when the current hour is already
            // 18 or later; at 19:30 the date moves to the next day. This path writes a zero-padded
            // yyyy-MM-dd date, unlike the initializers.
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.HOUR_OF_DAY) >= theEndOfTheDay) {
                calendar.add(Calendar.DATE, 1);
            }
            taskDate.setText(DateTimeUtility.getDateTimeString(calendar.getTime(), "yyyy-MM-dd"));
            taskTime.setText(theEndOfTheDay + ":00");
        }
        // Runs after the initializer because edit and copy modes may have filled checkPoints.
        setCheckPointsCount();
        // One Toast reused for every message through setText; the text watchers and request
        // callbacks rely on it being created here.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Same scheme as the content watcher with a 200-character cap: a title grown to 201
        // characters is cut back to 200 with the cursor at the end.
        title.addTextChangedListener(new TextWatcher() {
            final int max_length = 201;
            private String temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    temp = "";
                } else if (s.length() < max_length) {
                    temp = s.toString();
                } else {
                    temp = "";
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(temp) && s.length() > 0) {
                    title.setText(s.subSequence(0, max_length - 1));
                    title.setSelection(max_length - 1);
                    toast.setText(R.string.input_too_long);
                    toast.show();
                }
            }
        });
        // Picks exactly one assignee; the chosen user arrives in onActivityResult under
        // ASSIGNEE_INTENT.
        this.addAssignee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTaskActivity.this, PickFriendsActivity.class);
                intent.putExtra("isSingleSelected", true);
                intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
                intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
                startActivityForResult(intent, ASSIGNEE_INTENT);
            }
        });
        // Multi-select observer picker seeded with the current ids and the "Merge" flag; whatever
        // list it returns replaces all observer chips in setObserverLabels.
        this.addObserver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTaskActivity.this, PickFriendsActivity.class);
                intent.putExtra("isSingleSelected", false);
                intent.putExtra("selectedUsers", observerUserIds);
                intent.putExtra("Merge", true);
                intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
                intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.TASK_FORCE));
                startActivityForResult(intent, OBSERVER_INTENT);
            }
        });
        // Sets placeholder visibility for the synchronous state; the asynchronous lookups started
        // above run the assignee checks again when they succeed.
        checkObserverView();
        checkAssigneeView();
        checkMySelfTvIsVisible();
        // Overrides any assignee from the initializer; the extras bundle must be present since
        // getExtras() is dereferenced.
        if (userNewTask) {
            assigneeUserId = (Guid) intent.getExtras().get("assigneeId");
            CollaborationHeart
            .getDirectoryRepository()
            .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    checkAssigneeView();
                    checkMySelfTvIsVisible();
                    addAssigneeButton(user.name);
                }

                @Override
                public void onFailure() {
                }
            });
        }

        // Shows the expired dialog when creating is not allowed for this app id; the rest of the
        // screen is already built and stays in place.
        if (!AppProfileUtils.allowCreatingMoudle(this, TaskForceApplication.taskForceAppId)) {
            DialogUtility.showExpiredDialog(this);
        }
    }

    /**
     * Edit mode: loads the task from extras, fills the fields and records old* copies for later
     * comparison. Preconditions: the "assigneeId" and "observerStringIds" extras are present,
     * since the assignee is dereferenced and the list is iterated without null checks.
     */
    private void initFromUpdate(Intent intent) {
        String checkStr = intent.getStringExtra("checkPoints");
        if (!TextUtils.isEmpty(checkStr)) {
            try {
                JSONArray jsonArray = new JSONArray(checkStr);
                // Deserialized twice from one JSONArray so the working list and the snapshot are
                // distinct objects; malformed JSON leaves checkPoints as the empty list and
                // oldCheckPoints null.
                checkPoints = CheckPoint.deserialize(jsonArray);
                oldCheckPoints = CheckPoint.deserialize(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // mAbTitleBar exists here only because onCreate runs initActionBar before choosing an
        // initializer.
        this.mAbTitleBar.setTitleText(R.string.action_update_task);
        Bundle bundle = intent.getExtras();
        assigneeUserId = (Guid) bundle.get("assigneeId");
        // preAssigneeUserId lets submit detect an assignee change on a task that was COMPLETED at
        // launch.
        preAssigneeUserId = assigneeUserId;
        // Re-parsed from its string form so the snapshot is a separate Guid object from
        // assigneeUserId.
        oldAssigneeUserId = Guid.parse(assigneeUserId.toString());
        ArrayList<String> observerStringIds = bundle.getStringArrayList("observerStringIds");
        // Each id goes into both the working list and the snapshot as separately parsed Guids.
        for (String item : observerStringIds) {
            observerUserIds.add(Guid.parse(item));
            oldObserverUserIds.add(Guid.parse(item));
        }
        taskId = (Guid) bundle.get("taskId");
        // Adds observer chips for the ids just loaded; removeView must already be bound.
        updateObserver();
        CollaborationHeart
        .getDirectoryRepository()
        .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                checkAssigneeView();
                checkMySelfTvIsVisible();
                addAssigneeButton(user.name);
            }

            @Override
            public void onFailure() {
            }
        });
        updateTitleString = intent.getStringExtra("title");
        oldUpdateTitleString = updateTitleString;
        updateContentString = intent.getStringExtra("content");
        oldUpdateContentString = updateContentString;
        updateDateTimeString = intent.getStringExtra("dateTime");
        oldUpdateDateTimeString = updateDateTimeString;
        // A missing status extra becomes GeneralTaskStatus.valueOf(0).
        generalTaskStatus = GeneralTaskStatus.valueOf(intent.getIntExtra("generalTaskStatusValue", 0));
        if (!TextUtils.isEmpty(updateDateTimeString)) {
            // Parses "yyyy-MM-dd HH:mm" and rebuilds the display with unpadded month and day but
            // padded minutes: a due time of 9:05 on the fifth of March shows as "<year>-3-5" and
            // "9:05". checkIsEdited rebuilds the original the same way, so both sides match when
            // untouched.
            Date date = DateTimeUtility.covertStringToDate(updateDateTimeString, "yyyy-MM-dd HH:mm");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            taskDate.setText(year + "-" + month + "-" + day);
            taskTime.setText(hour + ":" + (minute < 10 ?
                                           "0" + minute : minute));
        }
        // 初始化创建任务所需要的标题、内容
        title.setText(updateTitleString);
        content.setText(updateContentString);
        // 初始化任务笔记
        initNotes(intent.getStringExtra("taskNotes"));
    }

    /**
     * Copy mode: fills title, content, due date, assignee, observers and checkpoints from extras
     * like edit mode, but records no old* snapshot and no notes, and since needUpdateTask is false
     * here submit takes the addTask path. taskId is still read and forwarded to the checkpoint
     * list.
     */
    private void initFromCopy(Intent intent) {
        String checkStr = intent.getStringExtra("checkPoints");
        if (!TextUtils.isEmpty(checkStr)) {
            try {
                JSONArray jsonArray = new JSONArray(checkStr);
                checkPoints = CheckPoint.deserialize(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Bundle bundle = intent.getExtras();
        assigneeUserId = (Guid) bundle.get("assigneeId");
        preAssigneeUserId = assigneeUserId;
        ArrayList<String> observerStringIds = bundle.getStringArrayList("observerStringIds");
        for (String item : observerStringIds) {
            observerUserIds.add(Guid.parse(item));
        }
        taskId = (Guid) bundle.get("taskId");
        updateObserver();
        CollaborationHeart
        .getDirectoryRepository()
        .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                checkAssigneeView();
                checkMySelfTvIsVisible();
                addAssigneeButton(user.name);
            }

            @Override
            public void onFailure() {
            }
        });
        updateTitleString = intent.getStringExtra("title");
        updateContentString = intent.getStringExtra("content");
        updateDateTimeString = intent.getStringExtra("dateTime");
        if (!TextUtils.isEmpty(updateDateTimeString)) {
            Date date = DateTimeUtility.covertStringToDate(updateDateTimeString, "yyyy-MM-dd HH:mm");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            taskDate.setText(year + "-" + month + "-" + day);
            taskTime.setText(hour + ":" + (minute < 10 ?
                                           "0" + minute : minute));
        }
        title.setText(updateTitleString);
        content.setText(updateContentString);
    }

    /**
     * Sub-task mode: takes assignee, title and an optional due date from extras; without a due
     * date it defaults to Friday 18:00 of this week, or next week's Friday once that moment has
     * passed.
     */
    private void initFromSubTask(Intent intent) {
        assigneeUserId = (Guid) intent.getExtras().get("assigneeId");
        preAssigneeUserId = assigneeUserId;
        CollaborationHeart
        .getDirectoryRepository()
        .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                checkAssigneeView();
                checkMySelfTvIsVisible();
                addAssigneeButton(user.name);
            }

            @Override
            public void onFailure() {
            }
        });
        updateTitleString = intent.getStringExtra("title");
        updateDateTimeString = intent.getStringExtra("dateTime");
        if (!TextUtils.isEmpty(updateDateTimeString)) {
            Date date = DateTimeUtility.covertStringToDate(updateDateTimeString, "yyyy-MM-dd HH:mm");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            taskDate.setText(year + "-" + month + "-" + day);
            taskTime.setText(hour + ":" + (minute < 10 ?
                                           "0" + minute : minute));
        } else {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int today = calendar.get(Calendar.DATE);
            // With DAY_OF_WEEK running from Sunday 1 to Saturday 7, DATE + 6 - DAY_OF_WEEK lands
            // on this week's Friday: on Wednesday the 10th (4) it gives 10 + 7 - 4 - 1 = 12.
            int day = calendar.get(Calendar.DATE) + 7 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int hour = theEndOfTheDay;
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Moves to next Friday when today is Friday at 18:00 or later, or when this Friday
            // already lies behind, as on Saturday the 13th: 13 + 14 - 7 - 1 = 19.
            if ((today == day && nowHour >= theEndOfTheDay) || today > day) {
                day = calendar.get(Calendar.DATE) + 14 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
            }

            // A day number past the month's length is formatted into a date string and reparsed,
            // and month and day are read back from the parsed calendar; the year is bumped first
            // when month + 1 reaches 12.
            int daysOfMonth = DateTimeUtility.getDaysOfCurrentMonth();
            if (day > daysOfMonth) {
                if ((month + 1) >= 12) {
                    ++year;
                }
                Date date = DateTimeUtility.covertStringToDate(year + "-" + (month + 1) + "-" + day + " " +
                                                          hour + ":00", "yyyy-MM-dd HH:mm");
                calendar = DateTimeUtility.convertDateToCalendar(date);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DATE);
            }
            // month is zero-based on this path, hence the + 1, giving the same unpadded format as
            // the parsed-date branch.
            taskDate.setText(year + "-" + (month + 1) + "-" + day);
            taskTime.setText(hour + ":00");

        }

        title.setText(updateTitleString);
    }

    /**
     * Appointment mode: observers, title, content and an optional due date from extras; no
     * assignee is set, so the user must pick one before getTaskData accepts the task. A missing
     * observer list is tolerated here, unlike edit and copy modes.
     */
    private void initFromAppointment(Intent intent) {
        ArrayList<String> observerStringIds = intent.getStringArrayListExtra("observerStringIds");
        if (observerStringIds != null) {
            for (String item : observerStringIds) {
                observerUserIds.add(Guid.parse(item));
            }
        }
        updateObserver();
        updateTitleString = intent.getStringExtra("title");
        updateContentString = intent.getStringExtra("content");
        updateDateTimeString = intent.getStringExtra("dateTime");

        if (!TextUtils.isEmpty(updateDateTimeString)) {
            Date date = DateTimeUtility.covertStringToDate(updateDateTimeString, "yyyy-MM-dd HH:mm");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            taskDate.setText(year + "-" + month + "-" + day);
            taskTime.setText(hour + ":" + (minute < 10 ?
                                           "0" + minute : minute));
        } else {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int today = calendar.get(Calendar.DATE);
            int day = calendar.get(Calendar.DATE) + 7 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int hour = theEndOfTheDay;
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            if ((today == day && nowHour >= theEndOfTheDay) || today > day) {
                day = calendar.get(Calendar.DATE) + 14 - calendar.get(Calendar.DAY_OF_WEEK) - 1;
            }

            int daysOfMonth = DateTimeUtility.getDaysOfCurrentMonth();
            if (day > daysOfMonth) {
                if ((month + 1) >= 12) {
                    ++year;
                }
                Date date = DateTimeUtility.covertStringToDate(year + "-" + (month + 1) + "-" + day + " " +
                                                          hour + ":00", "yyyy-MM-dd HH:mm");
                calendar = DateTimeUtility.convertDateToCalendar(date);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DATE);
            }
            taskDate.setText(year + "-" + (month + 1) + "-" + day);
            taskTime.setText(hour + ":00");
        }
        title.setText(updateTitleString);
        content.setText(updateContentString);
    }

    /**
     * Cognitive-service mode: like appointment mode but also accepts an optional assignee, and its
     * due date extra is parsed with seconds ("yyyy-MM-dd HH:mm:ss") before being shown without
     * them.
     */
    private void initFromCognitiveService(Intent intent) {
        Guid inputAssigneeId = (Guid) intent.getSerializableExtra("assigneeId");
        // Only a non-empty assignee triggers the lookup; otherwise assigneeUserId keeps its
        // previous value.
        if (!Guid.isNullOrEmpty(inputAssigneeId)) {
            assigneeUserId = inputAssigneeId;
            CollaborationHeart.getDirectoryRepository().getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    checkAssigneeView();
                    checkMySelfTvIsVisible();
                    addAssigneeButton(user.name);
                }
                public void onFailure() {
                }
            });
        }

        ArrayList<String> observerStringIds = intent.getStringArrayListExtra("observerStringIds");
        if (observerStringIds != null) {
            for (String item : observerStringIds) {
                observerUserIds.add(Guid.parse(item));
            }
        }
        updateObserver();
        updateTitleString = intent.getStringExtra("title");
        updateContentString = intent.getStringExtra("content");
        updateDateTimeString = intent.getStringExtra("dateTime");

        if (!TextUtils.isEmpty(updateDateTimeString)) {
            Date date = DateTimeUtility.covertStringToDate(updateDateTimeString, "yyyy-MM-dd HH:mm:ss");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            taskDate.setText(year + "-" + month + "-" + day);
            taskTime.setText(hour + ":" + (minute < 10 ?
                                           "0" + minute : minute));
        } else {
            // if it is null,set the default time
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int today = calendar.get(Calendar.DATE);
            int day = calendar.get(Calendar.DATE) + 7 - calendar.get(Calendar.DAY_OF_WEEK) - 1;// 本周五
            int hour = theEndOfTheDay;// 本周五的18点
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            if ((today == day && nowHour >= theEndOfTheDay) || today > day) {
                day = calendar.get(Calendar.DATE) + 14 - calendar.get(Calendar.DAY_OF_WEEK) - 1;// 下周五
            }

            int daysOfMonth = DateTimeUtility.getDaysOfCurrentMonth();
            if (day > daysOfMonth) {
                if ((month + 1) >= 12) {
                    ++year;
                }
                String dateString = year + "-" + (month + 1) + "-" + day + " " + hour + ":" + "00";

                Date date = DateTimeUtility.covertStringToDate(dateString, "yyyy-MM-dd HH:mm");
                calendar = DateTimeUtility.convertDateToCalendar(date);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DATE);
            }
            taskDate.setText(year + "-" + (month + 1) + "-" + day);
            taskTime.setText(hour + ":" + "00");
        }

        title.setText(updateTitleString);
        content.setText(updateContentString);
    }

    /**
     * Configures the title bar and creates the submit view placed at its right; must run before
     * onCreate relabels submit and before initFromUpdate sets the title.
     */
    private void initActionBar() {
        mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.action_new_task);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        // The back logo hides the keyboard and then goes through onBackPressed, so the discard
        // confirmation applies to it too.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                KeyboardManager.hideKeyboard(mContext);
                onBackPressed();
            }
        });
        submit = new TextView(this);
        submit.setText(R.string.create_task);
        submit.setTextColor(this.getResources().getColor(R.color.task_force));
        submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        submit.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(submit);
        // Fast double taps are dropped here; submit itself also returns while isSending is set.
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                submit();
            }
        });
    }

    /**
     * Binds the tag grid and its adapter; the add-tags row opens the tag selector, whose result
     * arrives under SELECT_TAGS_INTENT.
     */
    private void initAddTagsView() {
        View addTags = findViewById(R.id.rl_add_tags);
        displayTagsGv = (ExGridView) findViewById(R.id.gv_new_task_added_tags);
        tagsAdapter = new GvTaskFilterTagsAdapter(mActivity);
        displayTagsGv.setAdapter(tagsAdapter);
        addTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The selector receives the notes string inside a UserTask; null or empty notes
                // are sent as an empty string.
                Intent intent = new Intent(mActivity, SelectTagGridActivity.class);
                UserTask userTask = new UserTask();
                if (TextUtils.isEmpty(taskNotesStr)) {
                    userTask.notes = "";
                } else {
                    userTask.notes = taskNotesStr;
                }
                intent.putExtra("UserTask", userTask);
                startActivityForResult(intent, SELECT_TAGS_INTENT);
            }
        });
    }

    /**
     * Shows checked-of-total through the new_checkpoint_text format, or the no-checkpoints text
     * for a null or empty list; with five checkpoints of which two are Checked, the format
     * receives 2 and 5. Does nothing once onDestroy has cleared checkPointCount.
     */
    private void setCheckPointsCount() {
        if (checkPointCount != null) {
            if (checkPoints != null && checkPoints.size() > 0) {
                int checkCount = 0;
                for (CheckPoint checkPoint : checkPoints) {
                    if (checkPoint.status == TaskCheckPointStatus.Checked) {
                        checkCount++;
                    }
                }
                checkPointCount.setText(UrlUtility.format(getString(R.string.new_checkpoint_text), checkCount,
                                                          checkPoints.size()));
            } else {
                checkPointCount.setText(getString(R.string.new_task_no_checkpoints));
            }

        }
    }

    /**
     * Binds the views used everywhere else and wires the date, time and checkpoint rows; onCreate
     * runs it first.
     */
    private void initView() {
        assignee = (TextView) findViewById(R.id.assignee_edit);
        observer = (TextView) findViewById(R.id.observer);
        addAssignee = findViewById(R.id.add_assignee);
        myselfTv = (TextView) findViewById(R.id.tv_myself);
        lineAboveMyselfTv = (RelativeLayout) findViewById(R.id.line_above_myselfTv);
        addObserver = findViewById(R.id.add_observer);
        loading = findViewById(R.id.loading);
        title = (EditText) findViewById(R.id.title_edit);
        content = (EditText) findViewById(R.id.content);
        view = (HorizontalScrollView) findViewById(R.id.scroll);

        taskDate = (TextView) findViewById(R.id.task_date);
        checkPointCount = (TextView) findViewById(R.id.new_checkpoint_count);
        taskTime = (TextView) findViewById(R.id.task_time);
        // Date-only picker seeded with the current date and time text; its answer comes back in
        // onActivityResult with an isTime code choosing which field to replace.
        taskDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                Intent intent = new Intent(NewTaskActivity.this, DateTimePickerActivity.class);
                intent.putExtra("date", taskDate.getText().toString() + " " + taskTime.getText().toString());
                intent.putExtra("time", false);
                intent.putExtra("is_show_days_after", true);
                startActivityForResult(intent, PICK_DATETIME_INTENT);
            }
        });
        // Time-only picker in 5-minute steps, seeded the same way as the date picker and answered
        // under the same request code.
        taskTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTaskActivity.this, DateTimePickerActivity.class);
                intent.putExtra("date", taskDate.getText().toString() + " " + taskTime.getText().toString());
                intent.putExtra("time", true);
                //设置分钟间隔
                intent.putExtra("minute_interval", 5);
                startActivityForResult(intent, PICK_DATETIME_INTENT);
            }
        });
        // Opens the checkpoint list with the assignee, observer ids, task id and current
        // checkpoints; its answer comes back with result code 555 and replaces checkPoints.
        findViewById(R.id.todo_list_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTaskActivity.this, CheckPointListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("assigneeId", assigneeUserId);
                ArrayList<String> observerStringIds = new ArrayList<String>();
                for (Guid id : observerUserIds) {
                    observerStringIds.add(id.toString());
                }
                bundle.putStringArrayList("observerStringIds", observerStringIds);
                bundle.putSerializable("taskId", taskId);
                intent.putExtras(bundle);
                // Before sending, a checkpoint whose userId is none of the observers, the current
                // user or the assignee has userId reset to Guid.empty in place, so checkpoints
                // assigned to a removed person become unassigned in the working list.
                if (checkPoints != null && checkPoints.size() > 0) {
                	for (CheckPoint checkPoint : checkPoints) {
                        boolean isExists = false;
                        for (Guid _guid : observerUserIds) {
                            if (_guid.equals(checkPoint.userId)) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            if (DirectoryConfiguration.getUserId(NewTaskActivity.this).equals(checkPoint.userId)) {
                                isExists = true;
                            }
                        }

                        if (!isExists) {
                            if (!Guid.isNullOrEmpty(assigneeUserId) && assigneeUserId.equals(checkPoint.userId)) {
                                isExists = true;
                            }
                        }

                        if (!isExists) {
                            checkPoint.userId = Guid.empty;
                        }
                    }
				}
                // Checkpoints travel as JSON built with CheckPoint._format; IsEditStatus is true
                // whether or not there are any.
                if (checkPoints != null && checkPoints.size() > 0) {
                    JsonWriter writer = new JsonWriter();
                    CheckPoint.serialize(writer, checkPoints, CheckPoint._format);
                    intent.putExtra("checkPoints", writer.close());
                    intent.putExtra("IsEditStatus", true);
                } else {
                    intent.putExtra("IsEditStatus", true);
                }
                startActivityForResult(intent, 300);
            }
        });

    }

    /**
     * Validates, optionally confirms, then routes: addTask for a new task; in edit mode, another
     * dialog when the assignee of a completed task changed, else updateUserTaskOnlyNotes when only
     * notes differ, else updateTask. The loading view is shown before routing on every path.
     */
    public void submit() {

        // Returns while a request is pending; the request methods set isSending and clear it in
        // their callbacks.
        if (isSending) {
            return;
        }

        // Null means getTaskData already showed a toast for the missing title, assignee or due
        // date.
        final GeneralTask generalTask = getTaskData();
        if (generalTask != null) {
            // Attaches the current notes, with a lone "|" treated as no notes.
            generalTask.userTaskNotes = userTaskNotes;
            if (generalTask.userTaskNotes != null && "|".equals(generalTask.userTaskNotes.notes)) {
                generalTask.userTaskNotes.notes = "";
            }
            // A due time before now asks for confirmation first; the dialog's listener repeats the
            // same routing as the branch without it.
            boolean isTaskDelayed = isTaskDelayed(generalTask.dueDate);
            if (isTaskDelayed) {
                DialogUtility.showPositiveNegativeAlertDialog(this, R.string.tf_dialog_task_delayed, R.string.dialog_continue, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);

                        if (needUpdateTask) {

                            // 受理人变更且任务原状态为已完成时，弹出提示
                            if (!Guid.isNullOrEmpty(preAssigneeUserId)
                                    && !preAssigneeUserId.equals(assigneeUserId)
                                    && generalTaskStatus == GeneralTaskStatus.COMPLETED) {
                                // BUTTON_POSITIVE calls updateTask with isUpdateParticipantStatus
                                // true, which afterwards marks the new assignee STARTED;
                                // BUTTON_NEGATIVE updates without that step; any other value does
                                // nothing.
                                DialogUtility.showPositiveNegativeAlertDialogWithListener(mContext, R.string.new_task_dialog_message, R.string.new_task_dialog_positive, R.string.new_task_dialog_negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                updateTask(generalTask, true);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                updateTask(generalTask, false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });

                            } else {
                                // Notes-only edits use the lighter notes request instead of a full
                                // task update.
                                boolean isUpdateNotes = checkIsOnlyUpdateNotes(generalTask);
                                if (isUpdateNotes) {
                                    updateUserTaskOnlyNotes(generalTask);
                                } else {
                                    updateTask(generalTask, false);
                                }
                            }
                        } else {
                            // Every non-edit mode, copy included, creates a new task.
                            addTask(generalTask);
                        }
                    }
                });
            } else {
                loading.setVisibility(View.VISIBLE);
                // Same routing as in the confirmation listener above, run directly when the due
                // time is not in the past.
                if (needUpdateTask) {
                    // 受理人变更且任务原状态为已完成时，弹出提示
                    if (!Guid.isNullOrEmpty(preAssigneeUserId)
                            && !preAssigneeUserId.equals(assigneeUserId)
                            && generalTaskStatus == GeneralTaskStatus.COMPLETED) {
                        DialogUtility.showPositiveNegativeAlertDialogWithListener(mContext, R.string.new_task_dialog_message, R.string.new_task_dialog_positive, R.string.new_task_dialog_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        updateTask(generalTask, true);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        updateTask(generalTask, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    } else {
                        boolean isUpdateNotes = checkIsOnlyUpdateNotes(generalTask);
                        if (isUpdateNotes) {
                            updateUserTaskOnlyNotes(generalTask);
                        } else {
                            updateTask(generalTask, false);
                        }
                    }
                } else {
                    addTask(generalTask);
                }
            }


        }
    }

    /**
     * True only when subject, content, due date, assignee, observers and checkpoints all match the
     * snapshot from initFromUpdate and the notes differ. Observers compare as sets of equal size;
     * checkpoints compare pairwise in order with CheckPoint.equals. It normalizes a lone "|" to ""
     * on both the task's and the snapshot's notes objects, changing them.
     */
    private boolean checkIsOnlyUpdateNotes(GeneralTask generalTask) {
        boolean isUpdateNotes = false;
        // Subject and content arrive trimmed from getTaskData while the snapshot keeps the extras
        // as received.
        if (generalTask.subject.equals(oldUpdateTitleString)
                && generalTask.content.equals(oldUpdateContentString)) {
            String newDateString = "";
            if (generalTask.dueDate != null) {
                // Formats the new due date in the extras' own "yyyy-MM-dd HH:mm" pattern so it can
                // be compared to the original string directly; a null due date becomes "".
                newDateString = DateTimeUtility.getDateTimeString(generalTask.dueDate, "yyyy-MM-dd HH:mm");
            }

            if (newDateString.equals(oldUpdateDateTimeString)
                    && generalTask.getAssigneeUserId().equals(oldAssigneeUserId)
                    && listIsEmpty(generalTask.getActualObserverIds()) == listIsEmpty(oldObserverUserIds)) {
                // Equal size plus every old id being found means the same observers in any order;
                // an empty-versus-non-empty mismatch was already ruled out above.
                if (!listIsEmpty(oldObserverUserIds)) {
                    if (oldObserverUserIds.size() != generalTask.getActualObserverIds().size()) {
                        return isUpdateNotes;
                    }
                    for (Guid oldItem : oldObserverUserIds) {
                        boolean isHave = false;
                        for (Guid newItem : generalTask.getActualObserverIds()) {
                            if (oldItem.equals(newItem)) {
                                isHave = true;
                                break;
                            }
                        }
                        if (!isHave) {
                            return isUpdateNotes;
                        }
                    }
                }

                // Exactly one side empty counts as a change.
                if (listIsEmpty(generalTask.checkPoints) != listIsEmpty(oldCheckPoints)) {
                    return isUpdateNotes;
                }

                if (!listIsEmpty(oldCheckPoints)) {
                    if (oldCheckPoints.size() != generalTask.checkPoints.size()) {
                        return isUpdateNotes;
                    }
                    // Order matters here: swapping two checkpoints counts as a change.
                    for (int i = 0; i < oldCheckPoints.size(); i++) {
                        CheckPoint oldItem = oldCheckPoints.get(i);
                        CheckPoint newItem = generalTask.checkPoints.get(i);
                        if (!oldItem.equals(newItem)) {
                            return isUpdateNotes;
                        }
                    }

                }

                if (generalTask.userTaskNotes != null && "|".equals(generalTask.userTaskNotes.notes)) {
                    generalTask.userTaskNotes.notes = "";
                }
                if (oldUserTaskNotes != null && "|".equals(oldUserTaskNotes.notes)) {
                    oldUserTaskNotes.notes = "";
                }

                // Reached only when every other field matched, so a notes difference is the only
                // change. Both notes objects and their notes strings must be non-null at this
                // point.
                if (!generalTask.userTaskNotes.notes.equals(oldUserTaskNotes.notes)) {
                    isUpdateNotes = true;
                }
            }
        }


        return isUpdateNotes;
    }

    /**
     * Treats null like an empty list.
     */
    private boolean listIsEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Handles launches flagged FromExternalAction: the "userId" extra becomes the assignee unless
     * one is already set, so later onStart calls do nothing while an assignee remains.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (data != null) {
            boolean isFromExternalAction = data.getBoolean("FromExternalAction", false);
            if (isFromExternalAction) {
                if (!Guid.isNullOrEmpty(assigneeUserId)) {
                    return;
                }
                assigneeUserId = (Guid) data.get("userId");
                CollaborationHeart
                .getDirectoryRepository()
                .getUser(assigneeUserId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                        checkAssigneeView();
                        checkMySelfTvIsVisible();
                        addAssigneeButton(user.name);
                    }

                    @Override
                    public void onFailure() {
                    }
                });

            }
        }
    }

    /**
     * 更新需要的关注人
     */
    private void updateObserver() {
        // Creates one chip per observer id, labelled from the directory; initializers call it
        // after filling observerUserIds, and it appends to removeView without clearing it.
        for (Guid id : observerUserIds) {
            final Button button = new Button(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.pick_observer_btn_selector);
            button.setTag(id);
            button.setTextColor(Color.WHITE);
            // The label arrives asynchronously; a failed lookup leaves the chip without text.
            CollaborationHeart
            .getDirectoryRepository()
            .getUser(id, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (button != null) {
                        button.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });

            // Two-tap removal used by every observer chip built here and in addObserver: the first
            // tap highlights this chip, resets the others and records pickedUserId; a second tap
            // on the same chip hides it and rebuilds observerUserIds without its id. The hidden
            // chip stays in removeView with GONE visibility.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Guid id = (Guid) v.getTag();
                    if (pickedUserId.equals(id)) {
                        v.setVisibility(View.GONE);
                        ArrayList<Guid> ids = new ArrayList<Guid>();
                        for (Guid guid : observerUserIds) {
                            if (!guid.equals(id)) {
                                ids.add(guid);
                            }
                        }
                        observerUserIds = ids;
                        checkObserverView();
                    } else {
                        for (int i = 0; i < removeView.getChildCount(); i++) {
                            View remove = removeView.getChildAt(i);
                            // Chips are matched by their Guid tag; each child of removeView is
                            // expected to carry one.
                            if (remove.getTag().equals(v.getTag())) {
                                pickedUserId = id;
                                remove.setBackgroundResource(R.drawable.pick_observer_btn_selected_bg);
                            } else {
                                remove.setBackgroundResource(R.drawable.pick_observer_btn_selector);
                            }
                        }
                        checkAndScroll(v);
                    }
                }
            });
            removeView.addView(button);
        }
    }

    /**
     * Sends AddTask through the task engine; isSending stays true until a callback clears it, and
     * the screen closes only on result code 0.
     */
    private void addTask(final GeneralTask generalTask) {
        if (generalTask != null) {
            isSending = true;
            AddTask addTaskItem = new AddTask(generalTask);
            TaskForceApplication.getTaskForceEngine().invokeAsync(addTaskItem, 3, true,
                                                                  new HttpEngineHandleStatusCallBack(NewTaskActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                                                                      @Override
                                                                      public void handleStatusSuccess(HttpInvokeItem item, boolean isFromLocal) {
                                                                          if (loading != null) {
                                                                              loading.setVisibility(View.GONE);
                                                                          }
                                                                          isSending = false;
                                                                          AddTask.Result result = ((AddTask) item).getOutput();
                                                                          if (result != null) {
                                                                              // On code 0 the server-assigned id, timestamp and
                                                                              // readable id are copied onto the local task, which
                                                                              // is marked CREATED and returned to the caller in
                                                                              // the result intent.
                                                                              if (result.code == 0) {
                                                                                  toast.setText(R.string.submit_succeed);
                                                                                  toast.show();
                                                                                  addFrequentUserCount(generalTask);
                                                                                  generalTask.id = result.id;
                                                                                  generalTask.timestamp = result.timestamp;
                                                                                  generalTask.readableId = result.readableId;
                                                                                  generalTask.status = GeneralTaskStatus.CREATED;
                                                                                  if (isCopyTask) {
                                                                                      // Copy mode also broadcasts the new task under
                                                                                      // notification key 8234.
                                                                                      mNotificationInstance.postNotification(8234, generalTask);
                                                                                  }
                                                                                  Intent intent = getIntent();
                                                                                  intent.putExtra("generalTask", generalTask);
                                                                                  // REQUESTCODE_NEWTASK is used as the result code,
                                                                                  // with the launch intent itself carrying the task
                                                                                  // back.
                                                                                  setResult(REQUESTCODE_NEWTASK, intent);
                                                                                  finish();
                                                                              } else {
                                                                                  // A non-zero code keeps the screen open with the
                                                                                  // form intact so the user can submit again.
                                                                                  toast.setText(R.string.task_submit_succeed);
                                                                                  toast.show();
                                                                              }


                                                                          }

                                                                      }

                                                                      @Override
                                                                      public void handleStatusFailure(HttpInvokeItem item, boolean isFromLocal) {
                                                                          // When isFromLocal is true, loading and isSending
                                                                          // are left as they are; only failures with
                                                                          // isFromLocal false reset them.
                                                                          if (!isFromLocal) {
                                                                              if (loading != null) {
                                                                                  loading.setVisibility(View.GONE);
                                                                              }
                                                                              isSending = false;
                                                                          }
                                                                      }
                                                                  });
        }
    }

    /**
     * 更新常用联系人计数
     */
    private void addFrequentUserCount(GeneralTask generalTask) {
        // Counts every participant in getTaskData's order: observers, the assignee and the current
        // user as owner.
        ArrayList<TaskParticipant> lists = generalTask.participants;
        ArrayList<Guid> userIds = new ArrayList<Guid>();
        for (TaskParticipant taskParticipant : lists) {
            userIds.add(taskParticipant.userId);
        }
        FrequentContactsStatistics.addFrequentUserCount(userIds);
    }

    /**
     * 更新个人任务笔记
     */
    private void updateUserTaskOnlyNotes(final GeneralTask generalTask) {
        // When checkIsEdited finds nothing changed against the launch extras, the screen closes
        // without any request.
        if (!checkIsEdited()) {
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            finish();
            return;
        }

        if (generalTask != null) {
            isSending = true;
            // Sends only the notes for the current user on taskId; submit attached the notes
            // object, and on this path checkIsOnlyUpdateNotes has already read it.
            HttpInvokeItem updateUserTaskNotes = new UpdateUserTaskNotes(DirectoryConfiguration.getUserId(this), taskId, generalTask.userTaskNotes.notes);
            HttpEngine engine = TaskForceApplication.getTaskForceEngine();
            if (engine != null) {
                engine.invokeAsync(updateUserTaskNotes, 3, true,
                                   new HttpEngineHandleStatusCallBack(NewTaskActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                                       @Override
                                       public void handleStatusSuccess(HttpInvokeItem item, boolean isFromLocal) {
                                           isSending = false;
                                           HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
                                           // On code 0 the local task takes taskId and the current
                                           // time as its timestamp, the same notification keys as
                                           // a full update are posted and the screen closes;
                                           // otherwise an error toast appears and the screen
                                           // stays.
                                           if (output.code == 0) {
                                               generalTask.id = taskId;
                                               generalTask.timestamp = new Date();
                                               // With the IS_CALENDAR_GRID flag, a task without a
                                               // status gets the status recorded at launch before
                                               // the 8277 notification.
                                               if (AppConstants.IS_CALENDAR_GRID) {
                                                   if (generalTask.status == null) {
                                                       generalTask.status = generalTaskStatus;
                                                   }
                                                   mNotificationInstance.postNotification(8277, generalTask);
                                               }
                                               mNotificationInstance.postNotification(8251, generalTask);
                                               mNotificationInstance.postNotification(522, generalTask.timestamp);
                                               mNotificationInstance.postNotification(8236, generalTask);
                                               finish();
                                           } else {
                                               showToast(R.string.operation_http_error);
                                           }
                                           if (loading != null) {
                                               loading.setVisibility(View.GONE);
                                           }
                                       }

                                       @Override
                                       public void handleStatusFailure(HttpInvokeItem item, boolean isFromLocal) {
                                           if (loading != null) {
                                               loading.setVisibility(View.GONE);
                                           }
                                           isSending = false;

                                       }
                                   });
            }
        }

    }

    /**
     * Sends UpdateTask for taskId, then posts the change notifications; the flag decides whether
     * the screen closes here or after updateParticipantStatus.
     */
    private void updateTask(final GeneralTask generalTask, final boolean isUpdateParticipantStatus) {
        // An unchanged form closes with no request, as in updateUserTaskOnlyNotes.
        if (!checkIsEdited()) {
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            finish();
            return;
        }

        if (generalTask != null) {
            isSending = true;
            // With isUpdateParticipantStatus true, the success path posts the notifications and
            // then updates the assignee's participant status, which finishes the screen.
            UpdateTask updateTaskItem = new UpdateTask(generalTask, taskId, true);
            TaskForceApplication.getTaskForceEngine().invokeAsync(updateTaskItem, 3, true,
                                                                  new HttpEngineHandleStatusCallBack(NewTaskActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                                                                      @Override
                                                                      public void handleStatusSuccess(HttpInvokeItem item, boolean isFromLocal) {

                                                                          if (isUpdateParticipantStatus) {

                                                                              // In this branch loading and isSending stay set on
                                                                              // success because updateParticipantStatus clears
                                                                              // them when its own request ends; a non-zero code
                                                                              // clears them here and shows the server's
                                                                              // description.
                                                                              UpdateTask.Result result = ((UpdateTask) item).getOutput();
                                                                              if (result != null) {
                                                                                  generalTask.id = taskId;
                                                                                  generalTask.timestamp = result.timestamp;
                                                                                  if (result.code == 0) {
                                                                                      if (AppConstants.IS_CALENDAR_GRID) {
                                                                                          if (generalTask.status == null) {
                                                                                              generalTask.status = generalTaskStatus;
                                                                                          }
                                                                                          // The server's checkpoints replace the local ones
                                                                                          // before the calendar-grid notification.
                                                                                          generalTask.checkPoints = result.checkPoints;
                                                                                          mNotificationInstance.postNotification(8277, generalTask);
                                                                                      }
                                                                                      mNotificationInstance.postNotification(8251, generalTask);
                                                                                      mNotificationInstance.postNotification(522, result.timestamp);
                                                                                      mNotificationInstance.postNotification(8236, generalTask);
                                                                                      updateParticipantStatus(assigneeUserId);
                                                                                  } else {
                                                                                      if (loading != null) {
                                                                                          loading.setVisibility(View.GONE);
                                                                                      }
                                                                                      isSending = false;
                                                                                      toast.setText(result.description);
                                                                                      toast.show();
                                                                                  }
                                                                              }
                                                                          } else {
                                                                              // Without the participant step, loading and
                                                                              // isSending are cleared before the result is
                                                                              // examined, whatever the code.
                                                                              if (loading != null) {
                                                                                  loading.setVisibility(View.GONE);
                                                                              }
                                                                              isSending = false;
                                                                              UpdateTask.Result result = ((UpdateTask) item).getOutput();
                                                                              if (result != null) {
                                                                                  if (result.code == 0) {
                                                                                      generalTask.id = taskId;
                                                                                      generalTask.timestamp = result.timestamp;
                                                                                      if (AppConstants.IS_CALENDAR_GRID) {
                                                                                          if (generalTask.status == null) {
                                                                                              generalTask.status = generalTaskStatus;
                                                                                          }
                                                                                          generalTask.checkPoints = result.checkPoints;
                                                                                          mNotificationInstance.postNotification(8277, generalTask);
                                                                                      }
                                                                                      mNotificationInstance.postNotification(8251, generalTask);
                                                                                      mNotificationInstance.postNotification(522, result.timestamp);
                                                                                      mNotificationInstance.postNotification(8236, generalTask);
                                                                                      toast.setText(R.string.task_modify_succeed);
                                                                                      toast.show();
                                                                                      finish();
                                                                                  } else {
                                                                                      toast.setText(result.description);
                                                                                      toast.show();
                                                                                  }


                                                                              }
                                                                          }
                                                                      }

                                                                      @Override
                                                                      public void handleStatusFailure(HttpInvokeItem item, boolean isFromLocal) {
                                                                          // Same isFromLocal rule as in addTask.
                                                                          if (!isFromLocal) {
                                                                              if (loading != null) {
                                                                                  loading.setVisibility(View.GONE);
                                                                              }
                                                                              isSending = false;
                                                                          }
                                                                      }
                                                                  });
        }

    }

    /**
     * Marks assigneeId as a STARTED ASSIGNEE participant of taskId; on success posts key 8231 with
     * the ONGOING status value and the server timestamp, then closes the screen. On failure the
     * screen stays open with loading hidden.
     */
    private void updateParticipantStatus(Guid assigneeId) {
        final UpdateTaskParticipantStatus item = new UpdateTaskParticipantStatus(taskId, TaskParticipantRole.ASSIGNEE, assigneeId, TaskParticipantStatus.STARTED);
        TaskForceApplication.getTaskForceEngine()
        .invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(NewTaskActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isFromLocal) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                isSending = false;
                toast.setText(R.string.task_modify_succeed);
                toast.show();
                TaskLogActivity.ObserverTaskStatusWithStart observerTaskStatusWithStart = new TaskLogActivity.ObserverTaskStatusWithStart();
                observerTaskStatusWithStart.status = GeneralTaskStatus.ONGOING.value();
                // The output is a date string; when it is empty or fails to parse, the timestamp
                // field keeps its default and the notification is still posted.
                String result = ((UpdateTaskParticipantStatus) item).getOutput();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        long timeStamp = DateTimeUtility.covertStringToDate(result).getTime();
                        observerTaskStatusWithStart.timeStamp = timeStamp;
                    } catch (Exception e) {
                        Logger.error("TaskLogActivity", "Deserialize timestamp failed", e);
                    }
                }
                mNotificationInstance.postNotification(8231,
                                                        observerTaskStatusWithStart);
                finish();
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isFromLocal) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                isSending = false;

            }
        });
    }

    /**
     * 检查任务是否发生变化
     *
     * @return true:发生变化
     */
    private boolean checkIsEdited() {
        // Compares the form against the launch extras in the order title, content, assignee,
        // notes, due time, observers, checkpoints, returning true at the first difference.
        // Requires the "observerStringIds" extra, which edit mode provides.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        String titleString = intent.getStringExtra("title");
        // Trimmed field text is compared with the untrimmed extra, so an original with surrounding
        // spaces reads as changed.
        if (title != null && !title.getText().toString().trim().equals(titleString)) {
            // 标题发生变化
            return true;
        }

        String contentString = intent.getStringExtra("content");
        if (content != null && !content.getText().toString().trim().equals(contentString)) {
            // 内容发生变化
            return true;
        }

        // A null assigneeUserId skips this check.
        if (assigneeUserId != null && !assigneeUserId.equals((Guid) bundle.get("assigneeId"))) {
            // 受理人发生变化
            return true;
        }

        // Notes count only once userTaskNotes holds non-null notes.
        if (userTaskNotes != null && userTaskNotes.notes != null && !userTaskNotes.notes.equals(intent.getStringExtra("taskNotes"))) {
            // 个人笔记修改
            return true;
        }

        String dateTimeString = intent.getStringExtra("dateTime");
        // Without an original due time this check is skipped. Otherwise the original is rebuilt as
        // unpadded date plus padded time with no separator, such as "<year>-3-5" + "9:05", and
        // compared to the two TextViews concatenated the same way.
        if (!TextUtils.isEmpty(dateTimeString)) {
            Date date = DateTimeUtility.covertStringToDate(dateTimeString, "yyyy-MM-dd HH:mm");
            Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String originalDate = year + "-" + month + "-" + day;
            String originalTime = hour + ":" + (minute < 10 ?
                                             "0" + minute : minute);
            String originalDateTime = originalDate + originalTime;// 原截止时间
            String editedDateTime = taskDate.getText().toString() + taskTime.getText().toString();// 编辑后截止时间
            if (!originalDateTime.equals(editedDateTime)) {
                // 截止时间发生变化
                return true;
            }
        }

        ArrayList<String> observerStringIds = bundle.getStringArrayList("observerStringIds");
        ArrayList<Guid> ids = new ArrayList<>();
        for (String id : observerStringIds) {
            ids.add(Guid.parse(id));
        }
        // List equality is order-sensitive, so the same observers in a different order count as a
        // change here.
        if (observerUserIds != null && !observerUserIds.equals(ids)) {
            // 关注人变化
            return true;
        }

        String checkStr = intent.getStringExtra("checkPoints");
        // No original checkpoints but some now is a change; otherwise the decoded originals, or an
        // empty list when the extra is missing or malformed, are compared with checkPoints by
        // List.equals.
        if (TextUtils.isEmpty(checkStr) && (checkPoints != null && checkPoints.size() > 0)) {
            return true;
        } else {
            List<CheckPoint> list = new ArrayList<>();
            if (!TextUtils.isEmpty(checkStr)) {
                try {
                    JSONArray jsonArray = new JSONArray(checkStr);
                    list = CheckPoint.deserialize(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return !list.equals(checkPoints);
        }

    }

    /**
     * Validates the form and builds a GeneralTask, or shows a toast and returns null. Checks run
     * in the order title, assignee, due date and time, so only the first problem is reported.
     */
    private GeneralTask getTaskData() {
        final String titleString = this.title.getText().toString().trim();
        final String contentString = this.content.getText().toString().trim();
        final String dateString = taskDate.getText().toString().trim();
        final String timeString = taskTime.getText().toString().trim();
        // The two display strings joined by a space are parsed with "yyyy-MM-dd HH:mm"; both the
        // zero-padded default and the unpadded initializer formats go through this same pattern.
        String dueDateString = dateString + " " + timeString;
        GeneralTask generalTask = new GeneralTask();
        generalTask.participants = new ArrayList<TaskParticipant>();
        if (TextUtils.isEmpty(titleString)) {
            toast.setText(R.string.set_task_title);
            toast.show();
        } else if (Guid.isNullOrEmpty(assigneeUserId)) {
            toast.setText(R.string.set_task_assignee);
            toast.show();
        } else if (!TextUtils.isEmpty(dateString) && !TextUtils.isEmpty(timeString)) {
            generalTask.dueDate = DateTimeUtility.covertStringToDate(dueDateString, "yyyy-MM-dd HH:mm");
            // Null and Guid.empty observer ids are skipped.
            if (observerUserIds != null && observerUserIds.size() > 0) {
                for (Guid observerUserId : observerUserIds) {
                    if (observerUserId != null && !observerUserId.equals(Guid.empty)) {
                        TaskParticipant taskParticipant = new TaskParticipant();
                        generalTask.participants.add(taskParticipant);
                        taskParticipant.role = TaskParticipantRole.OBSERVER;
                        taskParticipant.userId = observerUserId;
                    }

                }
            }

            generalTask.subject = titleString;
            generalTask.content = contentString;
            generalTask.importance = GeneralTaskImportance.NORMAL;
            // The assignee and then the current user as OWNER follow the observers in
            // participants.
            TaskParticipant taskParticipant = new TaskParticipant();
            generalTask.participants.add(taskParticipant);
            taskParticipant.role = TaskParticipantRole.ASSIGNEE;
            taskParticipant.userId = assigneeUserId;

            TaskParticipant taskParticipantOwner = new TaskParticipant();
            generalTask.participants.add(taskParticipantOwner);
            taskParticipantOwner.role = TaskParticipantRole.OWNER;
            taskParticipantOwner.userId = DirectoryConfiguration.getUserId(this);
            // A checkpoint whose userId matches no participant gets Guid.empty, in place on the
            // shared list, before the list is attached to the task.
            if (checkPoints != null && checkPoints.size() > 0) {
                for (CheckPoint checkPoint : checkPoints) {
                    boolean isExists = false;
                    for (TaskParticipant participant : generalTask.participants) {
                        if (participant.userId.equals(checkPoint.userId)) {
                            isExists = true;
                            break;
                        }
                    }

                    if (!isExists) {
                        checkPoint.userId = Guid.empty;
                    }
                }

            }
            generalTask.checkPoints = checkPoints;
            return generalTask;
        } else {
            toast.setText(R.string.set_task_due_date);
            toast.show();
        }
        return null;
    }

    /**
     * Loads the launch notes into both the current and snapshot objects and rebuilds the tag grid.
     * Notes are '|'-separated: "a|b|a|" splits into a, b, a, and empty pieces and duplicates are
     * dropped, giving tags a and b. The grid is hidden when notes are empty or just "|".
     */
    private void initNotes(String notes) {
        if (!TextUtils.isEmpty(notes) && !"|".equals(notes.trim())) {
            displayTagsGv.setVisibility(View.VISIBLE);
        } else {
            displayTagsGv.setVisibility(View.GONE);
        }
        taskNotesStr = notes;
        userTaskNotes = new GeneralTask.UserTaskNotes();
        userTaskNotes.notes = notes;
        oldUserTaskNotes = new GeneralTask.UserTaskNotes();
        oldUserTaskNotes.notes = notes;
        // 初始化创建任务所需要的标签
        List<String> tagNames = new ArrayList<String>();
        List<TaskFilterTag> tags = new ArrayList<>();
        if (!TextUtils.isEmpty(notes)) {
            String[] noteArray = notes.split("\\|");
            if (noteArray == null) {
                return;
            }
            for (int j = 0; j < noteArray.length; j++) {
                String note = noteArray[j];
                if (!TextUtils.isEmpty(note) && !tagNames.contains(note.toString())) {
                    tagNames.add(note);
                    TaskFilterTag taskFilterTag = new TaskFilterTag();
                    taskFilterTag.name = note;
                    taskFilterTag.isSelected = false;
                    tags.add(taskFilterTag);
                }
            }
        }
        tagsAdapter.setData(tags);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after onDestroy cleared the views; they are ignored then.
        if (taskTime == null || taskDate == null) {
            // 界面控件已释放时不处理返回结果
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == OBSERVER_INTENT) {
                // 选观察人
                @SuppressWarnings("unchecked") ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getExtras().get("users");
                // The returned users replace every observer chip and id.
                setObserverLabels(users);
                checkObserverView();
            } else if (requestCode == ASSIGNEE_INTENT) {
                // 选受理人
                DirectoryUser user = (DirectoryUser) data.getExtras().get("user");
                String name = user.name;
                // The new assignee replaces the previous one and its chip; the name comes with the
                // result, so no directory lookup is needed.
                assigneeUserId = user.id;
                addAssigneeButton(name);
            } else if (requestCode == PICK_DATETIME_INTENT) {
                // 设置时间
                int isTime = data.getIntExtra("isTime", 0);
                // isTime 0 sets only the time, 1 only the date, 2 both; a missing extra reads as
                // 0.
                if (isTime == 0) {
                    taskTime.setText(data.getStringExtra("Time"));
                } else if (isTime == 1) {
                    taskDate.setText(data.getStringExtra("Day"));
                } else if (isTime == 2) {
                    taskTime.setText(data.getStringExtra("Time"));
                    taskDate.setText(data.getStringExtra("Day"));
                }
            } else if (requestCode == SELECT_TAGS_INTENT && data != null) {
                // 添加标签
                String notes = data.getStringExtra("Notes");
                // Same parsing and visibility rules as initNotes, but only the current notes
                // change; the snapshot from launch stays as it was, which is what makes a
                // notes-only edit detectable.
                if (!TextUtils.isEmpty(notes) && !"|".equals(notes.trim())) {
                    displayTagsGv.setVisibility(View.VISIBLE);
                } else {
                    displayTagsGv.setVisibility(View.GONE);
                }
                taskNotesStr = notes;
                userTaskNotes = new GeneralTask.UserTaskNotes();
                userTaskNotes.notes = notes;
                // 初始化创建任务所需要的标签
                List<String> tagNames = new ArrayList<String>();
                List<TaskFilterTag> tags = new ArrayList<>();
                if (!TextUtils.isEmpty(notes)) {
                    String[] noteArray = notes.split("\\|");
                    if (noteArray == null) {
                        return;
                    }
                    for (int j = 0; j < noteArray.length; j++) {
                        String note = noteArray[j];
                        if (!TextUtils.isEmpty(note) && !tagNames.contains(note.toString())) {
                            tagNames.add(note);
                            TaskFilterTag taskFilterTag = new TaskFilterTag();
                            taskFilterTag.name = note;
                            taskFilterTag.isSelected = false;
                            tags.add(taskFilterTag);
                        }
                    }
                }
                tagsAdapter.setData(tags);
            }
        } else if (resultCode == 555) {
            // Result code 555 comes from the checkpoint list regardless of request code; an empty
            // checkpoints string keeps the previous list and count.
            String checkStr = data.getStringExtra("checkPoints");
            if (!TextUtils.isEmpty(checkStr)) {
                try {
                    JSONArray jsonArray = new JSONArray(checkStr);
                    checkPoints = CheckPoint.deserialize(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setCheckPointsCount();
            }

        }
        // Forwarded to the base activity unless one of the early returns above was taken.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears all observer chips and ids and rebuilds them from the picker's list; skipped once
     * onDestroy has cleared removeView.
     */
    private void setObserverLabels(ArrayList<DirectoryUser> users) {
        if (removeView != null) {
            observerUserIds = new ArrayList<Guid>();
            removeView.removeAllViews();
            for (DirectoryUser user : users) {
                addObserver(user);
            }
        }
    }

    /**
     * Appends one observer id and its chip, labelled directly from the DirectoryUser, and scrolls
     * the chip row to its right end.
     */
    private void addObserver(final DirectoryUser user) {
        observerUserIds.add(user.id);
        final Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        button.setBackgroundResource(R.drawable.pick_observer_btn_bg);
        button.setTextColor(Color.WHITE);
        button.setTag(user.id);
        button.setText(user.name);
        // Posted with a 10 ms delay so the scroll runs after this method has added the chip.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.fullScroll(View.FOCUS_RIGHT);
            }
        }, 10);

        // Same two-tap removal as the chips built by updateObserver.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guid id = (Guid) v.getTag();
                if (pickedUserId.equals(id)) {
                    v.setVisibility(View.GONE);
                    ArrayList<Guid> ids = new ArrayList<Guid>();
                    for (Guid guid : observerUserIds) {
                        if (!guid.equals(id)) {
                            ids.add(guid);
                        }
                    }
                    observerUserIds = ids;
                    checkObserverView();
                } else {
                    for (int i = 0; i < removeView.getChildCount(); i++) {
                        View remove = removeView.getChildAt(i);
                        if (remove.getTag().equals(v.getTag())) {
                            pickedUserId = id;
                            remove.setBackgroundResource(R.drawable.pick_observer_btn_selected_bg);
                        } else {
                            remove.setBackgroundResource(R.drawable.pick_observer_btn_selector);
                        }
                    }
                    checkAndScroll(v);
                }
            }
        });
        removeView.addView(button);

    }

    /**
     * Scrolls the chip row so a tapped chip near or past its right edge is fully visible with a 5
     * dp margin. Example: a row at x 0 with width 300 and a chip at x 280 with width 60 give delta
     * 40; since 300 < 340 + 5 dp, the row scrolls right by 40 plus 5 dp.
     */
    private void checkAndScroll(final View v) {
        if (view != null) {
            int[] locationView = new int[2];
            view.getLocationInWindow(locationView);
            int[] locationV = new int[2];
            v.getLocationInWindow(locationV);
            final int delta = v.getWidth() + locationV[0] - (view.getWidth() + locationView[0]);
            if (view.getWidth() + locationView[0] < v.getWidth() + locationV[0] + DensityUtils.dp2px(5)) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.scrollTo(view.getScrollX() + delta + DensityUtils.dp2px(5), view.getScrollY());
                    }
                }, 10);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // 监听退出事件
    @Override
    public void onBackPressed() {
        // Finishes at once when nothing was chosen or typed; otherwise asks before discarding,
        // with edit-mode or create-mode wording.
        boolean isPickedSomeone = false;
        // An assignee or any observer alone is enough to require confirmation.
        if (assigneeUserId != null && !Guid.empty.equals(assigneeUserId)) {
            isPickedSomeone = true;
        }

        if (observerUserIds != null && observerUserIds.size() > 0) {
            isPickedSomeone = true;
        }

        if (!isPickedSomeone
                && TextUtils.isEmpty(title.getText().toString().trim())
                && TextUtils.isEmpty(taskDate.getText().toString().trim() + " " + taskTime.getText().toString().trim())
                && TextUtils.isEmpty(content.getText().toString().trim())) {
            // 明确知道界面没有修改过
            SystemClock.sleep(100L);
            finish();
        } else {
            int messageResourceId;
            int confirm;
            if (needUpdateTask) {
                messageResourceId = R.string.comfirm_edit_back_dialog_message_task;
                confirm = R.string.comfirm_edit_back_dialog_yes;
            } else {
                messageResourceId = R.string.comfirm_submit_back_dialog_message_task;
                confirm = R.string.comfirm_submit_back_dialog_yes;
            }
            DialogUtility.showPositiveNegativeAlertDialog(this, messageResourceId, confirm, R.string.dialog_cancel,
                                                          new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  finish();
                                                              }
                                                          });
        }
    }

    /**
     * Shows a single assignee chip, replacing any existing one, and refreshes the placeholder and
     * myself shortcut. Tapping the chip once highlights it; tapping it again removes it and sets
     * assigneeUserId to Guid.empty, which brings back the placeholder and shortcut.
     */
    private void addAssigneeButton(String name) {

        if (removeViewAssignee != null) {
            Button button = new Button(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.pick_observer_btn_bg);
            button.setTextColor(Color.WHITE);
            button.setText(name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (assigneeSelected) {
                        removeViewAssignee.removeAllViews();
                        assigneeSelected = false;
                        assigneeUserId = Guid.empty;
                    } else {
                        view.setBackgroundResource(R.drawable.pick_observer_btn_selected_bg);
                        assigneeSelected = true;
                    }
                    checkAssigneeView();
                    checkMySelfTvIsVisible();
                }
            });
            removeViewAssignee.removeAllViews();
            removeViewAssignee.addView(button);
            checkAssigneeView();
            checkMySelfTvIsVisible();
        }

    }

    /**
     * The assignee placeholder is visible only while no assignee is set.
     */
    private void checkAssigneeView() {
        if (this.assignee != null) {
            if (!Guid.isNullOrEmpty(assigneeUserId)) {
                assignee.setVisibility(View.GONE);
            } else {
                assignee.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The myself shortcut and the line above it show only while no assignee is set.
     */
    private void checkMySelfTvIsVisible() {
        if (this.myselfTv != null && this.lineAboveMyselfTv != null) {
            if (!Guid.isNullOrEmpty(assigneeUserId)) {
                myselfTv.setVisibility(View.GONE);
                lineAboveMyselfTv.setVisibility(View.GONE);
            } else {
                myselfTv.setVisibility(View.VISIBLE);
                lineAboveMyselfTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The observer placeholder shows only while observerUserIds is empty.
     */
    private void checkObserverView() {
        if (this.observer != null) {
            if (observerUserIds.size() > 0) {
                observer.setVisibility(View.GONE);
            } else {
                observer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 判断截止时间是否已过
     *
     * @return true:已过期
     */
    private boolean isTaskDelayed(Date dueDate) {
        // Precondition: dueDate is non-null. A due time one minute in the past returns true.
        return dueDate.compareTo(new Date()) < 0;
    }

    /**
     * 释放界面控件引用
     */
    @Override
    public void onDestroy() {
        // View fields are nulled so callbacks and results arriving later take their null-check
        // branches instead of touching released views.
        title = null;
        assignee = null;
        observer = null;
        content = null;
        removeView = null;
        removeViewAssignee = null;
        addAssignee = null;
        addObserver = null;
        view = null;
        loading = null;
        taskDate = null;
        taskTime = null;
        checkPointCount = null;
        // Swaps in an empty layout before the base class tears down.
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }

}
