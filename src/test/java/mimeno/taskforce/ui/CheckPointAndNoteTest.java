package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.widget.EditText;

import com.garmedor.taskforce.entity.Note;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's tags, as the task list's tag button leads to them: a new one, and one with an empty
 * name refused before anything is sent. (A task's check points are edited only from a new task or
 * a task's log, which the licence refuses.)
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPointAndNoteTest {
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
    public void aTagWithAnEmptyNameIsRefusedAndANamedOneIsCreated() throws Exception {
        final CreateNoteActivity activity = Robolectric.buildActivity(CreateNoteActivity.class,
                new Intent().putExtra("Position", 3)).setup().get();
        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.create_tag_name_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, support.requestCount("POST", "/Notes/Add"));

        ((EditText) activity.findViewById(R.id.et)).setText(" Safety ");
        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.btn_confirm).performClick();
        TaskScreenTestSupport.await("the tag to be created", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        JSONObject sent = new JSONObject(support.lastBody("POST", "/Users/" + TaskScreenTestSupport.ME + "/Notes/Add"));
        assertEquals("Safety", sent.getString("Name"));
        assertEquals(3, sent.getInt("Position"));
        Note created = shadowOf(activity).getResultIntent().getParcelableExtra("Note");
        assertNotNull(created);
        assertEquals(Guid.parse("5f0c2a7e00134a108b20000000000003"), created.id);
    }
}
