/*
 * Fetches one page of a wish's log attachments, with start, count and timestamp passed in the
 * query string. When the caller supplies a JsonWriter with non-empty text, the request becomes a
 * POST carrying that text as its body. Otherwise no method or body is set here. deserializeResult
 * builds a Result whose attachment list is filled through Attachment.deserializeAttachment.
 */
package mimeno.wishingwell.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchAttachments extends HttpInvokeItem {
    public class Result {
        public int code;
        public String description;
        public ArrayList<Attachment> attachments;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public FetchAttachments(Guid wishId, int start, int count, String queryDate, JsonWriter writer) {
        String pattern = "Wishes/{0}/Logs/FetchAttachments?start={1}&count={2}&timestamp={3}";
        // Placeholders {0} to {3} take wishId, start, count and queryDate in that order. For
        // example, start 20 and count 10 request the third page of ten.
        this.setRelativeUrl(UrlUtility.format(pattern, wishId, start, count, queryDate));

        // The POST method and body are set only when a writer is given and its close() text is
        // non-empty.
        if (writer != null && !TextUtils.isEmpty(writer.close())) {
            this.setMethod("POST");
            this.setRequestBody(writer.close());
        }

    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {

        JSONObject jo = new JSONObject(responseBody);

        Result result = new Result();
        result.code = jo.optInt("Code");
        result.description = jo.optString("description");
        // The list is created before parsing, so it is empty rather than null when
        // WishLogAttachments is absent or empty.
        result.attachments = new ArrayList<Attachment>();

        if (jo.has("WishLogAttachments")) {
            JSONArray jsonArray = jo.optJSONArray("WishLogAttachments");

            if (null != jsonArray) {
                int len = jsonArray.length();
                if (len > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject attachmentJson = jsonArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, not turned into
                        // attachments.
                        if (null != attachmentJson) {
                            Attachment att = Attachment.deserializeAttachment(attachmentJson);
                            result.attachments.add(att);
                        }
                    }
                }

            }
        }

        return result;
    }
}
