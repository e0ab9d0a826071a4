/*
 * Asks the server with a GET which name a user will show under in a meeting, given the meeting URL
 * and a proposed user name. The reply's Code, Description and ParticipantName are copied into a
 * Result, which getOutput returns once the response has been deserialized.
 */
package mimeno.app.talktime.skype.invoke;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * 检查会议时候存在重名
 * @Package mimeno.app.talktime.skype.invoke
 *
 */
public class GetJoinSkypeName extends HttpInvokeItem {
	public Result getOutput(){
		return (Result) getResultObject();	
	}
	
	@Override
	protected Object deserializeResult(String content) throws Exception {
		JSONObject jo = new JSONObject(content);
		Result result =  new Result();
		result.code = jo.optInt("Code");
		result.description = jo.optString("Description");
		result.participantName = jo.optString("ParticipantName");
		return result;
	}
	
	/**
	 * @param skypeMeetingUrl Skype会议地址
	 * @param userName 加入者的用户名
	 */
	public GetJoinSkypeName(String skypeMeetingUrl, String userName) {
		String pattern = "SkypeMeetings/ParticipantName/Fetch?skypeMeetingUrl={0}&suggestedName={1}&alternativeName={2}";
		// The same user name goes into both suggestedName and alternativeName.
		String realURL = UrlUtility.format(pattern, skypeMeetingUrl, userName,userName);
		setRelativeUrl(realURL);
		setMethod("GET");
	}

	public static class Result {
		public long code = -1000;
		public String description = "";
		public String participantName ="";
	}
}
