/*
 * Reports to the server with a POST that the user with the given ID has left the meeting at the
 * given URL. The reply is reduced to its Code and Description, and a missing field gives 0 or an
 * empty string through optInt and optString.
 */
package mimeno.app.talktime.skype.invoke;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * 退出Skype会议成功后回传
 * @Package mimeno.app.talktime.skype.invoke
 *
 */
public class QuitSkypeMeeting extends HttpInvokeItem {
	public Result getOutput(){
		return (Result) getResultObject();	
	}
	
	@Override
	protected Object deserializeResult(String content) throws Exception {
		JSONObject jo = new JSONObject(content);
		Result result =  new Result();
		result.code = jo.optInt("Code");
		result.description = jo.optString("Description");
		return result;
	}
	
	/**
	 * @param skypeMeetingUrl Skype会议地址
	 * @param userId 用户ID
	 */
	public QuitSkypeMeeting(String skypeMeetingUrl, Guid userId) {
		String pattern = "SkypeMeetings/Quit?skypeMeetingUrl={0}&userId={1}";
		String realURL = UrlUtility.format(pattern, skypeMeetingUrl, userId);
		setRelativeUrl(realURL);
		setMethod("POST");
	}

	public static class Result {
		public long code = -1000;
		public String description = "";
	}

}
