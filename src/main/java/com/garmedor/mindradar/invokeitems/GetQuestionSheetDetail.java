package com.garmedor.mindradar.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.mindradar.module.QuestionSheetDetail;

import org.json.JSONObject;

/**
 * Fetches one question sheet with its questions.
 */
public class GetQuestionSheetDetail extends HttpInvokeItem {

	public class GetQuestionSheetDetailResult {
		public int code;
		public String description;
		public QuestionSheetDetail questionSheetDetail;
	}

	public GetQuestionSheetDetail(Guid questionSheetId) {
		setRelativeUrl(UrlUtility.format("QuestionSheets/{0}", questionSheetId));
		setMethod("GET");
	}

	/**
	 * The sheet is read only when Code is not negative.
	 */
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		GetQuestionSheetDetailResult result = new GetQuestionSheetDetailResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		if (result.code >= 0) {
			result.questionSheetDetail = QuestionSheetDetail.deserializes(jsonObject.optJSONObject("QuestionSheet"));
		}
		return result;
	}

	public GetQuestionSheetDetailResult getOutput() {
		return (GetQuestionSheetDetailResult) getResultObject();
	}
}
