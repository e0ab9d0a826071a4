/*
 * Sends a POST that copies log attachments from one wish and collects the ids of the attachments
 * the server added. The request body nests the wish id and its materials JSON under SourceWish.
 * deserializeResult reads Code and Description and turns each entry of AddedAttachments into a
 * Guid.
 */
package mimeno.wishingwell.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyWishLogAttachments extends HttpInvokeItem {

    public CopyWishLogAttachments(Guid newWishId, String jsonMaterial) {
        String url = "/Wishes/{0}/Logs/Attachments/Copy";
        // The path segment is filled with Guid.empty, so the wish is identified only by
        // SourceWish.Id in the body.
        url = UrlUtility.format(url, Guid.empty);
        setRelativeUrl(url);
        setMethod("POST");

        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        writer.name("SourceWish");
        writer.beginObject();
        writer.name("Id").value(newWishId);
        writer.name("MaterialsJson").value(jsonMaterial);
        writer.endObject();
        writer.endObject();

        setRequestBody(writer.close());
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }


    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        Result result = new Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
        result.code = jsonObject.optLong("Code");
        result.description = jsonObject.optString("Description");
        JSONArray jsonArray = jsonObject.optJSONArray("AddedAttachments");

        // When AddedAttachments is absent, the list stays empty.
        if (null != jsonArray) {
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                // Each entry is converted to text, empty strings are skipped, and the rest are
                // parsed as Guid.
                String idStr = jsonArray.opt(i).toString();
                if (!TextUtils.isEmpty(idStr)) {
                    result.AddedAttachments.add(Guid.parse(idStr));
                }
            }
        }

        return result;
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
        public ArrayList<Guid> AddedAttachments;

        /**
         * The list is created in the constructor, so callers always get a list even when nothing
         * was added.
         */
        public Result() {
            AddedAttachments = new ArrayList<Guid>();
        }
    }

}
