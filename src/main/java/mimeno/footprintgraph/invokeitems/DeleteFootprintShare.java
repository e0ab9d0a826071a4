/*
 * POST request that deletes footprint shares by their Ids. The Ids are sent in the body.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import java.util.ArrayList;

public class DeleteFootprintShare extends HttpInvokeItem {

    public DeleteFootprintShare(ArrayList<Guid> delIds) {
        // The path segment is filled with Guid.empty. The ids to delete are carried only in the
        // body.
        String url = UrlUtility.format("/FootprintShares/{0}/Delete", Guid.empty);
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("FootprintShareIds").beginArray();

        for (Guid id : delIds) {
            // The ids are written as a bare array of values, not as objects.
            jsonWriter.value(id);
        }

        jsonWriter.endArray();
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
        setMethod("POST");
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }

}
