package com.garmedor.taskforce.serializations;

import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.Note;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's tags on the wire: {"Id","Name","Description","Type","Position"}.
 */
public class NoteSerializer {

	public static void serializeNote(JsonWriter writer, Note note) {
		writer.beginObject();
		writer.name("Id").value(note.id);
		writer.name("Name").value(note.name);
		writer.name("Description").value(note.description);
		writer.name("Type").value(note.type);
		writer.name("Position").value(note.position);
		writer.endObject();
	}

	/**
	 * The whole new list of the user's tags, {"Notes":[..]} in list order: tags left out are
	 * deleted, new ones (with an empty id) added, and the rest updated.
	 */
	public static void serializeNotesWithUpdateNotes(JsonWriter writer, List<Note> notes) {
		writer.beginObject();
		writer.name("Notes");
		writer.beginArray();
		if (notes != null) {
			for (Note note : notes) {
				serializeNote(writer, note);
			}
		}
		writer.endArray();
		writer.endObject();
	}

	public static Note deserializeNote(JSONObject json) {
		Note note = new Note();
		note.id = JsonUtility.optGuid(json, "Id");
		note.name = json.optString("Name");
		note.description = json.optString("Description");
		note.type = json.optInt("Type");
		note.position = json.optInt("Position");
		return note;
	}

	/**
	 * Null or an empty array gives an empty list; entries that are not objects are skipped.
	 */
	public static ArrayList<Note> deserializeNotes(JSONArray jsonArray) {
		ArrayList<Note> notes = new ArrayList<Note>();
		if (jsonArray == null) {
			return notes;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				notes.add(deserializeNote(json));
			}
		}
		return notes;
	}
}
