package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garmedor.taskforce.entity.GeneralTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A file is shared into a task picked from the user's open tasks. (Badges are awarded only from a
 * task's log, which the licence refuses.)
 */
@RunWith(RobolectricTestRunner.class)
public class AwardAndShareTest {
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
