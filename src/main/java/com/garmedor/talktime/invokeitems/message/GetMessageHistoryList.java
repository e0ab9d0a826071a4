package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One page of a talk's messages as they stood at timestamp: count messages from the start-th
 * oldest, newest first. The service answers {"Code","Description","Messages":[..]}.
 */
public class GetMessageHistoryList extends HttpInvokeItem {

    public GetMessageHistoryList(Guid userId, Guid talkId, int start, int count, String timestamp) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/{1}/Messages/History?start={2}&count={3}&timestamp={4}",
                userId, talkId, String.valueOf(start), String.valueOf(count), timestamp));
        setMethod("GET");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<MessageEntity> getOutput() {
        return (ArrayList<MessageEntity>) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        return MessageSerializer.DeserializeServiceMessages(json.optJSONArray("Messages"));
    }
}
