/*
 * Changes one participant's status on a wish through a POST with an empty body. The role and the
 * status travel in the path as their toInt values. The response is read into a Result that holds a
 * code, the wish's resulting status and its new timestamp.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishParticipantStatus;
import mimeno.wishingwell.model.WishStatus;

import java.util.Date;

import org.json.JSONObject;

public class UpdateParticipantStatus extends HttpInvokeItem
{
	public UpdateParticipantStatus(Guid wishId, WishParticipantRole role, 
			Guid userId, WishParticipantStatus status)
	{
		final String pattern = "/Wishes/{0}/Participants/{1}/{2}/UpdateStatus/{3}";
		
		// Both role and status must not be null, since toInt is called on each.
		String url = UrlUtility.format(
				pattern, wishId, role.toInt(), userId, status.toInt());
		this.setRelativeUrl(url);
		this.setMethod("POST");
		this.setRequestBody("");
	}

    public UpdateParticipantStatus.Result getOutput()
    {
        return (UpdateParticipantStatus.Result)this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception
    {
        // The body must be a JSON object; missing fields fall back to optInt's 0 and optString's
        // empty string.
        JSONObject jsonResult = new JSONObject(responseBody);
        
        Result result = new Result();
        result.code = jsonResult.optInt("Code");
        // A missing "WishStatus" becomes WishStatus.valueOf(0).
        result.wishStatus = WishStatus.valueOf(jsonResult.optInt("WishStatus"));
        // The timestamp is parsed as sent, with no UTC-to-local conversion, unlike
        // UpdateWishStatus.
        result.wishTimestamp = DateTimeUtility.covertStringToDate(jsonResult.optString("WishTimestamp"));
        
        return result;
    }

	/**
	 * Holds the server's code, the wish status after the change and the wish timestamp.
	 */
	public class Result extends HttpInvokeItemStandardOutput
	{
		public int code;
		public WishStatus wishStatus;
		public Date wishTimestamp;
	}
}
