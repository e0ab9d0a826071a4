package com.garmedor.mindradar.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.garmedor.mindradar.module.Answer;

import java.util.List;

import org.json.JSONObject;

/**
 * Submits the user's answers to a question sheet. The service answers a negative Code when the
 * sheet does not exist (-10), is a draft (-20), is not open yet (-30), is closed (-40), is deleted
 * (-50) or was already answered (-60).
 */
public class CreateAnswerSheet extends HttpInvokeItem {

	public class CreateAnswerSheetResult {
		public int code;
		public String description;
	}

	public CreateAnswerSheet(Guid questionSheetId, List<Answer> answers) {
		setRelativeUrl(UrlUtility.format("QuestionSheets/{0}/AnswerSheets/Create", questionSheetId));
		setMethod("POST");
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("Answers");
		Answer.serialize(jsonWriter, answers);
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		CreateAnswerSheetResult result = new CreateAnswerSheetResult();
		JSONObject jsonObject = JsonUtility.parseJsonObject(responseBody);
		result.code = jsonObject.optInt("Code");
		result.description = jsonObject.optString("Description");
		return result;
	}

	public CreateAnswerSheetResult getOutput() {
		return (CreateAnswerSheetResult) getResultObject();
	}
}
