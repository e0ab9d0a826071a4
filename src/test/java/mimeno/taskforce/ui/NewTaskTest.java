package mimeno.taskforce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.common.json.JsonWriter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.PickFriendsActivity;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;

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

/**
 * Writing a new task: a title, an assignee and a follower from the people picker, check points
 * from the check point list, the default due time, then Create.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {
    private static final Guid CARL = Guid.parse("5f0c2a7e00014a108b2000000000a003");
    private static final Guid DANA = Guid.parse("5f0c2a7e00014a108b2000000000a004");
    private TaskScreenTestSupport support;

    @Before
    public void setUp() {
        support = new TaskScreenTestSupport();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static DirectoryUser user(Guid id, String name) {
        DirectoryUser user = new DirectoryUser();
        user.id = id;
        user.name = name;
        return user;
    }

    @Test
    public void taskWithPeopleCheckPointsAndDueTimeIsSentAndHandedBack() throws Exception {
        final NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ((EditText) activity.findViewById(R.id.title_edit)).setText("Fix the gate");

        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.add_assignee).performClick();
        Intent pickAssignee = shadow.getNextStartedActivity();
        assertEquals(PickFriendsActivity.class.getName(), pickAssignee.getComponent().getClassName());
        shadow.receiveResult(pickAssignee, Activity.RESULT_OK, new Intent().putExtra("user", user(CARL, "Carl Duarte")));

        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.add_observer).performClick();
        ArrayList<DirectoryUser> followers = new ArrayList<DirectoryUser>();
        followers.add(user(DANA, "Dana Ek"));
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("users", followers));

        TaskScreenTestSupport.pause();
        activity.findViewById(R.id.todo_list_layout).performClick();
        Intent checkPointList = shadow.getNextStartedActivity();
        assertEquals(CheckPointListActivity.class.getName(), checkPointList.getComponent().getClassName());
        CheckPoint checkPoint = new CheckPoint();
        checkPoint.title = "Order the hinge";
        checkPoint.userId = CARL;
        ArrayList<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
        checkPoints.add(checkPoint);
        JsonWriter writer = new JsonWriter();
        CheckPoint.serialize(writer, checkPoints, CheckPoint._format);
        shadow.receiveResult(checkPointList, 555, new Intent().putExtra("checkPoints", writer.close()));
        assertEquals("0 of 1 done", ((TextView) activity.findViewById(R.id.new_checkpoint_count)).getText().toString());

        TaskScreenTestSupport.pause();
        findByText(activity.getTitleBar(), activity.getString(R.string.create_task)).performClick();
        TaskScreenTestSupport.await("the new task to be sent and handed back", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        JSONObject sent = new JSONObject(support.lastBody("POST", "/taskforce/Tasks/Add"));
        assertEquals("Fix the gate", sent.getString("Subject"));
        assertTrue(sent.getString("DueDate").endsWith(":00:00.000"));
        JSONArray participants = sent.getJSONArray("Participants");
        assertEquals(3, participants.length());
        // followers first, then the assignee, then the owner: the user who writes the task
        assertEquals(DANA, Guid.parse(participants.getJSONObject(0).getString("UserId")));
        assertEquals(2, participants.getJSONObject(0).getInt("Role"));
        assertEquals(CARL, Guid.parse(participants.getJSONObject(1).getString("UserId")));
        assertEquals(1, participants.getJSONObject(1).getInt("Role"));
        assertEquals(TaskScreenTestSupport.ME, Guid.parse(participants.getJSONObject(2).getString("UserId")));
        JSONObject sentCheckPoint = sent.getJSONArray("CheckPoints").getJSONObject(0);
        assertEquals("Order the hinge", sentCheckPoint.getString("Title"));
        assertEquals(CARL, Guid.parse(sentCheckPoint.getString("UserId")));

        assertEquals(NewTaskActivity.REQUESTCODE_NEWTASK, shadow.getResultCode());
        GeneralTask created = shadow.getResultIntent().getParcelableExtra("generalTask");
        assertNotNull(created);
        assertEquals(Guid.parse("5f0c2a7e00154a108b20000000000002"), created.id);
        assertEquals(1010, created.readableId);
    }
}
