package com.garmedor.mindradar.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.mindradar.module.UserQuestionSheets;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetches a page of the question sheets sent to the user; start is the offset and count the page
 * size.
 */
public class GetUserQuestionSheets extends HttpInvokeItem {

	public class GetUserQuestionSheetsResult {
		public int code;
		public String description;
		public List<UserQuestionSheets> userQuestionSheets;
	}

	public GetUserQuestionSheets(Guid userId, int start, int count) {
		String relativeUrl = "Users/{0}/QuestionSheets?start={1}&count={2}";
		setRelativeUrl(UrlUtility.format(relativeUrl, userId, start, count));
		setMethod("GET");
	}

	/**
	 * The list is read only when Code is not negative.
	 */
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		GetUserQuestionSheetsResult result = new GetUserQuestionSheetsResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		if (result.code >= 0) {
			result.userQuestionSheets = UserQuestionSheets.deserialize(jsonObject.optJSONArray("UserQuestionSheets"));
		}
		return result;
	}

	public GetUserQuestionSheetsResult getOutput() {
		return (GetUserQuestionSheetsResult) getResultObject();
	}
}
