/*
 * POST request that creates one footprint share for each given user id and parses the created
 * shares from the response. The constructor writes the request body. deserializeResult reads each
 * entry of the "FootprintShares" array and builds a Result. getOutput casts the stored result
 * object back to that Result.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.footprintgraph.entity.ShareUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFootprintShares extends HttpInvokeItem {

    /**
     * Holds the same response data in four forms: parallel lists of target user ids and share Ids,
     * ShareUser objects, and a map from target user to share Id.
     */
    public class Result extends HttpInvokeItemStandardOutput {
        private ArrayList<Guid> targetUserIds = new ArrayList<Guid>();
        private ArrayList<Guid> targetsShareUserIds = new ArrayList<Guid>();

        private ArrayList<ShareUser> shareUsers = new ArrayList<ShareUser>();
        private HashMap<Guid, Guid> hashMap = new HashMap<Guid, Guid>();

        public ArrayList<Guid> getTargetUserIds() {
            return targetUserIds;
        }

        public ArrayList<Guid> getShareUserIds() {
            return targetsShareUserIds;
        }

        public ArrayList<ShareUser> getShareUsers() {
            return shareUsers;
        }

        public HashMap<Guid, Guid> getHashMap() {
            return hashMap;
        }
    }

    /**
     * Each id becomes {"TargetUserId": id} inside the "FootprintShares" array. An empty list sends
     * an empty array.
     */
    public CreateFootprintShares(ArrayList<Guid> userIds) {
        String url = "/FootprintShares/Create";
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("FootprintShares").beginArray();

        for (Guid userId : userIds) {
            jsonWriter.beginObject();
            jsonWriter.name("TargetUserId").value(userId);
            jsonWriter.endObject();
        }

        jsonWriter.endArray();
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
        setMethod("POST");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject jsonObject = new JSONObject(responseBody);
        Result result = new Result();
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");
        JSONArray footPrintSharesArray = jsonObject.optJSONArray("FootprintShares");
        int len = footPrintSharesArray.length();
        ShareUser shareUser;
        for (int i = 0; i < len; i++) {
            shareUser = new ShareUser();
            JSONObject tmpObj = footPrintSharesArray.optJSONObject(i);
            // Index i in targetUserIds, targetsShareUserIds and shareUsers always refers to the
            // same response entry.
            result.targetUserIds.add(JsonUtility.optGuid(tmpObj, "TargetUserId"));
            result.targetsShareUserIds.add(JsonUtility.optGuid(tmpObj, "Id"));

            shareUser.targetUserId = JsonUtility.optGuid(tmpObj, "TargetUserId");
            shareUser.targetsShareUserId = JsonUtility.optGuid(tmpObj, "Id");
            result.shareUsers.add(shareUser);

            // If one TargetUserId appears twice, the later Id replaces the earlier one in the map
            // while the lists keep both. For entries {A,S1} and {A,S2}, each list has 2 items and
            // the map holds only A→S2.
            result.hashMap.put(shareUser.targetUserId, shareUser.targetsShareUserId);

        }
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

}
