package com.garmedor.mindradar.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.mindradar.module.Answer;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the answer sheet the user submitted for a question sheet.
 */
public class GetAnswerSheet extends HttpInvokeItem {

	public static class AnswerSheet {
		public Guid questionSheetId;
		public Guid userId;
		public List<Answer> answers;
	}

	public class GetAnswerSheetResult {
		public int code;
		public String description;
		public AnswerSheet answerSheet;
	}

	public GetAnswerSheet(Guid userId, Guid questionSheetId) {
		setRelativeUrl(UrlUtility.format("QuestionSheets/{0}/AnswerSheets/{1}", questionSheetId, userId));
		setMethod("GET");
	}

	/**
	 * The answer sheet is read only when Code is not negative.
	 */
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		GetAnswerSheetResult result = new GetAnswerSheetResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		if (result.code >= 0) {
			JSONObject answerSheetJson = jsonObject.optJSONObject("AnswerSheet");
			AnswerSheet answerSheet = new AnswerSheet();
			answerSheet.questionSheetId = JsonUtility.optGuid(answerSheetJson, "QuestionSheetId");
			answerSheet.userId = JsonUtility.optGuid(answerSheetJson, "UserId");
			answerSheet.answers = Answer.deserialize(answerSheetJson.optJSONArray("Answers"));
			result.answerSheet = answerSheet;
		}
		return result;
	}

	public GetAnswerSheetResult getOutput() {
		return (GetAnswerSheetResult) getResultObject();
	}
}
