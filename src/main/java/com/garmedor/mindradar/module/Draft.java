package com.garmedor.mindradar.module;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An answer kept on the device before the sheet is submitted; id is the id of its question.
 */
public class Draft {
	public Guid id;
	public Answer answer;

	public static void serialize(JsonWriter jsonWriter, List<Draft> drafts) {
		jsonWriter.beginArray();
		for (Draft draft : drafts) {
			jsonWriter.beginObject();
			jsonWriter.name("Id").value(draft.id);
			jsonWriter.name("Answer");
			Answer.serialize(jsonWriter, draft.answer);
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}

	public static List<Draft> deserialize(JSONArray json) {
		List<Draft> drafts = new ArrayList<Draft>();
		for (int i = 0; i < json.length(); ++i) {
			JSONObject draftJson = json.optJSONObject(i);
			Draft draft = new Draft();
			draft.id = JsonUtility.optGuid(draftJson, "Id");
			draft.answer = Answer.deserialize(draftJson.optJSONObject("Answer"));
			drafts.add(draft);
		}
		return drafts;
	}
}
