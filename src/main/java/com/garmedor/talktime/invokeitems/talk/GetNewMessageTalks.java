package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The talks holding messages the user has not read: {"Code","Description","TalkIds":[..]}. The
 * output is the list of ids.
 */
public class GetNewMessageTalks extends HttpInvokeItem {

    public GetNewMessageTalks(Guid userId) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/Unread", userId));
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        ArrayList<Guid> talkIds = new ArrayList<Guid>();
        JSONArray ids = new JSONObject(responseBody).optJSONArray("TalkIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                talkIds.add(JsonUtility.optGuid(ids.optString(i)));
            }
        }
        return talkIds;
    }
}
