/*
 * GET request for the footprint shares of the given provider user. It parses the response
 * "FootprintShares" array into a Result that holds parallel id lists, ShareUser objects and a
 * target-user-to-share-Id map. getOutput returns that Result after the request has completed.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.footprintgraph.entity.ShareUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFootprintShares extends HttpInvokeItem {
    /**
     * Same shape as CreateFootprintShares.Result: four views of the same share entries.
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

    public GetFootprintShares(Guid providerUserId) {
        // The provider user id is placed in the {0} path segment. There is no request body.
        String url = UrlUtility.format("/Users/{0}/FootprintShares", providerUserId);
        setRelativeUrl(url);
        setMethod("GET");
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
            result.targetUserIds.add(JsonUtility.optGuid(tmpObj, "TargetUserId"));
            result.targetsShareUserIds.add(JsonUtility.optGuid(tmpObj, "Id"));

            shareUser.targetUserId = JsonUtility.optGuid(tmpObj, "TargetUserId");
            shareUser.targetsShareUserId = JsonUtility.optGuid(tmpObj, "Id");
            result.shareUsers.add(shareUser);

            // A repeated TargetUserId keeps only its last Id in the map, while the lists keep
            // every entry.
            result.hashMap.put(shareUser.targetUserId, shareUser.targetsShareUserId);

        }
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
