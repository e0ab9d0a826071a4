package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.GroupMessageParam;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages of several talks, each newer than its own timestamp, oldest first, with the
 * user's unread count of each talk and the earliest unread message that mentions the user. Sends [{"TalkId","Timestamp"}..]; the service answers
 * {"Code","Description","GroupMessages":[{"TalkId","UnreadCount","EarliestAtMeMessageId",
 * "Messages":[..]}..]}.
 */
public class GetGroupMessages extends HttpInvokeItem {

    public GetGroupMessages(Guid userId, ArrayList<GroupMessageParam> groupMessageParams) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/Messages/Fetch", userId));
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        writer.beginArray();
        if (groupMessageParams != null) {
            for (GroupMessageParam param : groupMessageParams) {
                writer.beginObject();
                writer.name("TalkId").value(param.talkId);
                writer.name("Timestamp").value(param.timestamp);
                writer.endObject();
            }
        }
        writer.endArray();
        setRequestBody(writer.close());
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        Result result = new Result();
        result.code = json.optInt("Code");
        result.description = json.optString("Description");
        JSONArray groups = json.optJSONArray("GroupMessages");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                GroupMessages groupMessages = new GroupMessages();
                groupMessages.talkId = JsonUtility.optGuid(group, "TalkId");
                groupMessages.unreadCount = group.optInt("UnreadCount");
                Guid earliestAtMeMessageId = JsonUtility.optGuid(group, "EarliestAtMeMessageId");
                groupMessages.earliestAtMeMessageId = Guid.isNullOrEmpty(earliestAtMeMessageId) ? null : earliestAtMeMessageId;
                groupMessages.messages = MessageSerializer.DeserializeServiceMessages(group.optJSONArray("Messages"));
                result.groupMessagesList.add(groupMessages);
            }
        }
        return result;
    }

    public static class GroupMessages {
        public Guid talkId;
        public int unreadCount;
        /**
         * The earliest unread message that mentions the user, null when none does.
         */
        public Guid earliestAtMeMessageId;
        public ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public ArrayList<GroupMessages> groupMessagesList = new ArrayList<GroupMessages>();
        /**
         * The time (UTC) of the newest message fetched, to mark the talk read by; set by the
         * caller.
         */
        public String timestamp;
    }
}
