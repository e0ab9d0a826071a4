package com.garmedor.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * How many messages the talk held at timestamp, and the service's own time of that count, by
 * which the pages of GetMessageHistoryList are then asked: {"Code","Description","Count",
 * "Timestamp"}. The output maps "count" to an Integer and "timestamp" to a String.
 */
public class GetMessageHistoryCount extends HttpInvokeItem {

    public GetMessageHistoryCount(Guid userId, Guid talkId, String timestamp) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/{1}/Messages/Count?timestamp={2}", userId, talkId, timestamp));
        setMethod("GET");
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getOutput() {
        return (HashMap<String, Object>) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = new JSONObject(responseBody);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("code", json.optInt("Code"));
        result.put("count", json.optInt("Count"));
        result.put("timestamp", json.optString("Timestamp"));
        return result;
    }
}
