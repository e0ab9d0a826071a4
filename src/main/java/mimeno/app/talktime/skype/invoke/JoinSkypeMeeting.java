/*
 * Reports to the server with a POST that a user with the given name and ID has attended the
 * meeting at the given URL. The constructor passes the three values to the URL pattern in
 * placeholder order. Only Code and Description are read from the JSON reply, and getOutput returns
 * them once the response has been deserialized.
 */
package mimeno.app.talktime.skype.invoke;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * 加入Skype会议成功后回传结果
 * 
 * @Package mimeno.app.talktime.skype.invoke
 * 
 */
public class JoinSkypeMeeting extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) getResultObject();
	}

	@Override
	protected Object deserializeResult(String content) throws Exception {
		JSONObject jo = new JSONObject(content);
		Result result = new Result();
		result.code = jo.optInt("Code");
		result.description = jo.optString("Description");
		return result;
	}

	/**
	 * @param skypeMeetingUrl
	 *            Skype会议地址
	 * @param userName
	 *            加入者的用户名
	 * @param userId
	 *            用户ID
	 */
	public JoinSkypeMeeting(String skypeMeetingUrl, String userName, Guid userId) {
		String pattern = "SkypeMeetings/Attend?skypeMeetingUrl={0}&name={1}&userId={2}";
		String realURL = UrlUtility.format(pattern, skypeMeetingUrl, userName,
				userId);
		setRelativeUrl(realURL);
		setMethod("POST");
	}

	public static class Result {
		public long code = -1000;
		public String description = "";
	}

}
