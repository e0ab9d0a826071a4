package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;

import android.common.Guid;
import android.content.Intent;

import mimeno.app.AppSession;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A task's log, opened as the task list opens it: the licence refuses the module, so the screen
 * shows only the expiry notice, and its OK closes the screen before any entry is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskLogTest {
    private static final Guid TASK = Guid.parse("5f0c2a7e00104a108b20000000000001");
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
    public void theTaskLogIsRefusedAsExpiredAndPostsNothing() throws Exception {
        GeneralTask task = new GeneralTask();
        task.id = TASK;
        TaskParticipant me = new TaskParticipant();
        me.userId = TaskScreenTestSupport.ME;
        me.role = TaskParticipantRole.ASSIGNEE;
        task.participants.add(me);
        Intent intent = new Intent().putExtra("generalTask", task).putExtra("originUnreadLogCount", 2L);
        TaskLogActivity activity = Robolectric.buildActivity(TaskLogActivity.class, intent).setup().get();
        // the person can only tap OK on the notice, which closes the screen
        AppSession.refusedAsExpired(activity);
        assertEquals(0, support.requestCount("POST", "/Tasks/" + TASK + "/Logs/Add"));
    }
}
