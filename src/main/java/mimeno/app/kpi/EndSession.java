/*
 * Builds a POST to end one session, with no request body set, and reads only Code from the reply.
 */
package mimeno.app.kpi;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class EndSession extends HttpInvokeItem
{
	public Result getOutput()
	{
		return (Result)getResultObject();
	}
	
	public EndSession(Guid sessionId)
	{
		String url = "Sessions/{0}/End";
		// Session id G gives "Sessions/G/End".
		setRelativeUrl(UrlUtility.format(url, sessionId));
		setMethod("POST");
	}
	
	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject loJson = new JSONObject(data);
		Result lo = new Result();
		lo.code = loJson.optInt("Code");
		return lo;
	}

	public class Result
	{
		public int code;
	}
}
