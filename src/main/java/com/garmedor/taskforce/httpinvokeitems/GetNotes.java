package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.serializations.NoteSerializer;

import java.util.List;

import org.json.JSONObject;

/**
 * The user's tags for tasks, in their order.
 */
public class GetNotes extends HttpInvokeItem {

	public GetNotes(Guid userId) {
		this.setRelativeUrl(UrlUtility.format("Users/{0}/Notes", userId));
		this.setMethod("GET");
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result {
		public int code;
		public String description = "";
		public List<Note> notes;
	}

	/**
	 * Reads {"Code","Notes":[..]}; the list is never null.
	 */
	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optInt("Code");
		output.description = resultObj.optString("Description");
		output.notes = NoteSerializer.deserializeNotes(resultObj.optJSONArray("Notes"));
		return output;
	}
}
