package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import mimeno.taskforce.ui.adapter.CheckPointListAdapter;
import mimeno.taskforce.ui.adapter.TodoListDragSortAdapter;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.serializations.GeneralTaskSerializer;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A task's check points ticked, added and put in order, and the user's tags: a new one, and one
 * with an empty name refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPointAndNoteTest {
    private static final String TASK = "5f0c2a7e00104a108b20000000000001";
    private TaskScreenTestSupport support;

    @Before
    public void setUp() {
        support = new TaskScreenTestSupport();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /** The task as its log hands it over: the stand-in's copy of it, with its check points. */
    private static Intent fromTaskLog() throws Exception {
        String json = new String(Files.readAllBytes(new File("stubs/server/data/GET/taskforce/Tasks/" + TASK + ".json").toPath()),
                StandardCharsets.UTF_8);
        GeneralTask task = GeneralTaskSerializer.getGeneralTask(json);
        JsonWriter writer = new JsonWriter();
        CheckPoint.serialize(writer, task.checkPoints, CheckPoint._format);
        return new Intent().putExtra("isTaskLogActivity", true).putExtra("taskId", task.id).putExtra("generalTask", task)
                .putExtra("checkPoints", writer.close());
    }

    private static CheckPointListAdapter adapterOf(CheckPointListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.todo_list);
        return (CheckPointListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void aTickedCheckPointIsSavedAndANewOneIsSentWithTheTask() throws Exception {
        final CheckPointListActivity activity = Robolectric.buildActivity(CheckPointListActivity.class, fromTaskLog()).setup().get();
        CheckPointListAdapter adapter = adapterOf(activity);
        assertEquals(2, adapter.getCount());
        CheckBox box = (CheckBox) adapter.getView(1, null, (ListView) activity.findViewById(R.id.todo_list)).findViewById(R.id.cb_status);
        TaskScreenTestSupport.pause();
        box.performClick();
        TaskScreenTestSupport.pause();
        NewTaskTest.findByText(activity.getTitleBar(), activity.getString(R.string.todo_list_success_text)).performClick();
        TaskScreenTestSupport.await("the ticks to be saved", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        JSONArray sent = new JSONObject(support.lastBody("POST", "/Tasks/" + TASK + "/CheckPoints/UpdateStatus")).getJSONArray("CheckPoints");
        assertEquals(2, sent.length());
        assertEquals(1, sent.getJSONObject(1).getInt("Status"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        final CheckPointListActivity editing = Robolectric.buildActivity(CheckPointListActivity.class, fromTaskLog()).setup().get();
        ShadowActivity shadow = shadowOf(editing);
        TaskScreenTestSupport.pause();
        editing.getTitleBar().getLogoText().performClick();
        TaskScreenTestSupport.pause();
        editing.findViewById(R.id.todo_add_group).performClick();
        Intent titleEditor = shadow.getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), titleEditor.getComponent().getClassName());
        shadow.receiveResult(titleEditor, Activity.RESULT_OK,
                new Intent().putExtra("Title", "Photograph the pumps").putExtra("Position", titleEditor.getIntExtra("Position", -1)));
        TaskScreenTestSupport.pause();
        editing.getTitleBar().getLogoView().performClick();
        TaskScreenTestSupport.await("the task to be sent with its check points", new Callable<Boolean>() {
            public Boolean call() {
                return editing.isFinishing();
            }
        });
        JSONArray checkPoints = new JSONObject(support.lastBody("POST", "/Tasks/" + TASK + "/Update")).getJSONArray("CheckPoints");
        assertEquals(3, checkPoints.length());
        assertEquals("Photograph the pumps", checkPoints.getJSONObject(2).getString("Title"));
        assertEquals(2, checkPoints.getJSONObject(2).getInt("Position"));
    }

    @Test
    public void draggingACheckPointDownHandsBackTheNewOrder() throws Exception {
        ArrayList<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
        for (String title : new String[]{"Visit the north site", "Write the findings"}) {
            CheckPoint checkPoint = new CheckPoint();
            checkPoint.id = Guid.newGuid();
            checkPoint.title = title;
            checkPoints.add(checkPoint);
        }
        DragSortTodoListActivity activity = Robolectric.buildActivity(DragSortTodoListActivity.class,
                new Intent().putParcelableArrayListExtra("CheckPoints", checkPoints)).setup().get();
        DragSortListView list = (DragSortListView) activity.findViewById(R.id.dsl);
        ((TodoListDragSortAdapter) list.getInputAdapter()).drop(0, 1);
        TaskScreenTestSupport.pause();
        NewTaskTest.findByText(activity.getTitleBar(), activity.getString(R.string.todo_list_drag_sort_complete)).performClick();

        ArrayList<CheckPoint> sorted = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("CheckPoints");
        assertEquals("Write the findings", sorted.get(0).title);
        assertEquals("Visit the north site", sorted.get(1).title);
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
