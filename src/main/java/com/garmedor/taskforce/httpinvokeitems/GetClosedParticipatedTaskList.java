package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.entity.UserClosedTask;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.Date;

import org.json.JSONObject;

/**
 * One page of a keyword search over the user's tasks of the given statuses and roles, optionally
 * narrowed to tags ("|a|b|"). The search timestamp pins every page to the same moment.
 */
public class GetClosedParticipatedTaskList extends HttpInvokeItem {

	public GetClosedParticipatedTaskList(Guid userId, String keywords, Date searchTimestamp, GeneralTaskStatus[] taskStatusCombination,
			TaskParticipantRole[] participantRoleCombination, String notes, int start, int count) {
		String requestUriFormat = "Users/{0}/ParticipatedTasks/Closed?keywords={1}&searchTimestamp={2}&taskStatusCombination={3}"
				+ "&participantRoleCombination={4}&notes={5}&start={6}&count={7}";
		String requestUri = UrlUtility.format(requestUriFormat, userId, keywords,
				DateTimeUtility.getDateTimeString(searchTimestamp),
				GetParticipatedTaskList.joinStatuses(taskStatusCombination),
				GetParticipatedTaskList.joinRoles(participantRoleCombination),
				notes, String.valueOf(start), String.valueOf(count));
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public UserClosedTask getOutput() {
		return (UserClosedTask) this.getResultObject();
	}

	/**
	 * Reads {"Code","Description","UserTasks":[..],"UserTaskCount","UserTaskHasMore"}.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		UserClosedTask output = new UserClosedTask();
		output.setCode(resultObj.optInt("Code"));
		output.setDescription(resultObj.optString("Description"));
		output.setUserTaskList(TaskSerializer.deserializeUserTasks(resultObj.optJSONArray("UserTasks"), this.getFromCache()));
		output.setUserTaskCount(resultObj.optInt("UserTaskCount"));
		output.setUserTaskHasMore(resultObj.optBoolean("UserTaskHasMore"));
		return output;
	}
}
