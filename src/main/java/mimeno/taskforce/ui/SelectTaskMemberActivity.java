/*
 * Shows the distinct participants of a task in a list, with their badges. Participant ids come
 * from the intent, and getUserBadges deduplicates them into rows without badges for the adapter.
 * Only when the caller is the owner does loadData request badges for those same ids and replace
 * the rows; non-owners instead see a cover laid over the list. While the screen is alive, an
 * observer on NotificationCenter updates a single user's badge, and onDestroy removes that
 * observer and nulls the adapter so late callbacks do nothing.
 */
package mimeno.taskforce.ui;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import mimeno.taskforce.ui.adapter.SelectMemberAdapter;

import collaboration.infrastructure.entity.AppModuleUserBadge;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.taskforce.httpinvokeitems.GetAppModuleUserBadges;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SelectTaskMemberActivity extends BaseActivity {
    /**
     * Intent extra keys read in initData and in the participant helpers; TASK_PARTICIPANT must
     * hold an ArrayList of Guid.
     */
    public static final String IS_OWNER = "IsOwner";
    public static final String TASK_ID = "taskId";
    public static final String TASK_LOG_ID = "taskLogId";
    public static final String TASK_PARTICIPANT = "taskParticipant";
    public static final String TITLE = "Title";

    private boolean isOwner;
    private String subject;
    private Guid taskId;
    private Guid taskLogId;
    private SelectMemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_select_task_member);
        initData();
        initActionBar();
        initView();
        // Badges are fetched only for the owner; other users keep the rows built from the intent.
        if (isOwner) {
            loadData();
        }
        // Registered here and removed in onDestroy with the same id and observer instance.
        NotificationCenter.getInstance().addObserver(9057, observer);
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing IS_OWNER extra defaults to false, so the screen opens read-only.
        isOwner = intent.getBooleanExtra(IS_OWNER, false);
        subject = intent.getStringExtra(TITLE);
        taskId = (Guid) intent.getSerializableExtra(TASK_ID);
        taskLogId = (Guid) intent.getSerializableExtra(TASK_LOG_ID);
    }

    /**
     * Example: participants A, B, A give two rows, A then B, in first-seen order; a null or empty
     * extra returns null rather than an empty list.
     */
    private List<AppModuleUserBadge> getUserBadges() {
        ArrayList<Guid> taskParticipants = (ArrayList<Guid>) getIntent().getSerializableExtra(TASK_PARTICIPANT);
        List<AppModuleUserBadge> appModuleUserBadgeList = null;
        if (taskParticipants != null && !taskParticipants.isEmpty()) {
            ArrayList<Guid> distinctGuid = new ArrayList<Guid>();
            appModuleUserBadgeList = new ArrayList<AppModuleUserBadge>();
            for (Guid guid : taskParticipants) {
                boolean isContained = containsUserId(distinctGuid, guid);
                if (!isContained) {
                    distinctGuid.add(guid);
                    AppModuleUserBadge appModuleUser = new AppModuleUserBadge();
                    appModuleUserBadgeList.add(appModuleUser);
                    appModuleUser.userId = guid;
                }
            }
        }
        return appModuleUserBadgeList;
    }

    /**
     * Uses the same deduplication as getUserBadges but returns an array, of length 0 when there
     * are no participants, which becomes the id list of the badge request.
     */
    private Guid[] getUserIds() {
        ArrayList<Guid> taskParticipants = (ArrayList<Guid>) getIntent().getSerializableExtra(TASK_PARTICIPANT);
        Guid[] array = new Guid[0];
        if (taskParticipants != null && !taskParticipants.isEmpty()) {
            ArrayList<Guid> distinctGuid = new ArrayList<Guid>();
            for (Guid guid : taskParticipants) {
                boolean isContained = containsUserId(distinctGuid, guid);
                if (!isContained) {
                    distinctGuid.add(guid);
                }
            }
            array = new Guid[distinctGuid.size()];
            int i = 0;
            for (Guid guid : distinctGuid) {
                array[i++] = guid;
            }
        }
        return array;
    }

    private void initActionBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.select_member_title_text);
        titleBar.setLogo(R.drawable.menu_itask_back_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        responseToBack(titleBar);
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listView);
        View coverLayout = findViewById(R.id.cover_layout);
        // Setting a listener, even a null one, makes the visible cover clickable, so it takes the
        // taps meant for the list beneath it.
        if (!isOwner) {
            coverLayout.setVisibility(View.VISIBLE);
            coverLayout.setOnClickListener(null);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
        adapter = new SelectMemberAdapter(SelectTaskMemberActivity.this);
        adapter.setData(getUserBadges());
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // Requests badges for the distinct participant ids of this task and task log entry.
        GetAppModuleUserBadges getAppModuleUserBadges = new GetAppModuleUserBadges(taskId, TaskForceApplication.taskForceAppId, taskLogId, getUserIds());
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getAppModuleUserBadges, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                // adapter is null after onDestroy, so a response that arrives after the screen is
                // gone is dropped.
                if (adapter == null) {
                    return;
                }
                GetAppModuleUserBadges.AppModuleUserBadges userBadges = ((GetAppModuleUserBadges) item).getOutput();
                // Only code 0 replaces the rows; on other codes the rows built from the intent
                // stay and the loader is still dismissed.
                if (userBadges.code == 0) {
                    List<AppModuleUserBadge> appModuleBadgeList = userBadges.appModuleUserBadgeList;
                    adapter.replaceAll(appModuleBadgeList);
                }
                LoadingView.dismiss();
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                if (adapter != null) {
                    // A failure flagged as coming from the cache shows the loader; any other
                    // failure dismisses it.
                    if (fromCache) {
                        LoadingView.show(SelectTaskMemberActivity.this, SelectTaskMemberActivity.this);
                    } else {
                        LoadingView.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Linear scan using Guid.equals on the element, so element must not be null and deduplication
     * grows quadratically with the number of participants.
     */
    private boolean containsUserId(ArrayList<Guid> list, Guid element) {
        boolean isContained = false;
        for (Guid guid : list) {
            if (element.equals(guid)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    public Guid getTaskLogId() {
        return taskLogId;
    }

    public String getSubject() {
        return subject;
    }

    private void responseToBack(AbTitleBar titleBar) {
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Handles badge-change notifications whose data is a map with "badge" and "userId" entries; it
     * builds one row from them, lets adapter.replace swap it in, then redraws.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null || adapter == null) {
                return;
            }
            Map<String, Object> userBadgeChangeMap = (Map<String, Object>) data;
            AppModuleUserBadge userBadge = new AppModuleUserBadge();
            userBadge.badge = ((Badge) userBadgeChangeMap.get("badge"));
            userBadge.userId = ((Guid) userBadgeChangeMap.get("userId"));
            adapter.replace(userBadge);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer and the loadData callbacks check this null to ignore events that arrive
        // after destruction.
        adapter = null;
        NotificationCenter.getInstance().removeObserver(9057, observer);
    }
}
