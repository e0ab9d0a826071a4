package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.PartParticipant;
import com.garmedor.taskforce.entity.TaskParticipantRole;
import com.garmedor.taskforce.serializations.PartParticipantsSerializer;

import java.util.List;

import org.json.JSONObject;

/**
 * The owners and assignees of the closed tasks the user took part in with the given role: the
 * people a search of them can be narrowed to.
 */
public class GetPartParticipants extends HttpInvokeItem {

	public GetPartParticipants(Guid userId, TaskParticipantRole role) {
		this.setRelativeUrl(UrlUtility.format("Users/{0}/PartParticipants?role={1}", userId, String.valueOf(role.value())));
		this.setMethod("GET");
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public List<PartParticipant> partParticipants;
	}

	/**
	 * Reads {"Code","PartParticipants":[{"TaskId","Participants":{"OwnerUserIds","AssigneeUserIds"}}]};
	 * the list is never null.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		output.partParticipants = PartParticipantsSerializer.deserializePartParticipants(resultObj.optJSONArray("PartParticipants"));
		return output;
	}
}
