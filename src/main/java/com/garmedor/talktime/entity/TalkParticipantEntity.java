package com.garmedor.talktime.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user taking part in a talk, with the part they play in it. On the wire:
 * {"TalkId","UserId","Role"}.
 */
public class TalkParticipantEntity implements Serializable {
    public Guid TalkId;
    public Guid UserId;
    public TalkParticipantRole Role = TalkParticipantRole.Attendee;

    /**
     * Writes [{"UserId","Role"}..]; the talk is named by the request.
     */
    public static void serialize(JsonWriter writer, List<TalkParticipantEntity> participants) {
        writer.beginArray();
        if (participants != null) {
            for (TalkParticipantEntity participant : participants) {
                writer.beginObject();
                writer.name("UserId").value(participant.UserId);
                writer.name("Role").value((participant.Role == null ? TalkParticipantRole.Attendee : participant.Role).toInt());
                writer.endObject();
            }
        }
        writer.endArray();
    }

    /**
     * Reads the participants of the talk talkId; an entry naming no talk belongs to talkId.
     */
    public static ArrayList<TalkParticipantEntity> deserialize(JSONArray array, Guid talkId) {
        ArrayList<TalkParticipantEntity> participants = new ArrayList<TalkParticipantEntity>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                TalkParticipantEntity participant = new TalkParticipantEntity();
                participant.TalkId = JsonUtility.optGuid(json, "TalkId");
                if (Guid.isNullOrEmpty(participant.TalkId)) {
                    participant.TalkId = talkId;
                }
                participant.UserId = JsonUtility.optGuid(json, "UserId");
                participant.Role = TalkParticipantRole.valueOf(json.optInt("Role", TalkParticipantRole.Attendee.toInt()));
                participants.add(participant);
            }
        }
        return participants;
    }
}
