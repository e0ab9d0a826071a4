package com.garmedor.taskforce.serializations;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.GeneralTaskImportance;
import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.Statistics;
import com.garmedor.taskforce.entity.TaskParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.TaskParticipantStatus;
import com.garmedor.taskforce.entity.UserTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks, their participants and a user's view of them on the wire. A task is
 * {"Id","ReadableId","Subject","Content","Status","Importance","Score","DueDate","CreatedDate",
 * "CompletedDate","ClosedDate","Timestamp","Participants":[..],"CheckPoints":[..],
 * "UserTaskNotes":{"Notes"}}, a participant {"TaskId","UserId","ParticipantId","Role","Status",
 * "ReadDate","AcceptedDate","StartedDate","CompletedDate","Score"}, and a user task
 * {"UserId","TaskId","FolderId","Notes","UnreadLogCount","MetadataJson","Task":{..}}. Statuses,
 * roles and importance go by their numbers. Dates are UTC on the wire and local time in the
 * entities, except the timestamp, which is kept as the server wrote it.
 */
public class TaskSerializer {

	public static void serializeGeneralTask(JsonWriter writer, GeneralTask task, GeneralTaskFormat format) {
		writer.beginObject();
		if (format.id) {
			writer.name("Id").value(task.id);
		}
		if (format.readableId) {
			writer.name("ReadableId").value(task.readableId);
		}
		if (format.subject) {
			writer.name("Subject").value(task.subject);
		}
		if (format.content) {
			writer.name("Content").value(task.content);
		}
		if (format.status && task.status != null) {
			writer.name("Status").value(task.status.value());
		}
		if (format.importance) {
			writer.name("Importance").value(task.importance.value());
		}
		if (format.score) {
			writer.name("Score").value(task.score);
		}
		if (format.dueDate) {
			writer.name("DueDate").value(writeDate(task.dueDate));
		}
		if (format.createdDate) {
			writer.name("CreatedDate").value(writeDate(task.createdDate));
		}
		if (format.completedDate && task.completedDate != null) {
			writer.name("CompletedDate").value(writeDate(task.completedDate));
		}
		if (format.closedDate) {
			writer.name("ClosedDate").value(writeDate(task.closedDate));
		}
		if (format.timestamp) {
			writer.name("Timestamp").value(DateTimeUtility.getDateTimeString(task.timestamp));
		}
		if (format.userTaskNotes && task.userTaskNotes != null) {
			writer.name("UserTaskNotes");
			writer.beginObject();
			writer.name("Notes").value(task.userTaskNotes.notes);
			writer.endObject();
		}
		if (format.participants != null) {
			writer.name("Participants");
			writer.beginArray();
			if (task.participants != null) {
				for (TaskParticipant participant : task.participants) {
					SerializeTaskParticipant(writer, participant, format.participants);
				}
			}
			writer.endArray();
		}
		if (format.checkPointFormat != null) {
			writer.name("CheckPoints");
			CheckPoint.serialize(writer, task.checkPoints, format.checkPointFormat);
		}
		writer.endObject();
	}

	public static void SerializeTaskParticipant(JsonWriter writer, TaskParticipant participant, TaskParticipantFormat format) {
		writer.beginObject();
		if (format.taskId) {
			writer.name("TaskId").value(participant.taskId);
		}
		if (format.userId) {
			writer.name("UserId").value(participant.userId);
		}
		if (format.participantId) {
			writer.name("ParticipantId").value(participant.participantId);
		}
		if (format.role) {
			writer.name("Role").value(participant.role.value());
		}
		if (format.status) {
			writer.name("Status").value(participant.status.value());
		}
		if (format.readDate) {
			writer.name("ReadDate").value(writeDate(participant.readDate));
		}
		if (format.acceptedDate) {
			writer.name("AcceptedDate").value(writeDate(participant.acceptedDate));
		}
		if (format.startedDate) {
			writer.name("StartedDate").value(writeDate(participant.startedDate));
		}
		if (format.completedDate) {
			writer.name("CompletedDate").value(writeDate(participant.completedDate));
		}
		if (format.score) {
			writer.name("Score").value(participant.score);
		}
		writer.endObject();
	}

	/**
	 * Throws ParseException when a date field holds text that is not a date.
	 */
	public static TaskParticipant deserializeParticipant(JSONObject json) throws ParseException {
		TaskParticipant participant = new TaskParticipant();
		participant.taskId = JsonUtility.optGuid(json, "TaskId");
		participant.userId = JsonUtility.optGuid(json, "UserId");
		participant.participantId = JsonUtility.optGuid(json, "ParticipantId");
		participant.role = TaskParticipantRole.valueOf(json.optInt("Role"));
		participant.status = TaskParticipantStatus.fromValue(json.optInt("Status"));
		participant.readDate = readDate(json, "ReadDate");
		participant.acceptedDate = readDate(json, "AcceptedDate");
		participant.startedDate = readDate(json, "StartedDate");
		participant.completedDate = readDate(json, "CompletedDate");
		participant.score = json.optInt("Score");
		return participant;
	}

	public static GeneralTask deserializeGeneralTask(JSONObject json) throws ParseException {
		GeneralTask task = new GeneralTask();
		task.id = JsonUtility.optGuid(json, "Id");
		task.readableId = json.optLong("ReadableId");
		task.subject = json.optString("Subject");
		task.content = json.optString("Content");
		task.status = GeneralTaskStatus.valueOf(json.optInt("Status"));
		task.importance = GeneralTaskImportance.fromValue(json.optInt("Importance", GeneralTaskImportance.NORMAL.value()));
		task.score = json.optInt("Score");
		task.dueDate = readDate(json, "DueDate");
		task.createdDate = readDate(json, "CreatedDate");
		task.completedDate = readDate(json, "CompletedDate");
		task.closedDate = readDate(json, "ClosedDate");
		Date timestamp = DateTimeUtility.covertStringToDate(json.optString("Timestamp"));
		task.timestamp = timestamp == null ? new Date(0) : timestamp;
		task.participants = new ArrayList<TaskParticipant>();
		JSONArray participants = json.optJSONArray("Participants");
		if (participants != null) {
			for (int i = 0; i < participants.length(); i++) {
				JSONObject participant = participants.optJSONObject(i);
				if (participant != null) {
					task.participants.add(deserializeParticipant(participant));
				}
			}
		}
		task.checkPoints = CheckPoint.deserialize(json.optJSONArray("CheckPoints"));
		JSONObject userTaskNotes = json.optJSONObject("UserTaskNotes");
		if (userTaskNotes != null) {
			task.userTaskNotes = new GeneralTask.UserTaskNotes();
			task.userTaskNotes.notes = userTaskNotes.optString("Notes");
		}
		return task;
	}

	public static UserTask deserializeUserTask(JSONObject json) throws ParseException {
		UserTask userTask = new UserTask();
		userTask.userId = JsonUtility.optGuid(json, "UserId");
		userTask.taskId = JsonUtility.optGuid(json, "TaskId");
		userTask.folderId = JsonUtility.optGuid(json, "FolderId");
		userTask.notes = json.optString("Notes");
		userTask.unreadLogCount = json.optLong("UnreadLogCount");
		userTask.MetadataJson = json.optString("MetadataJson");
		JSONObject task = json.optJSONObject("Task");
		userTask.task = task == null ? new GeneralTask() : deserializeGeneralTask(task);
		if (Guid.isNullOrEmpty(userTask.taskId)) {
			userTask.taskId = userTask.task.id;
		}
		return userTask;
	}

	/**
	 * Reads a list of user tasks; null or an empty array gives an empty list, and entries that are
	 * not objects are skipped. An answer from the cache is read the same way as a fresh one.
	 */
	public static ArrayList<UserTask> deserializeUserTasks(JSONArray jsonArray, boolean fromCache) throws ParseException {
		ArrayList<UserTask> userTasks = new ArrayList<UserTask>();
		if (jsonArray == null) {
			return userTasks;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				userTasks.add(deserializeUserTask(json));
			}
		}
		return userTasks;
	}

	/**
	 * Missing figures read as 0, and a missing object as all zeros.
	 */
	public static Statistics deserializeStatistics(JSONObject json) {
		Statistics statistics = new Statistics();
		if (json == null) {
			return statistics;
		}
		statistics.setTotalTaskCount(json.optInt("TotalTaskCount"));
		statistics.setDelayedTaskCount(json.optInt("DelayedTaskCount"));
		statistics.setEarlyTaskCount(json.optInt("EarlyTaskCount"));
		statistics.setOwnerScoreAvg(json.optInt("OwnerScoreAvg"));
		statistics.setAssigneeScoreAvg(json.optInt("AssigneeScoreAvg"));
		statistics.setObserverScoreAvg(json.optInt("ObserverScoreAvg"));
		return statistics;
	}

	/**
	 * A local date as a UTC string; no date gives "".
	 */
	static String writeDate(Date localDate) {
		return DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(localDate));
	}

	/**
	 * A UTC date field as local time; null when absent or empty.
	 */
	static Date readDate(JSONObject json, String name) throws ParseException {
		String text = json.optString(name);
		if (TextUtils.isEmpty(text) || "null".equals(text)) {
			return null;
		}
		Date utcDate = DateTimeUtility.covertStringToDate(text);
		if (utcDate == null) {
			throw new ParseException("Not a date in " + name + ": " + text, 0);
		}
		return DateTimeUtility.convertUtcToLocal(utcDate);
	}
}
