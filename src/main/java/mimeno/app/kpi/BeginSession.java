/*
 * Builds a POST to "Sessions/Begin" whose JSON body carries the device and client installation
 * ids, and parses the reply into Result. getOutput casts the object that deserializeResult
 * produced.
 */
package mimeno.app.kpi;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class BeginSession extends HttpInvokeItem
{
	public Result getOutput()
	{
		return (Result)getResultObject();
	}
	
	public BeginSession(Guid deviceId, Guid clientInstallationId)
	{
		String url = "Sessions/Begin";
		setRelativeUrl(url);
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("DeviceId").value(deviceId);
		writer.name("ClientInstallationId").value(clientInstallationId);
		writer.endObject();
		setRequestBody(writer.close());
		setMethod("POST");
	}
	
	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject loJson = new JSONObject(data);
		Result lo = new Result();
		lo.code = loJson.optInt("Code");
		// SessionId is read only for Code 0; other codes leave it null. A reply without Code also
		// gives 0 through optInt.
		if (lo.code == 0)
		{
			lo.sessionId = JsonUtility.optGuid(loJson, "SessionId");
		}
		return lo;
	}

	public class Result
	{
		public int code;
		public Guid sessionId;
	}
}
