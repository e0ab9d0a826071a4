/*
 * Posts an edited general task to Tasks/{id}/Update, optionally asking for its check points to be
 * updated as well, and parses back the task's ids, timestamp and check points. Three static
 * formats, set once in the static block, choose which fields TaskSerializer writes. The task
 * format points at the participant and check point formats, so those two govern the nested
 * participants and check points. deserializeResult builds the Result that getOutput casts back.
 */
package com.garmedor.taskforce.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.taskforce.entity.CheckPoint;
import com.garmedor.taskforce.entity.GeneralTask;
import com.garmedor.taskforce.entity.TaskCheckPointStatus;
import com.garmedor.taskforce.serializations.GeneralTaskFormat;
import com.garmedor.taskforce.serializations.TaskParticipantFormat;
import com.garmedor.taskforce.serializations.TaskSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateTask extends HttpInvokeItem{
	/**
	 * Shared static state: changing any of these three formats changes the body of every later
	 * UpdateTask request.
	 */
	static GeneralTaskFormat format = new GeneralTaskFormat();
	static TaskParticipantFormat taskParticipantFormat = new TaskParticipantFormat();
	static CheckPoint.Format checkPointFormat = new CheckPoint.Format();
	
	static {
		// Of the task itself only subject, user notes, content, importance, score and due date are
		// written; id, readable id, status, created and closed dates and timestamp are left out.
		format.createdDate = false;
		format.id = false;
		format.readableId = false;
		format.status = false;
		format.subject = true;
		format.userTaskNotes = true;
		format.content = true;		
		format.importance = true;
		format.score = true;
		format.dueDate = true;		
		format.closedDate = false;
		format.timestamp = false;
		format.participants = taskParticipantFormat;
		format.checkPointFormat = checkPointFormat;
		
		// Each participant is sent only with its participant id, role and user id.
		taskParticipantFormat.acceptedDate = false;
		taskParticipantFormat.completedDate = false;
		taskParticipantFormat.participantId = true;
		taskParticipantFormat.readDate = false;
		taskParticipantFormat.role = true;
		taskParticipantFormat.score = false;
		taskParticipantFormat.startedDate = false;
		taskParticipantFormat.status = false;
		taskParticipantFormat.taskId = false;		
		taskParticipantFormat.userId = true;		
		
		// Check points carry every field listed here except created time and task id.
		checkPointFormat.createdTime = false;
		checkPointFormat.id = true;
		checkPointFormat.position = true;
		checkPointFormat.taskId = false;
		checkPointFormat.title = true;
		checkPointFormat.userId = true;		
		checkPointFormat.status = true;		
		checkPointFormat.dueTime = true;
		
	}
	
	/**
	 * The task id goes only into the URL, since format.id keeps it out of the body; with
	 * isUpdateCheckPoints true the query "updateCheckPoints=True" is appended, otherwise there is
	 * no query.
	 */
	public UpdateTask(GeneralTask task,Guid taskId,  boolean isUpdateCheckPoints){	
		String requestUriFormat = "Tasks/{0}/Update";
		if (isUpdateCheckPoints)
		{
			requestUriFormat = "Tasks/{0}/Update?updateCheckPoints=True";
		}
		
		String requestUri = UrlUtility.format(requestUriFormat, taskId);
		this.setRelativeUrl(requestUri);
		this.setMethod("POST");	
		JsonWriter jw = new JsonWriter();		
		TaskSerializer.serializeGeneralTask(jw, task, format);		
		this.setRequestBody(jw.close());		
	}
	
	public Result getOutput() {
		return (Result)this.getResultObject();
	}	
	
	/**
	 * checkPoints stays null unless the reply has a non-empty CheckPoints array.
	 */
	public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput{
		public long readableId;
		public Guid id;
		public Date timestamp;
		public List<CheckPoint> checkPoints;
	}
	
	@Override
	protected Object deserializeResult(String resultString) throws Exception{
		JSONObject resultObj = new JSONObject(resultString);
		
		Result output = new Result();
		
		output.code = resultObj.optLong("Code");
		output.description = resultObj.optString("Description");
		output.id = JsonUtility.optGuid(resultObj, "Id");
		output.readableId = resultObj.optLong("ReadableId");
		output.timestamp = DateTimeUtility.covertStringToDate(resultObj.optString("Timestamp"));
		
		// getJSONArray throws JSONException if "CheckPoints" is present but not an array; an empty
		// array leaves checkPoints null.
		if(resultObj.has("CheckPoints"))
		{
			JSONArray checkPointsArray = resultObj.getJSONArray("CheckPoints");
			if(checkPointsArray.length() > 0){
				List<CheckPoint> checkPointList = new ArrayList<CheckPoint>();
				for(int i = 0; i < checkPointsArray.length(); ++i){					
					JSONObject checkPointObject = checkPointsArray.getJSONObject(i);
					// Only id, user id, title, status and due time are filled; position and the
					// other fields keep their defaults. A missing "Status" is read as 0 by optInt.
					CheckPoint checkPoint = new CheckPoint();					
					checkPoint.id = JsonUtility.optGuid(checkPointObject, "Id");
					checkPoint.userId = JsonUtility.optGuid(checkPointObject, "UserId");
					checkPoint.title = checkPointObject.optString("Title");
					checkPoint.status = TaskCheckPointStatus.valueOf(checkPointObject.optInt("Status"));
					
					// "1900-01-01 00:00:00" marks a check point without a due time
					String dueTimeString = checkPointObject.optString("DueTime");
					if (!"1900-01-01 00:00:00".equals(dueTimeString))
					{
						// Any other due time is parsed as UTC and converted to local time; the
						// sentinel leaves dueTime unset.
						Date dueTimeUtc = DateTimeUtility.covertStringToDate(dueTimeString);
						Date dueTimeLocal = DateTimeUtility.convertUtcToLocal(dueTimeUtc);
						checkPoint.dueTime = dueTimeLocal;
					}					
					checkPointList.add(checkPoint);
				}
				
				output.checkPoints = checkPointList;
			}
		}
		
		return output;
	}
	
}
