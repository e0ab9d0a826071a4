/*
 * Base class for these report requests. The constructor sets the HTTP method and a relative URL
 * filled from a pattern and its arguments. Each response string is parsed into a JSON object and
 * passed, with a fresh RequestResult, to the subclass's deserializeResult.
 */
package mimeno.datacube.invokeitem;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseHttpInvokeItem extends HttpInvokeItem
{
	public static final String GET = "GET";
	public static final String POST = "POST";
    
	public BaseHttpInvokeItem(String method, String url, Object... params)
    {
        this.setMethod(method);
        this.setRelativeUrl(UrlUtility.format(url, params));
    }
    
    public RequestResult getResult()
    {
    	return (RequestResult)this.getResultObject();
    }
    
    @Override
    protected Object deserializeResult(String data) throws Exception
    {
    	JSONObject obj = JsonUtility.parseJsonObject(data);
    	RequestResult result = new RequestResult();
    	
    	return this.deserializeResult(obj, result);
    }
    
    protected abstract RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception;
    
    /**
     * The shown subclasses set code and add entries only when that code is 0, each stored under
     * the key it had in the response, such as "Report".
     */
    public static class RequestResult extends HttpInvokeItemStandardOutput
    {
    	public Map<String, Object> result = new HashMap<String, Object>();
    }
}
