package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.TalkEntity;

import org.json.JSONObject;

/**
 * A talk as the signed-in user has it: {"Code","Description","Talk":{talk}}. The output is the
 * talk, null when the answer holds none.
 */
public class GetTalk extends HttpInvokeItem {

    public GetTalk(Guid talkId) {
        setRelativeUrl(UrlUtility.format("Talks/{0}", talkId));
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
