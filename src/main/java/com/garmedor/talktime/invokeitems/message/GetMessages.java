package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The messages of a talk the user has not read yet, newest first, with the service's time of the
 * answer (UTC) to mark them read by: {"Code","Description","Timestamp","Messages":[..]}.
 */
public class GetMessages extends HttpInvokeItem {

    public GetMessages(Guid userId, Guid talkId) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/{1}/Messages/Unread", userId, talkId));
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        Result result = new Result();
        result.code = json.optInt("Code");
        result.description = json.optString("Description");
        result.timestamp = json.optString("Timestamp");
        result.messages = MessageSerializer.DeserializeServiceMessages(json.optJSONArray("Messages"));
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public String timestamp;
        public ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
    }
}
