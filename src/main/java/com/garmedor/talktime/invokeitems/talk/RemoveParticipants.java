package com.garmedor.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.garmedor.talktime.entity.TalkParticipantEntity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Takes users out of a group talk (the user themself, to leave it): sends [{"UserId","Role"}..]; the service answers {"Code","Description"}, code -50 when one
 * of them is not the user's colleague and -60 when the user may not change the participants.
 */
public class RemoveParticipants extends HttpInvokeItem {

    public RemoveParticipants(Guid talkId, ArrayList<TalkParticipantEntity> participants) {
        setRelativeUrl(UrlUtility.format("Talks/{0}/Participants/Remove", talkId));
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        TalkParticipantEntity.serialize(writer, participants);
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
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
    }
}
