package com.garmedor.talktime.invokeitems.message;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.serializations.MessageFormat;
import com.garmedor.talktime.serializations.MessageSerializer;

import java.util.Date;

import org.json.JSONObject;

/**
 * Posts a message written on this device to its talk. The service answers with the id and time
 * (UTC) it stored the message under: {"Code","Description","MessageId","CreatedTime"}. Codes -30,
 * -31 and -32 refuse the message.
 */
public class CreateMessage extends HttpInvokeItem {

    public CreateMessage(Guid talkId, MessageEntity message) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Messages/Add", talkId));
        setMethod("POST");
        MessageFormat format = new MessageFormat();
        format.recallStatus = false;
        format.createdDate = false;
        JsonWriter writer = new JsonWriter();
        MessageSerializer.SerializeMessage(writer, message, format);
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
        result.messageId = JsonUtility.optGuid(json, "MessageId");
        if (!json.isNull("CreatedTime")) {
            result.createdTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(json.optString("CreatedTime")));
        }
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public Guid messageId;
        /**
         * Local time; null when the service gave none.
         */
        public Date createdTime;
    }
}
