/*
 * Issues a GET for per-role counts of the wishes a user participates in, filtered by a set of wish
 * statuses and an archived flag. The constructor joins the status codes into one query value and
 * leaves closedTimeSplitter empty. deserializeResult reads Code and Description, and only when
 * Code is 0 it converts the ParticipatedWishCounts array element by element. Each element goes
 * through deserializeParticipatedWishCount. getOutput casts the stored Result back.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.wishingwell.model.ParticipatedWishCount;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetParticipatedWishCounts extends HttpInvokeItem {
    public GetParticipatedWishCounts(Guid userId, List<WishStatus> wishStatusCombination, boolean isArchived) {
        String formatUrl = "Users/{0}/ParticipatedWishCounts?wishStatusCombination={1}&isArchived={2}&closedTimeSplitter=";
        StringBuilder wishStatusBuilder = new StringBuilder();
        // Status codes are joined with '|', with the separator added before every code except the
        // first. For example, codes 1, 2 and 4 give "1|2|4". A null or empty list gives an empty
        // parameter.
        boolean noFirst = false;
        if (null != wishStatusCombination && !wishStatusCombination.isEmpty()) {
            for (WishStatus wishStatus : wishStatusCombination) {
                if (noFirst) {
                    wishStatusBuilder.append('|');
                }
                wishStatusBuilder.append(wishStatus.toInt());
                noFirst = true;
            }
        }

        // isArchived is sent as the literal text "true" or "false".
        String url = UrlUtility.format(formatUrl, userId, wishStatusBuilder.toString(), String.valueOf(isArchived));
        setRelativeUrl(url);
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
        Result result = new Result();
        result.code=jsonObject.optInt("Code");
        result.description=jsonObject.optString("Description");
        // participatedWishCounts stays null unless the reply's code is 0.
        if(0L==result.code){
            JSONArray array=jsonObject.optJSONArray("ParticipatedWishCounts");
            result.participatedWishCounts=deserializeParticipatedWishCounts(array);
        }
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    private List<ParticipatedWishCount> deserializeParticipatedWishCounts(JSONArray jsonArray) {
        List<ParticipatedWishCount> participatedWishCountList=new ArrayList<ParticipatedWishCount>();
        // Elements are converted in array order, so the list keeps the server's order.
        for (int i=0;i<jsonArray.length();i++)
        {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ParticipatedWishCount participatedWishCount = deserializeParticipatedWishCount(jsonObject);
            participatedWishCountList.add(participatedWishCount);
        }

        return  participatedWishCountList;
    }


    private ParticipatedWishCount deserializeParticipatedWishCount(JSONObject jsonObject) {
        ParticipatedWishCount participatedWishCount =new ParticipatedWishCount();
        // Count and UnreadLogCount fill the archived-prefixed fields as named.
        participatedWishCount.archivedCount =jsonObject.optInt("Count");
        participatedWishCount.archivedUnreadCount=jsonObject.optInt("UnreadLogCount");
        // The last unread log time is parsed as a UTC string and stored in local time.
        participatedWishCount.archivedLastLogCreatedTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(jsonObject.optString("LastUnreadLogCreatedTime")));
        // The role is rebuilt from its integer code.
        participatedWishCount.role=WishParticipantRole.valueOf(jsonObject.optInt("Role"));
        return  participatedWishCount;
    }

    public class Result extends HttpInvokeItemStandardOutput {
        public List<ParticipatedWishCount> participatedWishCounts;
    }
}
