/*
 * Fetches the list of people in a meeting, identified by its URL, and turns the JSON reply into a
 * Result. The constructor sets a POST request with the URL filled into the pattern on the base
 * invoke item. deserializeResult parses the response body into a Result, and getOutput returns the
 * stored result object cast back to that Result.
 */
package mimeno.app.talktime.skype.invoke;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取已加入会议的Skype帐号
 * @Package mimeno.app.talktime.skype.invoke
 *
 */
public class GetAllJoinSkypeUser extends HttpInvokeItem {
	
	public static class SkypeParticipants{
		public String url;
		public Guid userId;
		public String name;
		public int state;
		
	}
	
	public Result getOutput(){
		return (Result) getResultObject();	
	}
	
	@Override
	protected Object deserializeResult(String content) throws Exception {
		JSONObject jo = new JSONObject(content);
		Result result =  new Result();
		// optInt yields 0 when Code is missing, so the -1000 default is always overwritten here.
		result.code = jo.optInt("Code");
		result.description = jo.optString("Description");
		
		// Participants is optional, and the list stays empty when it is absent. When it is present
		// but not an array, getJSONArray throws and the exception leaves the method.
		if(jo.has("Participants")){
			result.participants.clear();
			JSONArray ja = jo.getJSONArray("Participants");
			for(int i = 0 ; i< ja.length(); i++){
				JSONObject oneJo = ja.getJSONObject(i);
				SkypeParticipants participant = new SkypeParticipants();
				participant.url = oneJo.optString("Url");
				participant.userId = JsonUtility.optGuid(oneJo, "UserId");
				participant.name = oneJo.optString("Name");
				participant.state = oneJo.optInt("Status");
				result.participants.add(participant);
			}
		}
		return result;
	}
	
	/**
	 * @param skypeMeetingUrl Skype会议地址
	 */
	public GetAllJoinSkypeUser(String skypeMeetingUrl) {
		String pattern = "SkypeMeetings/Participants?skypeMeetingUrl={0}";
		String realURL = UrlUtility.format(pattern, skypeMeetingUrl);
		setRelativeUrl(realURL);
		setMethod("POST");
	}

	public static class Result {
		public long code = -1000;
		public String description = "";
		public ArrayList<SkypeParticipants> participants = new ArrayList<SkypeParticipants>();
	}

}
