package com.garmedor.talktime.entity;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A talk: its name and kind, the participants, the newest message and how the signed-in user
 * keeps it (UserTalk: the talk's picture; unread count, pinned time, notifications, the earliest
 * message that mentions the user). lastMessageText, lastMessageDate and lastMessageSendStatus are
 * the stored summary of the newest message that the talk list shows; syncCount is the number of
 * messages the service holds for the user since the last read; temporaryName is the name shown
 * for a group that has none of its own.
 *
 * On the wire: {"Id","Name","Type","CreatedDate","Participants":[..],"LastMessage":{message},
 * "UserTalk":{"Image","UnreadCount","SyncCount","PinnedTime","NeedNotification",
 * "EarliestAtMeMessageId"}}, the times in UTC.
 *
 * As a comparator it puts talks in the order the talk list shows them: the pinned ones first, the
 * latest pinned on top, then the others by their latest activity (the newest message, or the
 * creation of a talk without one), newest first.
 */
public class TalkEntity implements Comparator<TalkEntity> {

    /**
     * The signed-in user's view of the talk: the picture shown for it.
     */
    public static final String NOT_PINNED_TIME = "1900-01-01 00:00:00.000";

    public static class UserTalkEntity {
        public Guid Image = Guid.empty;
    }

    public Guid Id;
    public String Name = "";
    public TalkType Type = TalkType.OneToOne;
    public Date CreatedDate;
    public ArrayList<TalkParticipantEntity> Participants = new ArrayList<TalkParticipantEntity>();
    public UserTalkEntity UserTalk = new UserTalkEntity();

    public MessageEntity lastMessage;
    public Guid lastMessageId;
    public String lastMessageText = "";
    public Date lastMessageDate;
    public MessageSendStatus lastMessageSendStatus = MessageSendStatus.Sent;

    public int unreadCount;
    public int syncCount;
    public boolean isNeedNotifications = true;
    public Date pinnedTime;
    public Guid earliestAtMeMessageId;
    public String temporaryName;

    /**
     * Writes what a new talk needs: its name, type, creation time and participants.
     */
    public static void serialize(JsonWriter writer, TalkEntity talk) {
        writer.beginObject();
        writer.name("Name").value(talk.Name == null ? "" : talk.Name);
        writer.name("Type").value((talk.Type == null ? TalkType.OneToOne : talk.Type).toInt());
        writer.name("CreatedDate").value(DateTimeUtility.convertLocalToUtc(talk.CreatedDate));
        writer.name("Participants");
        TalkParticipantEntity.serialize(writer, talk.Participants);
        writer.endObject();
    }

    /**
     * Reads a talk the service sent, its times turned into local ones; null for a null object.
     */
    public static TalkEntity deserialize(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        TalkEntity talk = new TalkEntity();
        talk.Id = JsonUtility.optGuid(json, "Id");
        talk.Name = json.isNull("Name") ? "" : json.optString("Name");
        talk.Type = TalkType.valueOf(json.optInt("Type"));
        talk.CreatedDate = utcToLocal(json, "CreatedDate");
        talk.Participants = TalkParticipantEntity.deserialize(json.optJSONArray("Participants"), talk.Id);
        JSONObject lastMessage = json.optJSONObject("LastMessage");
        if (lastMessage != null) {
            talk.lastMessage = MessageSerializer.DeserializeMessage(lastMessage);
            talk.lastMessage.CreatedDate = DateTimeUtility.convertUtcToLocal(talk.lastMessage.CreatedDate);
            talk.lastMessageId = talk.lastMessage.Id;
            talk.lastMessageText = talk.lastMessage.Text;
            talk.lastMessageDate = talk.lastMessage.CreatedDate;
        }
        JSONObject userTalk = json.optJSONObject("UserTalk");
        if (userTalk != null) {
            talk.UserTalk.Image = JsonUtility.optGuid(userTalk, "Image");
            talk.unreadCount = userTalk.optInt("UnreadCount");
            talk.syncCount = userTalk.optInt("SyncCount", talk.unreadCount);
            Date pinnedTime = utcToLocal(userTalk, "PinnedTime");
            talk.pinnedTime = isPinnedTime(userTalk.optString("PinnedTime")) ? pinnedTime : null;
            talk.isNeedNotifications = userTalk.optBoolean("NeedNotification", true);
            Guid earliestAtMeMessageId = JsonUtility.optGuid(userTalk, "EarliestAtMeMessageId");
            talk.earliestAtMeMessageId = Guid.isNullOrEmpty(earliestAtMeMessageId) ? null : earliestAtMeMessageId;
        }
        return talk;
    }

    /**
     * Whether a pinned time the service gave ("yyyy-MM-dd HH:mm:ss.SSS", UTC) marks a pinned talk:
     * one later than 1900-01-01, the time of a talk never pinned.
     */
    public static boolean isPinnedTime(String pinnedTime) {
        Date date = DateTimeUtility.covertStringToDate(pinnedTime);
        return date != null && date.after(DateTimeUtility.covertStringToDate(NOT_PINNED_TIME));
    }

    @Override
    public int compare(TalkEntity first, TalkEntity second) {
        if ((first.pinnedTime == null) != (second.pinnedTime == null)) {
            return first.pinnedTime != null ? -1 : 1;
        }
        if (first.pinnedTime != null) {
            int byPinned = second.pinnedTime.compareTo(first.pinnedTime);
            if (byPinned != 0) {
                return byPinned;
            }
        }
        Date firstActivity = first.getLatestActivity();
        Date secondActivity = second.getLatestActivity();
        if (firstActivity == null || secondActivity == null) {
            return firstActivity == secondActivity ? 0 : (firstActivity == null ? 1 : -1);
        }
        return secondActivity.compareTo(firstActivity);
    }

    private Date getLatestActivity() {
        return lastMessageDate != null ? lastMessageDate : CreatedDate;
    }

    private static Date utcToLocal(JSONObject json, String name) {
        return json.isNull(name) ? null : DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(json.optString(name)));
    }
}
