/*
 * Asks the server to archive, in one call, the wishes a user participates in. The cutoff close
 * time and the participant role go in the query string, and the body is left empty. The reply's
 * Code, Description and ArchivedWishCount fill a Result that getOutput casts back.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.WishParticipantRole;

import java.util.Date;

import org.json.JSONObject;

public class BatchArchiveStatus extends HttpInvokeItem {

    public BatchArchiveStatus(Guid userId, Date endTime, WishParticipantRole role) {
        String formatUrl = "Users/{0}/ParticipatedWishes/BatchArchiveStatus?endClosedTime={1}&participantRoleCombination={2}";
        // A null endTime becomes an empty endClosedTime parameter. Otherwise the local time is
        // converted to UTC and formatted. The role goes in as its integer code.
        String url = UrlUtility.format(formatUrl, userId, endTime == null ? "" : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endTime))
                , role.toInt());
        setRelativeUrl(url);
        setMethod("POST");
        setRequestBody("");
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject jo = new JSONObject(responseBody);
        Result result = new Result();
        // opt reads give 0 or an empty string when a field is absent, so parsing does not fail on
        // a sparse reply.
        result.code = jo.optInt("Code");
        result.description = jo.optString("Description");
        result.archivedWishCount = jo.optInt("ArchivedWishCount");
        return result;
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
        public int code;

        public String description;

        public int archivedWishCount;
    }
}
