package com.garmedor.taskforce.httpinvokeitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.Statistics;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.entity.TaskLog;
import com.garmedor.taskforce.entity.TaskLogType;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks and their logs on the wire, through the module's own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSerializationTest {
    private static final String TASK = "5f0c2a7e00104a108b20000000000001";
    private static final String OWNER = "5f0c2a7e00014a108b2000000000a002";
    private static final String ASSIGNEE = "5f0c2a7e00014a108b2000000000a001";
    private static final String CHECK_POINT = "5f0c2a7e00124a108b20000000000001";

    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static String participant(String userId, int role) {
        return "{\"TaskId\":\"" + TASK + "\",\"UserId\":\"" + userId + "\",\"Role\":" + role + ",\"Status\":1,"
                + "\"ReadDate\":\"2030-05-02 08:00:00.000\",\"StartedDate\":\"\",\"Score\":4}";
    }

    private static final String SEARCH_ANSWER = "{\"Code\":0,\"UserTasks\":[{\"UserId\":\"" + ASSIGNEE + "\",\"TaskId\":\"" + TASK
            + "\",\"Notes\":\"|star|Report|\",\"UnreadLogCount\":2,\"Task\":{\"Id\":\"" + TASK + "\",\"ReadableId\":1000,"
            + "\"Subject\":\"Survey\",\"Content\":\"North site\",\"Status\":4,\"DueDate\":\"2030-06-01 10:00:00.000\","
            + "\"Timestamp\":\"2030-05-12 08:30:00.000\",\"Participants\":[" + participant(OWNER, 0) + ","
            + participant(ASSIGNEE, 1) + "],\"CheckPoints\":[{\"Id\":\"" + CHECK_POINT + "\",\"UserId\":\"" + ASSIGNEE
            + "\",\"Title\":\"Visit\",\"Position\":0,\"Status\":1,\"DueTime\":\"1900-01-01 00:00:00\"}]}}],"
            + "\"Statistics\":{\"TotalTaskCount\":2,\"DelayedTaskCount\":1,\"EarlyTaskCount\":1,\"OwnerScoreAvg\":4260}}";

    @Test
    public void searchAnswerGivesTasksWithPeopleCheckPointsAndFigures() throws Exception {
        SearchParticipatedTasks search = new SearchParticipatedTasks(null, Guid.parse(ASSIGNEE), "", new Date(),
                new GeneralTaskStatus[]{GeneralTaskStatus.CLOSED}, new TaskParticipantRole[]{TaskParticipantRole.ASSIGNEE},
                "", Guid.empty, null, null, null, null, com.garmedor.taskforce.entity.TaskListTimeSort.TimestampDescending, 0, 20);
        SearchParticipatedTasks.Result result = (SearchParticipatedTasks.Result) search.deserializeResult(SEARCH_ANSWER);

        @SuppressWarnings("unchecked")
        ArrayList<UserTask> userTasks = (ArrayList<UserTask>) result.result.get("UserTasks");
        assertEquals(1, userTasks.size());
        UserTask userTask = userTasks.get(0);
        assertEquals("|star|Report|", userTask.notes);
        assertEquals(2, userTask.unreadLogCount);
        GeneralTask task = userTask.task;
        assertEquals(GeneralTaskStatus.CLOSED, task.status);
        assertEquals(Guid.parse(OWNER), task.getOwnerUserId());
        assertEquals(Guid.parse(ASSIGNEE), task.getAssigneeUserId());
        assertTrue(task.isAssignee(Guid.parse(ASSIGNEE)));
        assertFalse(task.isOwner(Guid.parse(ASSIGNEE)));
        // the due date arrives in UTC and is kept in local time (GMT+8 here)
        assertEquals(DateTimeUtility.covertStringToDate("2030-06-01 18:00:00.000"), task.dueDate);
        // the timestamp is kept as the server wrote it
        assertEquals(DateTimeUtility.covertStringToDate("2030-05-12 08:30:00.000"), task.timestamp);
        CheckPoint checkPoint = task.checkPoints.get(0);
        assertEquals(TaskCheckPointStatus.Checked, checkPoint.status);
        assertNull("the 1900 date stands for no due time", checkPoint.dueTime);
        Statistics statistics = (Statistics) result.result.get("Statistics");
        assertEquals(2, statistics.getTotalTaskCount());
        assertEquals(4260, statistics.getOwnerScoreAvg());
        assertEquals(0, statistics.getObserverScoreAvg());
    }

    @Test
    public void updateSendsEditableFieldsInUtcAndNoServerFields() throws Exception {
        GeneralTask task = new GeneralTask();
        task.id = Guid.parse(TASK);
        task.subject = "Survey";
        task.content = "North site";
        task.status = GeneralTaskStatus.ONGOING;
        task.dueDate = DateTimeUtility.covertStringToDate("2030-06-01 18:00:00.000");
        TaskParticipant owner = new TaskParticipant();
        owner.userId = Guid.parse(OWNER);
        owner.role = TaskParticipantRole.OWNER;
        task.participants.add(owner);
        CheckPoint checkPoint = new CheckPoint();
        checkPoint.title = "Visit";
        task.checkPoints.add(checkPoint);

        JSONObject body = new JSONObject(new UpdateTask(task, task.id, true).getRequestBody());

        assertEquals("Survey", body.getString("Subject"));
        assertEquals("2030-06-01 10:00:00.000", body.getString("DueDate"));
        assertFalse(body.has("Id"));
        assertFalse(body.has("Status"));
        JSONObject sentOwner = body.getJSONArray("Participants").getJSONObject(0);
        assertEquals(0, sentOwner.getInt("Role"));
        assertEquals(Guid.parse(OWNER), Guid.parse(sentOwner.getString("UserId")));
        assertFalse(sentOwner.has("ReadDate"));
        JSONObject sentCheckPoint = body.getJSONArray("CheckPoints").getJSONObject(0);
        assertEquals("Visit", sentCheckPoint.getString("Title"));
        assertEquals("1900-01-01 00:00:00", sentCheckPoint.getString("DueTime"));
    }

    @Test
    public void participantCopiedThroughJsonKeepsEveryFieldAndBadDatesAreRefused() throws Exception {
        TaskParticipant participant = TaskSerializer.deserializeParticipant(new JSONObject(participant(OWNER, 0)));
        TaskParticipantFormat format = new TaskParticipantFormat();
        format.taskId = format.userId = format.participantId = format.role = format.status = true;
        format.readDate = format.acceptedDate = format.startedDate = format.completedDate = format.score = true;
        JsonWriter writer = new JsonWriter();
        TaskSerializer.SerializeTaskParticipant(writer, participant, format);

        TaskParticipant copy = TaskSerializer.deserializeParticipant(new JSONObject(writer.close()));

        assertEquals(participant.userId, copy.userId);
        assertEquals(TaskParticipantRole.OWNER, copy.role);
        assertEquals(participant.readDate, copy.readDate);
        assertNull(copy.startedDate);
        assertEquals(4, copy.score);
        try {
            TaskSerializer.deserializeParticipant(new JSONObject("{\"ReadDate\":\"yesterday\"}"));
            fail("a date field holding no date is refused");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void logPageIsReadNewestFirstAndANewEntryIsPostedWithItsAttachment() throws Exception {
        String page = "{\"Code\":0,\"TaskLogs\":[{\"Id\":\"5f0c2a7e00114a108b20000000000002\",\"CreatorUserId\":\"" + ASSIGNEE
                + "\",\"Type\":0,\"Text\":\"\",\"AttachmentsJson\":\"{\\\"Attachments\\\":[{\\\"Name\\\":\\\"a.pdf\\\"}]}\","
                + "\"CreatedDate\":\"2030-05-10 15:00:00.000\"},{\"Id\":\"5f0c2a7e00114a108b20000000000001\",\"Type\":1,"
                + "\"Text\":\"started\",\"CreatedDate\":\"2030-05-02 08:00:00.000\"},{\"Type\":9}]}";
        GetTaskLogList list = new GetTaskLogList(Guid.parse(TASK), 0, 10, new Date());
        @SuppressWarnings("unchecked")
        ArrayList<TaskLog> logs = (ArrayList<TaskLog>) list.deserializeResult(page);

        assertEquals(3, logs.size());
        assertEquals(TaskLogType.USER, logs.get(0).type);
        assertTrue(logs.get(0).attachmentsJson.contains("a.pdf"));
        // log dates stay UTC, as the screens write them
        assertEquals(DateTimeUtility.covertStringToDate("2030-05-10 15:00:00.000"), logs.get(0).createdDate);
        assertEquals(TaskLogType.SYSTEM, logs.get(1).type);
        assertEquals(TaskLogType.UNKNOW, logs.get(2).type);

        TaskLog log = new TaskLog();
        log.id = Guid.parse("5f0c2a7e00114a108b20000000000003");
        log.type = TaskLogType.USER;
        log.text = "Done";
        log.attachmentsJson = "{\"Attachments\":[]}";
        AddTaskLog add = new AddTaskLog(Guid.parse(TASK), log);
        JSONObject body = new JSONObject(add.getRequestBody());
        assertEquals("Tasks/" + TASK + "/Logs/Add", add.getRelativeUrl());
        assertEquals(log.id, Guid.parse(body.getString("Id")));
        assertEquals("Done", body.getString("Text"));
        assertEquals("{\"Attachments\":[]}", body.getString("AttachmentsJson"));
        AddTaskLog.Result result = (AddTaskLog.Result) add.deserializeResult("{\"Code\":0,\"TaskTimestamp\":\"2030-05-12 09:30:00.000\"}");
        assertEquals(DateTimeUtility.covertStringToDate("2030-05-12 09:30:00.000"), result.taskTimestamp);
    }

    @Test
    public void aNewLogEntryIsSentAndResentUnderOneId() throws Exception {
        TaskLog log = new TaskLog();
        log.type = TaskLogType.USER;
        log.text = "Done";
        String sent = new JSONObject(new AddTaskLog(Guid.parse(TASK), log).getRequestBody()).getString("Id");
        String resent = new JSONObject(new AddTaskLog(Guid.parse(TASK), log).getRequestBody()).getString("Id");
        assertFalse(Guid.parse(sent).isEmpty());
        assertEquals(sent, resent);
    }

    @Test
    public void statusChangesGoByNumberWithTheScoreOnlyWhenGiven() throws Exception {
        UpdateGeneralTaskStatus close = new UpdateGeneralTaskStatus(Guid.parse(TASK), GeneralTaskStatus.CLOSED, 4, "Good \"work\"");
        assertEquals("Tasks/" + TASK + "/UpdateStatus/4", close.getRelativeUrl());
        JSONObject body = new JSONObject(close.getRequestBody());
        assertEquals(4, body.getInt("Score"));
        assertEquals("Good \"work\"", body.getString("ScoreComment"));
        UpdateGeneralTaskStatus cancel = new UpdateGeneralTaskStatus(Guid.parse(TASK), GeneralTaskStatus.CANCELLED, -1, "");
        assertEquals("Tasks/" + TASK + "/UpdateStatus/5", cancel.getRelativeUrl());
        assertEquals("{}", cancel.getRequestBody());

        UpdateTaskParticipantStatus start = new UpdateTaskParticipantStatus(Guid.parse(TASK), TaskParticipantRole.ASSIGNEE,
                Guid.parse(ASSIGNEE), com.garmedor.taskforce.entity.TaskParticipantStatus.STARTED);
        assertEquals("Tasks/" + TASK + "/Participants/1/" + ASSIGNEE + "/UpdateStatus/1", start.getRelativeUrl());
        assertEquals("2030-05-12 10:05:00.000", start.deserializeResult("{\"TaskTimestamp\":\"2030-05-12 10:05:00.000\"}"));
        // an unknown number read from the server or a screen is a task not started
        assertEquals(GeneralTaskStatus.CREATED, GeneralTaskStatus.valueOf(42));
        assertEquals(GeneralTaskStatus.PARTIALCOMPLETED, GeneralTaskStatus.valueOf(GeneralTaskStatus.PARTIALCOMPLETED.value()));
    }
}
