package com.garmedor.talktime.invokeitems.talk;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.garmedor.talktime.entity.TalkEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's talks whose name, participants or messages hold the keyword, each with the newest
 * message that holds it as its last message: {"Code","Description","Talks":[{talk}..]}.
 */
public class TalkSearch extends HttpInvokeItem {

    public TalkSearch(String keyWord) {
        setRelativeUrl(UrlUtility.format("Talks/Search?keyword={0}", keyWord));
        setMethod("GET");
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
        JSONArray talks = json.optJSONArray("Talks");
        if (talks != null) {
            for (int i = 0; i < talks.length(); i++) {
                result.searchResults.add(TalkEntity.deserialize(talks.getJSONObject(i)));
            }
        }
        return result;
    }

    public static class Result {
        public long code = -1000;
        public String description = "";
        public ArrayList<TalkEntity> searchResults = new ArrayList<TalkEntity>();
    }
}
