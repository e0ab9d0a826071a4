package mimeno.calendarcenter.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.DateTimeUtility;
import android.common.Guid;

import mimeno.calendarcenter.entity.CalendarCenterType;
import mimeno.calendarcenter.entity.TodoEntity;
import mimeno.calendarcenter.entity.TodosEntity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodosDeserializerTest {

    private static final String TASKS = "29a6a8a4-3884-43f1-b855-106309000b43";
    private static final String CALENDAR = "8587abed-0fdc-4096-bd80-6b2675ba6b8b";
    private static final String OWNER = "5f0c2a7e-0001-4a10-8b20-00000000a002";
    private static final String ASSIGNEE = "5f0c2a7e-0001-4a10-8b20-00000000a001";

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String todo(String module, String url, String metadata) {
        return "{\"AppModuleId\":\"" + module + "\",\"Title\":\"T\",\"Subtitle\":\"S\",\"Url\":\"" + url
                + "\",\"BeginTime\":\"2030-05-14 09:00:00.000\",\"EndTime\":\"2030-05-14 10:30:00.000\",\"Metadata\":\""
                + metadata.replace("\"", "\\\"") + "\"}";
    }

    @Test
    public void eachToDoIsOfItsModuleAndKindWithItsTimesMadeLocal() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        TodosEntity todos = TodosDeserializer.parseTodos("{\"Code\":0,\"NextToDoTime\":\"2030-06-01 08:00:00.000\",\"Todos\":["
                + todo(CALENDAR, "Appointments/5f0c2a7e00204a108b20000000000001", "") + ","
                + todo(TASKS, "Tasks/5f0c2a7e00104a108b20000000000002", "{\"TaskStatus\":1,\"TaskOwnerUserId\":\"" + OWNER
                        + "\",\"TaskAssigneeUserId\":\"" + ASSIGNEE + "\"}") + ","
                + todo(TASKS, "Tasks/5f0c2a7e00104a108b20000000000001/CheckPoints/5f0c2a7e00124a108b20000000000001",
                        "{\"TaskStatus\":1,\"TaskOwnerUserId\":\"" + OWNER + "\",\"TaskAssigneeUserId\":\"" + OWNER
                        + "\",\"CheckPointAssigneeUserId\":\"" + ASSIGNEE + "\",\"CheckPointStatus\":1,\"IsFullDay\":true}")
                + "]}");

        assertEquals("2030-06-01 08:00:00.000", todos.nextToDoTime);
        assertNull(todos.previousToDoTime);
        assertEquals(3, todos.todoEntityList.size());

        TodoEntity appointment = todos.todoEntityList.get(0);
        assertEquals(CalendarCenterType.APPOINTMENT, appointment.calendarCenterType);
        assertNull(appointment.metaData_TaskForce);
        assertEquals("17:00", appointment.getStartTimeByFormat());
        assertEquals("18:30", appointment.getEndTimeByFormat());
        assertEquals("2030-05-14 17:00", DateTimeUtility.getDateTimeString(appointment.beginTime, "yyyy-MM-dd HH:mm"));

        TodoEntity task = todos.todoEntityList.get(1);
        assertEquals(CalendarCenterType.ITASK, task.calendarCenterType);
        assertEquals(Guid.parse(OWNER), task.metaData_TaskForce.taskOwnerUserId);
        assertEquals(Guid.parse(ASSIGNEE), task.metaData_TaskForce.taskAssigneeUserId);
        // the checkpoint's fields are left as they are when the task's metadata has none
        assertNull(task.metaData_TaskForce.checkpointAssigneeUserId);
        assertEquals(0, task.metaData_TaskForce.checkpointStatus);
        assertFalse(task.metaData_TaskForce.isFullDay);

        TodoEntity checkpoint = todos.todoEntityList.get(2);
        assertEquals(CalendarCenterType.ICHECKPOINT, checkpoint.calendarCenterType);
        assertEquals(Guid.parse(ASSIGNEE), checkpoint.metaData_TaskForce.checkpointAssigneeUserId);
        // the checkpoint's owner is its task's
        assertEquals(Guid.parse(OWNER), checkpoint.metaData_TaskForce.checkpointOwnerUserId);
        assertEquals(1, checkpoint.metaData_TaskForce.checkpointStatus);
        assertTrue(checkpoint.metaData_TaskForce.isFullDay);
    }

    @Test
    public void anAnswerThatIsNotASuccessHoldsNoToDos() throws Exception {
        TodosEntity todos = TodosDeserializer.parseTodos("{\"Code\":-1,\"Description\":\"No such user\",\"PreviousToDoTime\":\"2030-04-01 08:00:00.000\"}");

        assertEquals(-1, todos.code);
        assertEquals("No such user", todos.description);
        assertEquals("2030-04-01 08:00:00.000", todos.previousToDoTime);
        assertNull(todos.todoEntityList);
    }
}
