/*
 * GET request for the footprints in which a user was tagged, within a time range, with paging and
 * an optional total count. It hands the parsed response JSON to UserAtedFootpritnsSerializer and
 * returns a UserAtedFootprints object.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.footprintgraph.entity.UserAtedFootprints;
import mimeno.footprintgraph.serialization.UserAtedFootpritnsSerializer;

import java.util.Date;

import org.json.JSONObject;

public class GetUserAtedFootprints extends HttpInvokeItem {

	public UserAtedFootprints getOutput() {
		return (UserAtedFootprints) getResultObject();
	}

	public GetUserAtedFootprints(Guid userId, Date beginCreatedTime,
			Date endCreateTime, int start, int count, boolean includingCounts) {
		String url = "/Users/{0}/Ated/Footprints?beginCreatedTime={1}&endCreatedTime={2}&start={3}&count={4}&includingCounts={5}";

		// Both dates are converted from local time to UTC before formatting. The other arguments
		// fill {3} to {5} by position.
		String relativeUrl = UrlUtility
				.format(url,
						userId,
						DateTimeUtility
								.getDateTimeString(DateTimeUtility
										.convertLocalToUtc(beginCreatedTime)),
						DateTimeUtility
								.getDateTimeString(DateTimeUtility
										.convertLocalToUtc(endCreateTime)),
						start, count, includingCounts);
		setRelativeUrl(relativeUrl);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = new JSONObject(body);

		// Parsing of the code and the entries is left entirely to the serializer; this class adds
		// no check on the code.
		return UserAtedFootpritnsSerializer.parseUserAtedFootprints(jsonObject);
	}
}
