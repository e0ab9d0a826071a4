/*
 * Builds a request for the combined footprints of a user and optional filter users, limited to a
 * created-time window, paged and sorted, and parses the JSON reply into a Result. The constructor
 * sets the URL. With no filter ids the request stays a GET; otherwise the same URL is posted with
 * the ids in the body. The base class then passes the reply text to deserializeResult, and
 * getOutput returns that object as a Result.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.entity.Sort;
import mimeno.footprintgraph.serialization.FootprintsSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersFootprints extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) super.getResultObject();
	}
	
	public GetUsersFootprints(Guid userId, List<Guid> filterUserIds, Date beginCreateTime,
			Date endCreateTime, int start, int count, Sort sort) {
		// The time bounds are converted from local time to UTC. The sort value is written through
		// its toString, so a null sort throws NullPointerException here, before any request state
		// is set.
		String url = UrlUtility.format("/Users/{0}/UnionFootprints?beginCreatedTime={1}&endCreatedTime={2}&start={3}&count={4}&sort={5}",
				userId,
				DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginCreateTime)),
				DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endCreateTime)),
				start,
				count,
				sort.toString());
		super.setRelativeUrl(url);
		// A null list and an empty list both mean no filter. Otherwise every id goes into the
		// UserIds array in list order; for example, two ids a and b give {"UserIds":[a,b]}.
		if(filterUserIds == null || filterUserIds.isEmpty()) {
			super.setMethod("GET");
		}
		else {
			JsonWriter writer = new JsonWriter();
			writer.beginObject();
			writer.name("UserIds").beginArray();
			for(Guid filterUserId:filterUserIds){
				writer.value(filterUserId);
			}
			writer.endArray();
			writer.endObject();
			
			super.setRequestBody(writer.close());
			super.setMethod("POST");
		}
	}

    @Override
    protected Object deserializeResult(String resultString) throws Exception {
        JSONObject jobj = new JSONObject(resultString);
        Result result = new Result();
        result.code = jobj.optInt("Code");
        result.description = jobj.optString("Description");

        // A non-zero Code leaves the counts at zero, TotalUserIds empty and footprints null, so
        // callers must check code before reading them.
        if (result.code == 0) {
            result.totalCount = jobj.optInt("TotalCount");
            result.membersCount = jobj.optInt("MembersCount");
            JSONArray jArray = jobj.optJSONArray("TotalUserIds");
            if (jArray != null) {
                int length = jArray.length();
                for (int i = 0; i < length; i++) {
                    String userId = jArray.optString(i);
                    result.TotalUserIds.add(JsonUtility.optGuid(userId));
                }
            }

            // Each entry of the Footprints array becomes a Footprint object, kept in reply order.
            result.footprints = FootprintsSerializer.parseFootprints(jobj.optJSONArray("Footprints"));
        }

        return result;
    }

	/**
	 * Always carries the reply's status code and description. It carries the counts, user ids and
	 * footprints only when code is 0.
	 */
	public class Result {
		public int totalCount;
        public ArrayList<Guid> TotalUserIds = new ArrayList<Guid>();
        public int membersCount;
        public List<Footprint> footprints;
        
        public int code;
        public String description;
	}
}
