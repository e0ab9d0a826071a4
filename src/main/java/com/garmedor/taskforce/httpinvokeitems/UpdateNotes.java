/*
 * Posts a user's list of notes to the notes update endpoint, with the body written by
 * NoteSerializer, and reads back a result code and the counts of notes added, updated and deleted.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.serializations.NoteSerializer;

import java.util.List;

import org.json.JSONObject;

public class UpdateNotes extends HttpInvokeItem{
	/**
	 * A non-static inner class whose counts default to 0; it is only created in deserializeResult.
	 */
	public class Result{
		public int code;
		public int addedCount;
		public int updatedCount;
		public int deletedCount;
	}
	
	public UpdateNotes(Guid userId, List<Note> notes) {
		String requestUriFormat = "/Users/{0}/Notes/Update";
		String requestUri = UrlUtility.format(requestUriFormat, userId);
		this.setRelativeUrl(requestUri);
		JsonWriter jw = new JsonWriter();
		NoteSerializer.serializeNotesWithUpdateNotes(jw, notes);
		this.setRequestBody(jw.close());
		this.setMethod("POST");
	}
	
	public Result getOutput() {
		return (Result)this.getResultObject();
	}
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject resultJsonObj = new JSONObject(resultString);
		
		Result result = new Result();
		// optInt gives 0 for a missing key, so a missing count cannot be told apart from a real
		// zero.
		result.code = resultJsonObj.optInt("Code");
		result.addedCount = resultJsonObj.optInt("AddedCount");
		result.updatedCount = resultJsonObj.optInt("UpdatedCount");
		result.deletedCount = resultJsonObj.optInt("DeletedCount");
		return result;
	}
	
}
