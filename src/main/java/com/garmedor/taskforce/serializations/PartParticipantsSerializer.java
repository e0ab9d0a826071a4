package com.garmedor.taskforce.serializations;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.PartParticipant;
import com.garmedor.taskforce.entity.Participant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owners and assignees on the wire: {"OwnerUserIds":[..],"AssigneeUserIds":[..]}, and for the
 * tasks a user took part in [{"TaskId","Participants":{..}}].
 */
public class PartParticipantsSerializer {

	public static String serializeParticipants(Participant participant) {
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("OwnerUserIds");
		writeIds(writer, participant == null ? null : participant.ownerUserIds);
		writer.name("AssigneeUserIds");
		writeIds(writer, participant == null ? null : participant.assigneeUserIds);
		writer.endObject();
		return writer.close();
	}

	public static Participant deserializeParticipants(JSONObject json) {
		Participant participant = new Participant();
		if (json != null) {
			participant.ownerUserIds = readIds(json.optJSONArray("OwnerUserIds"));
			participant.assigneeUserIds = readIds(json.optJSONArray("AssigneeUserIds"));
		}
		return participant;
	}

	public static List<PartParticipant> deserializePartParticipants(JSONArray jsonArray) {
		List<PartParticipant> partParticipants = new ArrayList<PartParticipant>();
		if (jsonArray == null) {
			return partParticipants;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				PartParticipant partParticipant = new PartParticipant();
				partParticipant.taskId = JsonUtility.optGuid(json, "TaskId");
				partParticipant.participants = deserializeParticipants(json.optJSONObject("Participants"));
				partParticipants.add(partParticipant);
			}
		}
		return partParticipants;
	}

	private static void writeIds(JsonWriter writer, List<Guid> ids) {
		writer.beginArray();
		if (ids != null) {
			for (Guid id : ids) {
				writer.value(id);
			}
		}
		writer.endArray();
	}

	private static List<Guid> readIds(JSONArray jsonArray) {
		List<Guid> ids = new ArrayList<Guid>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				Guid id = JsonUtility.optGuid(jsonArray.optString(i));
				if (!Guid.isNullOrEmpty(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
}
