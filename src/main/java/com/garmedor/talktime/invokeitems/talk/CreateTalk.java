package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.TalkEntity;

import org.json.JSONObject;

/**
 * Starts a talk with its participants. The service answers the new talk's id and the picture it
 * made for it: {"Code","Description","TalkId","TalkImageId"}.
 */
public class CreateTalk extends HttpInvokeItem {

    public CreateTalk(TalkEntity talk) {
        setRelativeUrl("Talks/Add");
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        TalkEntity.serialize(writer, talk);
        setRequestBody(writer.close());
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        Result result = new Result();
        result.code = json.optInt("Code");
        result.description = json.optString("Description");
        result.talkId = JsonUtility.optGuid(json, "TalkId");
        result.talkImageId = JsonUtility.optGuid(json, "TalkImageId");
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public Guid talkId;
        public Guid talkImageId;
    }
}
