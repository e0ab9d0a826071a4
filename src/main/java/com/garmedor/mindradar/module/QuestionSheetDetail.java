package com.garmedor.mindradar.module;

import android.common.DateTimeUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A question sheet with its description, begin time (UTC) and questions, in order.
 */
public class QuestionSheetDetail extends QuestionSheet {
	public String description;
	public Date beginTime;
	public List<Question> questions = new ArrayList<Question>();

	/**
	 * Writes the sheet as one object that deserializes reads back.
	 */
	public static void serialize(JsonWriter jsonWriter, QuestionSheetDetail detail) {
		jsonWriter.beginObject();
		write(jsonWriter, detail);
		jsonWriter.name("Description").value(detail.description);
		jsonWriter.name("BeginTime").value(detail.beginTime);
		jsonWriter.name("Questions");
		Question.serialize(jsonWriter, detail.questions);
		jsonWriter.endObject();
	}

	/**
	 * A missing Questions array gives no questions.
	 */
	public static QuestionSheetDetail deserializes(JSONObject json) {
		QuestionSheetDetail detail = new QuestionSheetDetail();
		read(json, detail);
		detail.description = Question.optText(json, "Description");
		detail.beginTime = DateTimeUtility.covertStringToDate(json.optString("BeginTime"));
		detail.questions = Question.deserialize(json.optJSONArray("Questions"));
		return detail;
	}
}
