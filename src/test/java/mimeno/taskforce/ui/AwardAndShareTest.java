package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmedor.taskforce.entity.GeneralTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The owner of a task awards a badge to its assignee from the assignee's card; a file is shared
 * into a task picked from the user's open tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class AwardAndShareTest {
    private static final Guid TASK = Guid.parse("5f0c2a7e00104a108b20000000000002");
    private static final Guid CARL = Guid.parse("5f0c2a7e00014a108b2000000000a003");
    private TaskScreenTestSupport support;

    @Before
    public void setUp() {
        support = new TaskScreenTestSupport();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void theOwnerAwardsABadgeFromTheAssigneesCard() throws Exception {
        Intent card = new Intent().putExtra("TaskLogId", TASK).putExtra("UserId", CARL).putExtra("IsOwner", true)
                .putExtra("Title", "Order spare parts");
        UserBadgeDialog dialog = Robolectric.buildActivity(UserBadgeDialog.class, card).setup().get();
        TaskScreenTestSupport.await("the badges of the task", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/Items/" + TASK + "/UserBadges") == 1;
            }
        });
        View award = dialog.findViewById(R.id.tv_user_badge_award);
        assertEquals(View.VISIBLE, award.getVisibility());
        award.performClick();
        Intent choose = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ChooseMedalActivity.class.getName(), choose.getComponent().getClassName());

        ChooseMedalActivity chooser = Robolectric.buildActivity(ChooseMedalActivity.class, choose).setup().get();
        final GridView badges = (GridView) chooser.findViewById(R.id.gv_medal);
        TaskScreenTestSupport.await("the badges one may award", new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = badges.getAdapter();
                return adapter != null && adapter.getCount() == 2;
            }
        });
        TaskScreenTestSupport.pause();
        badges.performItemClick(null, 1, 1);
        Intent confirm = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AwardBadgeDialog.class.getName(), confirm.getComponent().getClassName());

        // the card gets the window focus once it shows, as on a device
        AwardBadgeDialog awardDialog = Robolectric.buildActivity(AwardBadgeDialog.class, confirm).setup().windowFocusChanged(true).get();
        awardDialog.findViewById(R.id.tv_order).performClick();
        TaskScreenTestSupport.await("the award", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/Users/" + CARL + "/Badges/5f0c2a7e00074a108b20000000001002/Award") == 1;
            }
        });
        JSONObject sent = new JSONObject(support.lastBody("POST", "/Award"));
        assertEquals(TaskScreenTestSupport.ME, Guid.parse(sent.getString("PresenterUserId")));
        assertEquals(TASK, Guid.parse(sent.getString("TaskLogId")));
        assertEquals("Order spare parts", sent.getString("Title"));
    }

    @Test
    public void aFileIsSharedIntoAPickedTask() throws Exception {
        Intent share = new Intent().putExtra("filePath", "/sdcard/findings.pdf").putExtra("fileName", "findings.pdf");
        PickTaskActivity activity = Robolectric.buildActivity(PickTaskActivity.class, share).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.task_list)).getRefreshableView();
        TaskScreenTestSupport.await("the open tasks", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() > 0;
            }
        });
        int first = list.getHeaderViewsCount();
        View row = list.getAdapter().getView(first, null, list);
        GeneralTask shown = ((com.garmedor.taskforce.entity.UserTask) list.getAdapter().getItem(first)).task;
        TaskScreenTestSupport.pause();
        row.findViewById(R.id.item_linear).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskLogActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("Moss", false));
        assertEquals("/sdcard/findings.pdf", opened.getStringExtra("filePath"));
        assertEquals(shown.id, ((GeneralTask) opened.getParcelableExtra("generalTask")).id);
    }
}
