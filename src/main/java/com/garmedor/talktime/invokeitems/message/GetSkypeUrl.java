package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * A meeting the service sets up for the talk: its address and the address to join it by
 * conference, {"Code","Description","SkypeMeetingUrl","SkypeJoinConferenceUrl"}.
 */
public class GetSkypeUrl extends HttpInvokeItem {

    public GetSkypeUrl(Guid talkId) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/SkypeMeeting", talkId));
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
        result.skypeMeetingUrl = json.optString("SkypeMeetingUrl");
        result.skypeJoinConferenceUrl = json.optString("SkypeJoinConferenceUrl");
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public String skypeMeetingUrl;
        public String skypeJoinConferenceUrl;
    }
}
