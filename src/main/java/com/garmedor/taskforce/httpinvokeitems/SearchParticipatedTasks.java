/*
 * Builds a POST request that searches the tasks a user takes part in and turns the reply into a
 * map of tasks and statistics. The constructor passes every argument to initialize. initialize
 * joins the status and role arrays into '|'-separated value lists, fills a fourteen-placeholder
 * URL template with them and the other filters, and sends the current participant as the JSON
 * body. When a response string is handed to deserializeResult, it parses it into a Result holding
 * two keyed entries, and getOutput casts the base class's result object to that type.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.GeneralTaskStatus;
import com.garmedor.taskforce.entity.Participant;
import com.garmedor.taskforce.entity.TaskListTimeSort;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.serializations.PartParticipantsSerializer;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索参与的任务列表
 *
 */
public class SearchParticipatedTasks extends HttpInvokeItem {

	/**
	 * Every argument goes unchanged to initialize, so its rules apply here too: a null status
	 * array, role array or sort throws NullPointerException.
	 */
	public SearchParticipatedTasks(Participant currentUser, Guid userId, String keywords, Date searchTimestamp, GeneralTaskStatus[] taskStatusCombination,
								   TaskParticipantRole[] taskParticipantRoleCombination, String notes, Guid folderId, Date dueDateBeginDate,
								   Date dueDateEndDate, Date closedDateBeginDate, Date closedDateEndDate, TaskListTimeSort sort, int start, int limit) {
		initialize(currentUser, userId, keywords, searchTimestamp, taskStatusCombination, taskParticipantRoleCombination, notes,
				   folderId, dueDateBeginDate, dueDateEndDate, closedDateBeginDate, closedDateEndDate, sort, start, limit);
	}
	
	/**
	 * Casts the base class's result object to Result; the only Result this class creates is the
	 * one built in deserializeResult.
	 */
	public Result getOutput() {
		return (Result)this.getResultObject();
	}
	
	public void initialize(Participant currentUser, Guid userId, String keywords, Date searchTimestamp, GeneralTaskStatus[] taskStatusCombination,
			TaskParticipantRole[] taskParticipantRoleCombination, String notes, Guid folderId, Date dueDateBeginDate, Date dueDateEndDate,
			Date closedDateBeginDate, Date closedDateEndDate, TaskListTimeSort sort, int start, int limit){		
		// Statuses are joined with '|' in array order, so {A, B} becomes "a|b" using each status's
		// value(). An empty array yields an empty parameter; a null array throws.
		StringBuilder taskStatus = new StringBuilder();
		boolean first = true;
		for(GeneralTaskStatus status: taskStatusCombination){
			if(!first)
				taskStatus.append('|');
			taskStatus.append(String.valueOf(status.value()));
			first = false;
		}
		// Roles are joined exactly like statuses, so roles whose value() is 1 and 2 give "1|2"; a
		// null role array throws as well.
		StringBuilder participantRole = new StringBuilder();
		first = true;
		for(TaskParticipantRole role: taskParticipantRoleCombination){
			if(!first)
				participantRole.append('|');
			participantRole.append(String.valueOf(role.value()));
			first = false;
		}
		// Placeholders {0} to {13} are filled in argument order by the format call below, so
		// adding or moving one shifts every later parameter; note that limit is sent as "count".
		String requestUriFormat = "/Users/{0}/ParticipatedTasks/Search?keywords={1}&searchTimestamp={2}&taskStatusCombination={3}&participantRoleCombination={4}"
								+ "&notes={5}&folderId={6}&beginDueDate={7}&endDueDate={8}&beginClosedDate={9}&endClosedDate={10}&sort={11}&start={12}&count={13}";
		// Each of the four optional range dates becomes an empty string when null, while
		// searchTimestamp is always formatted; a null or empty folderId is sent as Guid.empty
		// instead of being left out.
		String requestUri = UrlUtility.format(requestUriFormat, userId,
											  keywords,
											  DateTimeUtility.getDateTimeString(searchTimestamp),
											  taskStatus.toString(),
											  participantRole.toString(),
											  notes,
											  Guid.isNullOrEmpty(folderId) ? Guid.empty : folderId,
											  dueDateBeginDate == null ? "" : DateTimeUtility.getDateTimeString(dueDateBeginDate),
											  dueDateEndDate == null ? "" : DateTimeUtility.getDateTimeString(dueDateEndDate),
											  closedDateBeginDate == null ? "" : DateTimeUtility.getDateTimeString(closedDateBeginDate),
											  closedDateEndDate == null ? "" : DateTimeUtility.getDateTimeString(closedDateEndDate),
											  sort.toString(),
											  String.valueOf(start), String.valueOf(limit));
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		
		// Only the current participant travels in the body; every search criterion is in the URL.
		String feedContent = PartParticipantsSerializer.serializeParticipants(currentUser);
		this.setRequestBody(feedContent);
	}	
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		// optJSONArray and optJSONObject return null when "UserTasks" or "Statistics" is missing
		// or of the wrong type, and that null is passed on to TaskSerializer as is, together with
		// the base class's getFromCache() flag.
		JSONObject resultJsonObj = new JSONObject(resultString);
		JSONArray tasksJsonArray = resultJsonObj.optJSONArray("UserTasks");
		Result result = new Result();
		result.result.put("UserTasks", TaskSerializer.deserializeUserTasks(tasksJsonArray, this.getFromCache()));
		result.result.put("Statistics", TaskSerializer.deserializeStatistics(resultJsonObj.optJSONObject("Statistics")));
		return result;
	}
	
	/**
	 * Callers read the values under the keys "UserTasks" and "Statistics" and must cast them,
	 * since the map is typed as Object.
	 */
	public static class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput{
		public Map<String, Object> result = new HashMap<String, Object>();	
	}
}
