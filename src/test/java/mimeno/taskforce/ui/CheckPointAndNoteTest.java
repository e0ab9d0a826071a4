package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.taskforce.entity.Note;

import java.util.concurrent.Callable;

import org.json.JSONArray;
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
 * name refused before anything is sent; their order saved, and an edit confirmed when they failed
 * to load. (A task's check points are edited only from a new task or a task's log, which the
 * licence refuses.)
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

    @Test
    public void aCancelledEditAfterASavedOrderKeepsEveryTagInTheNextSave() throws Exception {
        final SelectTagGridActivity activity = Robolectric.buildActivity(SelectTagGridActivity.class).setup().get();
        TaskScreenTestSupport.await("the tags", new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) activity.findViewById(R.id.dynamic_grid)).getAdapter() != null;
            }
        });
        final View manage = activity.getTitleBar().getRightLayout().getChildAt(0);
        saveTagOrder(activity, manage, 1);

        // edit again, then back without saving: the grid goes back to the saved tags
        TaskScreenTestSupport.pause();
        manage.performClick();
        activity.onBackPressed();

        saveTagOrder(activity, manage, 2);
        JSONArray sent = new JSONObject(support.lastBody("POST", "/Users/" + TaskScreenTestSupport.ME + "/Notes/Update"))
                .getJSONArray("Notes");
        assertEquals(2, sent.length());
        assertEquals("Report", sent.getJSONObject(0).getString("Name"));
        assertEquals("Urgent", sent.getJSONObject(1).getString("Name"));
    }

    @Test
    public void confirmingAnEditWhenTheTagsFailedToLoadEndsTheWait() throws Exception {
        support.server.stop();
        final SelectTagGridActivity activity = Robolectric.buildActivity(SelectTagGridActivity.class).setup().get();
        TaskScreenTestSupport.await("the tags to fail", new Callable<Boolean>() {
            public Boolean call() {
                return !LoadingView.isShow();
            }
        });
        View manage = activity.getTitleBar().getRightLayout().getChildAt(0);
        TaskScreenTestSupport.pause();
        manage.performClick();
        TaskScreenTestSupport.pause();
        manage.performClick();
        TaskScreenTestSupport.await("the confirm to end", new Callable<Boolean>() {
            public Boolean call() {
                return !LoadingView.isShow();
            }
        });
        assertFalse(activity.isFinishing());
    }

    /** Enters edit mode and confirms it, waiting for the save with the given number. */
    private void saveTagOrder(SelectTagGridActivity activity, View manage, final int saves) throws Exception {
        TaskScreenTestSupport.pause();
        manage.performClick();
        TaskScreenTestSupport.pause();
        manage.performClick();
        TaskScreenTestSupport.await("the tag order to be saved", new Callable<Boolean>() {
            public Boolean call() {
                return support.requestCount("POST", "/Notes/Update") == saves && !LoadingView.isShow();
            }
        });
    }
}
