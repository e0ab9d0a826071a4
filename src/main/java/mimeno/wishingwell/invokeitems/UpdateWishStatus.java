/*
 * Changes a wish's overall status through a POST whose path carries the wish id and the status's
 * toInt value. The response is read into a Result with a code, a description and, only on success,
 * the new wish timestamp converted to local time.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.wishingwell.model.WishStatus;

import java.util.Date;

import org.json.JSONObject;

public class UpdateWishStatus extends HttpInvokeItem
{
	/**
	 * The timestamp stays null unless code is 0.
	 */
	public class Result
	{
	    public int code;
	    
	    public String description;
	    
	    public Date wishTimestamp;
	}
	
	public UpdateWishStatus.Result getOutput()
	{
		return (UpdateWishStatus.Result)this.getResultObject();
	}

    public UpdateWishStatus(Guid wishId, WishStatus wishStatus)
    {
        String pattern = "/Wishes/{0}/UpdateStatus/{1}";
		
		String url = UrlUtility.format(pattern, wishId, wishStatus.toInt());
		
		this.setRelativeUrl(url);
		this.setMethod("POST");
    }
    
    @Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
    	JSONObject jsonObject = new JSONObject(responseBody);
    	
    	Result result = new Result();
    	result.code = jsonObject.optInt("Code");
    	result.description = jsonObject.optString("Description");
    	
    	// Code 0 is treated as success; any other code leaves wishTimestamp null, so callers
    	// should check code first.
    	if(result.code == 0)
    	{
    		// Unlike the other invoke items here, this timestamp is converted from UTC to local
    		// time after it is parsed.
    		result.wishTimestamp = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(jsonObject.optString("WishTimestamp")));
    	}
    	
		return result;
	}

}
