/*
 * Builds a request for the footprints visible to one user, limited to a created-time window and a
 * page, and turns the JSON reply into a Result. The constructor fixes the relative URL and chooses
 * GET or POST. When a filter user is given, the same URL is posted with a body naming that one
 * user. The base class then hands the reply text to deserializeResult, and getOutput returns the
 * object it produced, cast to Result.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.serialization.FootprintsSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserVisibleFootprints extends HttpInvokeItem {
	/**
	 * Casts the object the base class stored, which deserializeResult creates as a Result.
	 */
	public Result getOutput() {
		return (Result) super.getResultObject();
	}
	
	public GetUserVisibleFootprints(Guid userId, Guid filterUserId, Date beginCreateTime,
			Date endCreateTime, int start, int count, boolean includingCounts) {	
		// Both time bounds are converted from local time to UTC before formatting, so callers pass
		// local dates.
		String url = UrlUtility.format("/Users/{0}/VisibleFootprints?beginCreatedTime={1}&endCreatedTime={2}&start={3}&count={4}&includingCounts={5}",
				userId,
				DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginCreateTime)),
				DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endCreateTime)),
				start,
				count,
				includingCounts);
		super.setRelativeUrl(url);

		// A null or empty filter id sends a plain GET. Otherwise the body is
		// {"UserIds":[filterUserId]}, holding exactly one id.
		if(Guid.isNullOrEmpty(filterUserId)){
			super.setMethod("GET");
		}
		else {
			JsonWriter writer = new JsonWriter();
			writer.beginObject();
			writer.name("UserIds").beginArray();
			writer.value(filterUserId);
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
		
		// Counts, user ids and footprints are read only when Code is 0. On any other code they
		// keep their defaults: zero counts, an empty TotalUserIds list and null footprints.
		if(result.code == 0) {
		result.totalCount = jobj.optInt("TotalCount");
		result.membersCount = jobj.optInt("MembersCount");
		JSONArray jArray = jobj.optJSONArray("TotalUserIds");
		if(jArray != null) {
			int length = jArray.length();
			for(int i = 0;i<length;i++) {
				String userId = jArray.optString(i);
				// Each array entry is read as a string and turned into a Guid by
				// JsonUtility.optGuid, giving one id per entry in reply order.
				result.TotalUserIds.add(JsonUtility.optGuid(userId));
			}
		}
		
		result.footprints = FootprintsSerializer.parseFootprints(jobj.optJSONArray("Footprints"));
		}
		
		return result;
	}

	public class Result {
		public int totalCount;
        public ArrayList<Guid> TotalUserIds = new ArrayList<Guid>();
        public int membersCount;
        public List<Footprint> footprints;
        
        public int code;
        public String description;
	}
}
