/*
 * GET request for a single footprint by id. Code and description are always read. The "Footprint"
 * object is parsed by FootprintsSerializer only when the code is 0.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.serialization.FootprintsSerializer;

import org.json.JSONObject;

public class GetUserFootprint extends HttpInvokeItem {
    public class Result {
        public int code;
        public String description;
        public Footprint footprint;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public GetUserFootprint(Guid footprintId) {
        String url = "/Footprints/{0}";
        String relativeUrl = UrlUtility.format(url, footprintId);
        setRelativeUrl(relativeUrl);
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String body) throws  Exception {
        JSONObject jsonObject = new JSONObject(body);
        Result result = new Result();

        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        // On a nonzero code, footprint stays null. Callers should check code before they use it.
        if (result.code == 0) {
            JSONObject footprintObject = jsonObject.optJSONObject("Footprint");
            result.footprint = FootprintsSerializer.parseFootprint(footprintObject);
        }

        return result;
    }
}
