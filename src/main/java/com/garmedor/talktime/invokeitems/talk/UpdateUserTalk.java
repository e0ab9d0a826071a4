package com.garmedor.talktime.invokeitems.talk;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.TalkEntity;

import org.json.JSONObject;

/**
 * Sets how the user keeps a talk: pinned on top of the list or not, notified of its messages or
 * not. The service answers {"Code","Description","PinnedTime"}, the time (UTC) the talk was pinned
 * at, or that of a talk never pinned when it was unpinned; the output holds it in local time.
 */
public class UpdateUserTalk extends HttpInvokeItem {

    public enum TalkStatusType {
        IsPinned,
        NeedNotification
    }

    public UpdateUserTalk(Guid userId, Guid talkId, TalkStatusType statusType, boolean value) {
        setRelativeUrl(UrlUtility.format("Users/{0}/Talks/{1}/{2}?value={3}", userId, talkId, statusType.name(),
                String.valueOf(value)));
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
        String pinnedTime = json.optString("PinnedTime", TalkEntity.NOT_PINNED_TIME);
        result.PinnedTime = TalkEntity.isPinnedTime(pinnedTime)
                ? DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(pinnedTime)))
                : TalkEntity.NOT_PINNED_TIME;
        return result;
    }

    public static class Result extends HttpInvokeItemStandardOutput {
        /**
         * "yyyy-MM-dd HH:mm:ss.SSS", local time.
         */
        public String PinnedTime;
    }
}
