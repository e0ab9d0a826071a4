package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkType;

import org.json.JSONObject;

/**
 * The talk of the given type between the user and another one: {"Code","Description",
 * "Talk":{talk}}; the service answers 404 when there is none.
 */
public class QueryTalk extends HttpInvokeItem {

    public QueryTalk(Guid userId, Guid targetUserId, TalkType talkType) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/With/{1}?type={2}", userId, targetUserId,
                String.valueOf(talkType.toInt())));
        setMethod("GET");
    }

    public TalkEntity getOutput() {
        return (TalkEntity) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        return TalkEntity.deserialize(new JSONObject(responseBody).optJSONObject("Talk"));
    }
}
