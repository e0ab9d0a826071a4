package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserTask;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The tasks a user takes part in with one of the given roles and statuses, optionally only those
 * the user put in one folder. Statuses and roles go by their numbers joined with '|'.
 */
public class GetParticipatedTaskList extends HttpInvokeItem {

	public GetParticipatedTaskList(Guid userId, GeneralTaskStatus[] taskStatusCombination, TaskParticipantRole[] participantRoleCombination) {
		this(userId, taskStatusCombination, participantRoleCombination, Guid.empty);
	}

	public GetParticipatedTaskList(Guid userId, GeneralTaskStatus[] taskStatusCombination, TaskParticipantRole[] participantRoleCombination,
			Guid folderId) {
		String requestUriFormat = "Users/{0}/ParticipatedTasks?taskStatusCombination={1}&participantRoleCombination={2}&folderId={3}";
		String requestUri = UrlUtility.format(requestUriFormat, userId, joinStatuses(taskStatusCombination),
				joinRoles(participantRoleCombination), Guid.isNullOrEmpty(folderId) ? Guid.empty : folderId);
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public ArrayList<UserTask> getOutput() {
		return (ArrayList<UserTask>) this.getResultObject();
	}

	/**
	 * Reads {"Code":0,"UserTasks":[..]}; an answer with no list gives an empty list.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		return TaskSerializer.deserializeUserTasks(resultObj.optJSONArray("UserTasks"), this.getFromCache());
	}

	static String joinStatuses(GeneralTaskStatus[] statuses) {
		StringBuilder builder = new StringBuilder();
		if (statuses != null) {
			for (GeneralTaskStatus status : statuses) {
				if (builder.length() > 0) {
					builder.append('|');
				}
				builder.append(status.value());
			}
		}
		return builder.toString();
	}

	static String joinRoles(TaskParticipantRole[] roles) {
		StringBuilder builder = new StringBuilder();
		if (roles != null) {
			for (TaskParticipantRole role : roles) {
				if (builder.length() > 0) {
					builder.append('|');
				}
				builder.append(role.value());
			}
		}
		return builder.toString();
	}
}
