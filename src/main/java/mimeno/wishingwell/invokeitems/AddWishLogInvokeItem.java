/*
 * POSTs a new log entry for a wish and returns the entry's server id and timestamp. The
 * constructor puts wishId into the URL path and writes Text and AttachmentsJson into a fastjson
 * object for the body. deserializeResult reads the reply with org.json, fills a Result with
 * WishLogId and WishTimestamp, and getOutput casts it back.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.wishingwell.model.WishLog;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class AddWishLogInvokeItem extends HttpInvokeItem {

    public AddWishLogInvokeItem(Guid wishId, WishLog log) {
        String url = "Wishes/{0}/Logs/Add";
        // The {0} placeholder is replaced by the wish id.
        url = UrlUtility.format(url, wishId);
        setRelativeUrl(url);
        setMethod("POST");
        JSONObject json = new JSONObject();
        json.put("Text", log.getText());
        json.put("AttachmentsJson", log.getAttachmentsJson());
        setRequestBody(json.toString());
    }

    @Override
    protected Object deserializeResult(String responseBody)
            throws Exception {

        org.json.JSONObject jsonObject = new org.json.JSONObject(responseBody);
        Result result = new Result();
        result.setWishLogId(JsonUtility.optGuid(jsonObject, "WishLogId"));
        // A missing timestamp gives an empty string from optString, which is then passed to the
        // date parser.
        String timeStr = jsonObject.optString("WishTimestamp");
        Date wishTimeUTC = DateTimeUtility.covertStringToDate(timeStr);
        // The server time is read as UTC and stored shifted to local time.
        result.setWishTimestamp(DateTimeUtility.convertUtcToLocal(wishTimeUTC));
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public class Result {
        private Guid WishLogId;
        private Date WishTimestamp;

        public Guid getWishLogId() {
            return WishLogId;
        }

        public void setWishLogId(Guid wishLogId) {
            WishLogId = wishLogId;
        }

        public Date getWishTimestamp() {
            return WishTimestamp;
        }

        public void setWishTimestamp(Date wishTimestamp) {
            WishTimestamp = wishTimestamp;
        }
    }
}
