package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.http.HttpInvokeItem;

import java.util.Date;

import org.json.JSONObject;

public class GetServerTime extends HttpInvokeItem {

	/**
	 * Pattern used to parse the "UtcNow" string in the response.
	 */
	public static String format = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Holds the response code and the server time converted to local time.
	 */
	public class Result {
		public int code;
		public Date time;
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	public GetServerTime() {

		String url = "CommonServices/ServerUtcNow";
		setRelativeUrl(url);
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject jsonObject = new JSONObject(responseBody);
		Result result = new Result();

		result.code = jsonObject.optInt("Code");

		// The string is parsed with the format above as UTC and then converted to local time.
		result.time = DateTimeUtility.convertUtcToLocal(DateTimeUtility
				.covertStringToDate(jsonObject.optString("UtcNow"), format));

		return result;
	}
}
