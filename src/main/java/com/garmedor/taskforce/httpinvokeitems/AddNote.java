package com.garmedor.taskforce.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.Note;
import com.garmedor.taskforce.serializations.NoteSerializer;

import org.json.JSONObject;

/**
 * Adds a tag to the user's tags. The server refuses a name that is empty (-3), already taken
 * (-2), holds characters a tag cannot (-4) or is the star's (-5); on success (0) the note gets the
 * id the server gave it.
 */
public class AddNote extends HttpInvokeItem {
	private final Note note;

	public AddNote(Guid userId, Note note) {
		this.note = note;
		String requestUri = UrlUtility.format("Users/{0}/Notes/Add", userId);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		JsonWriter writer = new JsonWriter();
		NoteSerializer.serializeNote(writer, note);
		this.setRequestBody(writer.close());
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result {
		public int code;
		public String description = "";
		public Guid noteId;
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optInt("Code");
		output.description = resultObj.optString("Description");
		output.noteId = JsonUtility.optGuid(resultObj, "NoteId");
		if (output.code == 0 && !Guid.isNullOrEmpty(output.noteId)) {
			note.id = output.noteId;
		}
		return output;
	}
}
