package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;

import mimeno.app.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Writing a new task: the licence refuses the module any new task, so the screen shows only the
 * expiry notice, and its OK closes the screen before anything is written or sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {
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
    public void theNewTaskScreenIsRefusedAsExpiredAndSendsNothing() throws Exception {
        NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class).setup().get();
        // the person can only tap OK on the notice, which closes the screen
        AppSession.refusedAsExpired(activity);
        assertEquals(0, support.requestCount("POST", "/taskforce/Tasks/Add"));
    }
}
