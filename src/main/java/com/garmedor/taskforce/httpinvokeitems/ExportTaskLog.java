package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import java.util.Date;

import org.json.JSONObject;

/**
 * The whole log of a task as an HTML fragment, for mailing. The server writes the times of the
 * entries shifted by the given number of hours from UTC.
 */
public class ExportTaskLog extends HttpInvokeItem {

	public ExportTaskLog(Guid taskId, Date timestamp, int timeZoneOffsetHours) {
		String requestUri = UrlUtility.format("Tasks/{0}/Logs/Export?timestamp={1}&timeZoneOffset={2}", taskId,
				DateTimeUtility.getDateTimeString(timestamp), String.valueOf(timeZoneOffsetHours));
		this.setRelativeUrl(requestUri);
		this.setMethod("GET");
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
		public String LogRecords = "";
	}

	@Override
	protected Object deserializeResult(String resultString) throws Exception {
		JSONObject resultObj = new JSONObject(resultString);
		Result output = new Result();
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		output.LogRecords = resultObj.optString("LogRecords");
		return output;
	}
}
