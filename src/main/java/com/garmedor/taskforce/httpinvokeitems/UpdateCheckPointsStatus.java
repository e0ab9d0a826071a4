/*
 * Sends a POST to a task's CheckPoints/UpdateStatus endpoint with a body of the form
 * {"CheckPoints": [...]}, where each check point carries only the fields the shared static format
 * selects. One constructor takes a list; the other wraps a single check point in a one-element
 * list and builds the same request. The reply is parsed into a code, a description and a task
 * timestamp.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.CheckPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UpdateCheckPointsStatus extends HttpInvokeItem{
	/**
	 * Shared by every instance and set once in the static block so that only id and status are
	 * written; changing it changes all later requests.
	 */
	static CheckPoint.Format checkPointFormat = new CheckPoint.Format();
	
	static {
		checkPointFormat.createdTime = false;
		checkPointFormat.id = true;
		checkPointFormat.position = false;
		checkPointFormat.taskId = false;
		checkPointFormat.title = false;
		checkPointFormat.userId = false;		
		checkPointFormat.status = true;		
	}
	
	public UpdateCheckPointsStatus(List<CheckPoint> checkPoints, Guid taskId){
		String requestUriFormat = "Tasks/{0}/CheckPoints/UpdateStatus";
		String requestUri = UrlUtility.format(requestUriFormat, taskId);
		
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		
		JsonWriter jw = new JsonWriter();
		jw.beginObject();
		jw.name("CheckPoints");
		CheckPoint.serialize(jw, checkPoints, checkPointFormat);
		jw.endObject();
		this.setRequestBody(jw.close());		
	}

	/**
	 * Builds the same URL and body as the list constructor, just from a one-element list.
	 */
	public UpdateCheckPointsStatus(CheckPoint checkPoint, Guid taskId){
		List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
		checkPoints.add(checkPoint);
		String requestUriFormat = "Tasks/{0}/CheckPoints/UpdateStatus";
		String requestUri = UrlUtility.format(requestUriFormat, taskId);
		
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");
		
		JsonWriter jw = new JsonWriter();
		jw.beginObject();
		jw.name("CheckPoints");
		CheckPoint.serialize(jw, checkPoints, checkPointFormat);
		jw.endObject();
		this.setRequestBody(jw.close());		
	}
	
	public Result getOutput() {
		return (Result)this.getResultObject();
	}	
	
	/**
	 * A non-static inner class, so it needs an enclosing instance; deserializeResult supplies this
	 * one.
	 */
	public class Result{
		public long code = 0;
		public String description = "";
		public Date timestamp;
	}
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject resultObj = new JSONObject(resultString);
		
		Result output = new Result();
		
		// optLong and optString give 0 and "" for missing keys, so an absent code reads as 0.
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		// The timestamp key here is "TaskTimeStamp"; when it is absent, the empty string from
		// optString goes to covertStringToDate unchanged.
		output.timestamp = DateTimeUtility.covertStringToDate(resultObj.optString("TaskTimeStamp"));
		
		return output;
	}
}
