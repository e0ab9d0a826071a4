package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;

import mimeno.app.AppSession;
import mimeno.app.MainActivity;

import mimeno.taskforce.ui.adapter.TaskAdapter;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskFilterTag;
import com.garmedor.taskforce.entity.TaskFilterUser;
import com.garmedor.taskforce.entity.UserTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module's main screen: its three tabs, the time, status and condition filters of the shown
 * tab, and opening a task.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    private AppSession session;
    private MainActivity activity;
    private TaskFragment fragment;
    private TaskAdapter adapter;

    /** Signed in through the app's own screens, the module opened from the main screen's drawer. */
    @Before
    public void setUp() throws Exception {
        session = new AppSession();
        fragment = session.openModule(TaskForceApplication.taskForceAppId);
        activity = session.main.get();
        PullToRefreshListView list = (PullToRefreshListView) fragment.getView().findViewById(R.id.task_list);
        final ListView listView = list.getRefreshableView();
        adapter = (TaskAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        TaskScreenTestSupport.await("the task list", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        session.close();
    }

    private List<String> shownSubjects() {
        List<String> subjects = new ArrayList<String>();
        for (UserTask userTask : adapter.getAllTasks()) {
            subjects.add(userTask.task.subject);
        }
        return subjects;
    }

    /** The text of the count header above the rows. */
    private String countHeaderText() {
        ListView listView = ((PullToRefreshListView) fragment.getView().findViewById(R.id.task_list)).getRefreshableView();
        for (int i = 0; i < listView.getHeaderViewsCount(); i++) {
            View header = listView.getAdapter().getView(i, null, listView);
            TextView count = (TextView) header.findViewById(R.id.tv_task_count);
            if (count != null) {
                return count.getText().toString();
            }
        }
        return null;
    }

    private void showTab(int tabId) {
        TaskScreenTestSupport.pause();
        activity.getTitleBar().findViewById(tabId).performClick();
    }

    /** Opens the popup of the filter bar button and returns it. */
    private PopupWindow openPopup(int buttonId) {
        TaskScreenTestSupport.pause();
        fragment.getView().findViewById(buttonId).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void pickRow(int buttonId, int row) {
        ListView rows = (ListView) openPopup(buttonId).getContentView().findViewById(R.id.popup_list_view);
        TaskScreenTestSupport.pause();
        rows.performItemClick(null, row, row);
    }

    @Test
    public void tabsShowTheTasksOfEachRoleAndATaskOpensItsLog() throws Exception {
        assertEquals(listOf("Prepare the site survey report"), shownSubjects());
        assertEquals("1 tasks, 0 due today, 0 overdue", countHeaderText());

        showTab(R.id.task_owner_seg_item);
        assertEquals(listOf("Order spare parts"), shownSubjects());

        showTab(R.id.task_observer_seg_item);
        assertEquals(3, shownSubjects().size());

        showTab(R.id.task_assignee_seg_item);
        ListView listView = ((PullToRefreshListView) fragment.getView().findViewById(R.id.task_list)).getRefreshableView();
        View row = adapter.getView(0, null, listView);
        TaskScreenTestSupport.pause();
        row.findViewById(R.id.item_linear).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskLogActivity.class.getName(), opened.getComponent().getClassName());
        GeneralTask task = opened.getParcelableExtra("generalTask");
        assertEquals("Prepare the site survey report", task.subject);
        assertEquals(2, opened.getLongExtra("originUnreadLogCount", 0));

        // the task's log, which the licence refuses: the person can only tap OK, which closes it
        TaskLogActivity log = Robolectric.buildActivity(TaskLogActivity.class, opened).setup().get();
        AppSession.refusedAsExpired(log);
        assertTrue(session.requests("POST", "/taskforce/Tasks/" + task.id.toString().replace("-", "") + "/Logs/Add").isEmpty());
    }

    @Test
    public void theNewTaskScreenIsRefusedAsExpiredAndSendsNothing() {
        // the title bar's add button opens a new task, which the licence refuses
        TaskScreenTestSupport.pause();
        activity.getTitleBar().getRightLayout().getChildAt(0).performClick();
        NewTaskActivity newTask = AppSession.follow(activity, NewTaskActivity.class);
        AppSession.refusedAsExpired(newTask);
        assertTrue(session.requests("POST", "/taskforce/Tasks/Add").isEmpty());
    }

    @Test
    public void followedTasksSortStarFirstThenByTimeAndFilterByStatusOwnerAndTag() throws Exception {
        showTab(R.id.task_observer_seg_item);
        // latest change first, the starred task before all
        assertEquals(listOf("Check the fire doors", "Update the safety checklist", "Paint the workshop"), shownSubjects());

        pickRow(R.id.invis_task_time_filter, 1);
        // earliest due first, the starred task still first
        assertEquals(listOf("Check the fire doors", "Update the safety checklist", "Paint the workshop"), shownSubjects());
        pickRow(R.id.invis_task_time_filter, 0);

        pickRow(R.id.invis_task_status_filter, 2);
        assertEquals(listOf("Paint the workshop"), shownSubjects());
        pickRow(R.id.invis_task_status_filter, 0);
        assertEquals(3, shownSubjects().size());

        // the condition popup offers each owner, assignee and tag of the tab once, the star first
        View popup = openPopup(R.id.invis_task_condition_filter).getContentView();
        GridView owners = (GridView) popup.findViewById(R.id.gv_task_owners);
        GridView tags = (GridView) popup.findViewById(R.id.gv_task_tags);
        int danaPosition = -1;
        for (int i = 0; i < owners.getAdapter().getCount(); i++) {
            if (((TaskFilterUser) owners.getAdapter().getItem(i)).userId.equals(android.common.Guid.parse("5f0c2a7e00014a108b2000000000a004"))) {
                danaPosition = i;
            }
        }
        assertTrue("Dana owns two of the followed tasks", danaPosition >= 0);
        assertEquals(2, owners.getAdapter().getCount());
        TaskScreenTestSupport.pause();
        owners.performItemClick(null, danaPosition, danaPosition);
        TaskScreenTestSupport.pause();
        ((Button) popup.findViewById(R.id.confirm)).performClick();
        assertEquals(listOf("Check the fire doors", "Update the safety checklist"), shownSubjects());

        popup = openPopup(R.id.invis_task_condition_filter).getContentView();
        TaskScreenTestSupport.pause();
        popup.findViewById(R.id.tv_clear).performClick();
        tags = (GridView) popup.findViewById(R.id.gv_task_tags);
        assertEquals(activity.getString(R.string.task_star), ((TaskFilterTag) tags.getAdapter().getItem(0)).name);
        int urgent = -1;
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            if ("Urgent".equals(((TaskFilterTag) tags.getAdapter().getItem(i)).name)) {
                urgent = i;
            }
        }
        TaskScreenTestSupport.pause();
        tags.performItemClick(null, urgent, urgent);
        TaskScreenTestSupport.pause();
        ((Button) popup.findViewById(R.id.confirm)).performClick();
        assertEquals(listOf("Paint the workshop"), shownSubjects());
    }

    /** Picked owners whose names the directory service has still to send are named in the order picked. */
    @Test
    public void twoPickedOwnersAreNamedInTheirOrderOnceTheirNamesArrive() throws Exception {
        showTab(R.id.task_observer_seg_item);
        View popup = openPopup(R.id.invis_task_condition_filter).getContentView();
        GridView owners = (GridView) popup.findViewById(R.id.gv_task_owners);
        final TextView ownersTv = (TextView) popup.findViewById(R.id.tv_owners);
        java.lang.reflect.Field users = DirectoryRepository.class.getDeclaredField("_users");
        users.setAccessible(true);
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            names.add(((TaskFilterUser) owners.getAdapter().getItem(i)).userId.equals(
                    android.common.Guid.parse("5f0c2a7e00014a108b2000000000a004")) ? "Dana Ek" : "Bea Chen");
            TaskScreenTestSupport.pause();
            // neither name known yet: both come from the directory service
            CollaborationHeart.getDirectoryRepository().clearCacheDb();
            ((java.util.Map<?, ?>) users.get(CollaborationHeart.getDirectoryRepository())).clear();
            owners.performItemClick(null, i, i);
        }
        TaskScreenTestSupport.await("both owners named", new Callable<Boolean>() {
            public Boolean call() {
                return (names.get(0) + "、" + names.get(1)).equals(ownersTv.getText().toString());
            }
        });
    }

    private static List<String> listOf(String... subjects) {
        List<String> list = new ArrayList<String>();
        for (String subject : subjects) {
            list.add(subject);
        }
        return list;
    }
}
