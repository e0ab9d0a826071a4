/*
 * GET request for one user's footprints within a local-time range, with paging. deserializeResult
 * reads the code and description. On code 0 it parses the "Footprints" array through
 * FootprintsSerializer and optionally reads TotalCount. getOutput returns the parsed Result.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.serialization.FootprintsSerializer;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserFootprints extends HttpInvokeItem {
    public class Result {
        public int code;
        public String description;
        public int totalCount;
        public List<Footprint> footprints;
    }

    /**
     * Kept from the constructor so that deserializeResult reads TotalCount only when counts were
     * requested in the query.
     */
    private boolean includingCounts;

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public GetUserFootprints(Guid userId, Date beginCreateTime, Date endCreateTime, int start, int count, boolean includingCounts) {
        this.includingCounts = includingCounts;
        String url = "/Users/{0}/Footprints?beginCreatedTime={1}&endCreatedTime={2}&start={3}&count={4}&includingCounts={5}";

        // Both dates are converted from local time to UTC before formatting. includingCounts is
        // also sent as query argument {5}.
        String relativeUrl = UrlUtility.format(url, userId
                , DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginCreateTime))
                , DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endCreateTime))
                , start, count, includingCounts);
        setRelativeUrl(relativeUrl);
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject jsonObject = new JSONObject(responseBody);
        Result result = new Result();

        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");
        if (result.code == 0) {
            // When counts were not requested, totalCount stays 0 even if the response contains
            // TotalCount.
            if (this.includingCounts) {
                result.totalCount = jsonObject.optInt("TotalCount");
            }
            JSONArray footprints = jsonObject.optJSONArray("Footprints");
            // Parsing of the array is left to FootprintsSerializer. On a nonzero code, footprints
            // stays null.
            result.footprints = FootprintsSerializer.parseFootprints(footprints);
        }

        return result;
    }
}
