package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the attachments sent in a talk, newest first, as of queryDate, each with the
 * message that carried it. A writer holding a filter such as {"MimeTypes":[..]} narrows them and
 * makes the request a POST. The service answers {"Code","Description","Attachments":[{attachment,
 * "MessageId"}..]}.
 */
public class FetchAttachments extends HttpInvokeItem {

    public FetchAttachments(Guid talkId, int start, int count, String queryDate, JsonWriter writer) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Messages/FetchAttachments?start={1}&count={2}&timestamp={3}", talkId,
                String.valueOf(start), String.valueOf(count), queryDate));
        setMethod("GET");
        if (writer != null) {
            String filter = writer.close();
            if (!TextUtils.isEmpty(filter)) {
                setMethod("POST");
                setRequestBody(filter);
            }
        }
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
        JSONArray attachments = json.optJSONArray("Attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject item = attachments.optJSONObject(i);
                if (item != null) {
                    Attachment attachment = Attachment.deserializeAttachment(item);
                    attachment.MessageId = JsonUtility.optGuid(item, "MessageId");
                    result.attachments.add(attachment);
                }
            }
        }
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    }
}
