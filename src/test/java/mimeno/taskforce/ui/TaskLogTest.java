package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import mimeno.taskforce.ui.adapter.TaskLogAdapter;

import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogSendStatus;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A task's log: the earlier entries read from the service, oldest first, then a comment and a
 * file posted from the input bar.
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

    private static TaskLogAdapter adapterOf(TaskLogActivity activity) {
        ListAdapter adapter = activity.getListView().getRefreshableView().getAdapter();
        return (TaskLogAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    @Test
    public void earlierEntriesShowAndACommentAndAFileArePosted() throws Exception {
        GeneralTask task = new GeneralTask();
        task.id = TASK;
        TaskParticipant me = new TaskParticipant();
        me.userId = TaskScreenTestSupport.ME;
        me.role = TaskParticipantRole.ASSIGNEE;
        task.participants.add(me);
        Intent intent = new Intent().putExtra("generalTask", task).putExtra("originUnreadLogCount", 2L);
        final TaskLogActivity activity = Robolectric.buildActivity(TaskLogActivity.class, intent).setup().get();
        final TaskLogAdapter adapter = adapterOf(activity);
        TaskScreenTestSupport.await("the earlier entries", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 3;
            }
        });
        assertEquals(TaskLogType.SYSTEM, adapter.getItem(0).type);
        assertEquals("Please add photos of the pumps.", adapter.getItem(2).text);
        // a fresh page marks the task read
        TaskScreenTestSupport.await("the task marked read", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/ParticipatedTasks/" + TASK + "/MarkRead") == 1;
            }
        });

        EditText input = (EditText) activity.findViewById(R.id.input_view).findViewById(R.id.editText);
        input.setText("Photos are up");
        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.input_view).findViewById(R.id.send_btn).performClick();
        TaskScreenTestSupport.await("the comment to be posted", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/Tasks/" + TASK + "/Logs/Add") == 1;
            }
        });
        assertEquals("Photos are up", new JSONObject(support.lastBody("POST", "/Tasks/" + TASK + "/Logs/Add")).getString("Text"));
        final TaskLog comment = adapter.getItem(adapter.getCount() - 1);
        TaskScreenTestSupport.await("the comment to show as sent", new Callable<Boolean>() {
            public Boolean call() {
                return comment.status == TaskLogSendStatus.SENT;
            }
        });

        File file = new File(activity.getCacheDir(), "findings.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("north site: two pumps worn".getBytes("UTF-8"));
        out.close();
        activity.onActivityResult(80, Activity.RESULT_OK, new Intent().putExtra("filePath", file.getPath()));
        TaskScreenTestSupport.await("the file to be uploaded and posted", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/Tasks/" + TASK + "/Logs/Add") == 2;
            }
        });
        assertEquals(1, support.requestCount("POST", "/Tasks/" + TASK + "/Logs/Attachments/Add"));
        String attachments = new JSONObject(support.lastBody("POST", "/Tasks/" + TASK + "/Logs/Add")).getString("AttachmentsJson");
        assertTrue(attachments, attachments.contains("findings.txt"));
    }
}
