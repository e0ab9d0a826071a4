package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.ParticipatedTaskCount;
import com.garmedor.taskforce.entity.TaskParticipantRole;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For each role of the user, the count of the user's tasks of the given statuses, their unread log
 * entries, and when the latest unread entry was written.
 */
public class GetParticipatedTaskCounts extends HttpInvokeItem {

	public GetParticipatedTaskCounts(Guid userId, GeneralTaskStatus[] taskStatusCombination) {
		String requestUri = UrlUtility.format("Users/{0}/ParticipatedTaskCounts?taskStatusCombination={1}", userId,
				GetParticipatedTaskList.joinStatuses(taskStatusCombination));
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public List<ParticipatedTaskCount> participatedTaskCountList;
	}

	/**
	 * Reads {"Code","ParticipatedTaskCounts":[{"Role","Count","UnreadLogCount",
	 * "LastUnreadLogCreatedTime"}]}; the list is read only on code 0. A missing time reads as the
	 * start of 1970.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		JSONArray counts = resultObj.optJSONArray("ParticipatedTaskCounts");
		if (output.code == 0 && counts != null) {
			output.participatedTaskCountList = new ArrayList<ParticipatedTaskCount>();
			for (int i = 0; i < counts.length(); i++) {
				JSONObject countObj = counts.optJSONObject(i);
				if (countObj == null) {
					continue;
				}
				ParticipatedTaskCount count = new ParticipatedTaskCount();
				count.role = TaskParticipantRole.valueOf(countObj.optInt("Role"));
				count.count = countObj.optInt("Count");
				count.unreadLogCount = countObj.optInt("UnreadLogCount");
				Date lastUnread = DateTimeUtility.covertStringToDate(countObj.optString("LastUnreadLogCreatedTime"));
				count.lastUnreadLogCreatedTime = lastUnread == null ? new Date(0) : DateTimeUtility.convertUtcToLocal(lastUnread);
				output.participatedTaskCountList.add(count);
			}
		}
		return output;
	}
}
