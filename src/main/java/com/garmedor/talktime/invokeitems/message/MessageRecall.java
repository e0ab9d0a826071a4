package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * Takes back a message the user wrote. The service answers {"Code","Description","LimitMinutes"}:
 * code -1 when the message is older than the LimitMinutes a message may be taken back in.
 */
public class MessageRecall extends HttpInvokeItem {

    public MessageRecall(Guid talkId, Guid messageId) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Messages/{1}/Recall", talkId, messageId));
        setMethod("POST");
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
        result.limitMinutes = json.optInt("LimitMinutes");
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public int limitMinutes;
    }
}
