/*
 * Reads one user's unread summary with a GET on that user's path. When Code is 0, the
 * "UnreadSummary" object is re-serialised to text and mapped by fastjson into an UnreadSummary
 * stored under the same key; otherwise only the code is set.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.entity.UnreadSummary;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

public class GetUnreadSummaryInvokeItem extends BaseHttpInvokeItem {
    public GetUnreadSummaryInvokeItem(Guid userId){
        super("GET","Users/{0}/UnreadSummary",userId);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json, RequestResult result) throws Exception {
        result.code = json.optInt("Code");
        if (result.code == 0L) {
            JSONObject unreadSummary = json.optJSONObject("UnreadSummary");
            result.result.put("UnreadSummary", JSON.parseObject(unreadSummary.toString(), UnreadSummary.class));
        }

        return result;
    }
}
