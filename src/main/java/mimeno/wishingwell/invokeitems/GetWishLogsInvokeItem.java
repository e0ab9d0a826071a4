/*
 * Requests a page of a wish's log entries through a GET with start, count and a timestamp
 * converted to UTC. deserializeResult walks the JSON array by hand and copies each field into a
 * WishLog. The list is wrapped in a Result.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.model.WishLogType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWishLogsInvokeItem extends HttpInvokeItem
{
	public GetWishLogsInvokeItem.Result getOutput()
	{
		return (GetWishLogsInvokeItem.Result) this.getResultObject();
	}

	public GetWishLogsInvokeItem(Guid wishId, int start, int count, Date timestamp)
	{
		// start and count are the paging window; count 20 with start 40 asks for the entries after
		// the first 40.
		String pattern = "Wishes/{0}/Logs?start={1}&count={2}&timestamp={3}";

		String url = UrlUtility.format(pattern, wishId, start, count, DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(timestamp)));
		this.setRelativeUrl(url);
		this.setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
	    Result result = new Result();
	    
	    // An empty body, or an empty array, leaves result.wishLogs null rather than an empty list,
	    // so callers must check for null.
	    if(!TextUtils.isEmpty(responseBody))
	    {
	        JSONArray wishLogsArray = new JSONArray(responseBody);
	        
	        if(wishLogsArray.length() > 0)
	        {
	            List<WishLog> wishLogs = new ArrayList<WishLog>();
	            
	            for(int i = 0; i < wishLogsArray.length(); i++)
	            {
	                JSONObject wishLogItem = wishLogsArray.getJSONObject(i);
	                
	                if(null != wishLogItem)
	                {
	                    WishLog wishLog = new WishLog();
	                    
                        wishLog.setId(JsonUtility.optGuid(wishLogItem, "Id"));
                        wishLog.setCreatorUserId(JsonUtility.optGuid(wishLogItem, "CreatorUserId"));
                        // optInt returns 0 when "Type" is missing, so a missing type becomes
                        // WishLogType.valueOf(0).
                        wishLog.setType(WishLogType.valueOf(wishLogItem.optInt("Type")));
                        wishLog.setText(wishLogItem.optString("Text"));
                        wishLog.setAttachmentsJson(wishLogItem.optString("AttachmentsJson"));
                        
                        // CreatedTime is kept exactly as parsed from the string; no UTC-to-local
                        // conversion is applied here.
                        Date utcTime = DateTimeUtility.covertStringToDate(wishLogItem.optString("CreatedTime"));
                        
                        wishLog.setCreatedTime(utcTime);
                        
                        wishLogs.add(wishLog);
	                }
	            }
	            
	            // Assigned only after the loop, so the field is never a partly filled list.
	            result.wishLogs = wishLogs;
	        }
	    }
	    
		return result;
	}
	
    /**
     * Holds the parsed logs, or null when the response contained none.
     */
    public class Result extends HttpInvokeItemStandardOutput
    {
        public List<WishLog> wishLogs;
    }
}
