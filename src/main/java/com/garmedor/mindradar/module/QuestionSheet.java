package com.garmedor.mindradar.module;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question sheet (survey) as the list shows it: title, sponsor, images (a JSON array of image
 * ids, as text), end time in UTC, number of questions and status.
 */
public class QuestionSheet {
	public Guid id;
	public String title;
	public String sponsor;
	public String imageIds;
	public Date endTime;
	public int questionsCount;
	public QuestionSheetStatus questionSheetStatus = QuestionSheetStatus.Draft;

	/**
	 * Parses a JSON array of image ids into Guids, in array order; empty text gives an empty list.
	 */
	public static ArrayList<Guid> convertImageListStringToList(String imageListString) {
		ArrayList<Guid> imageList = new ArrayList<Guid>();
		if (TextUtils.isEmpty(imageListString)) {
			return imageList;
		}
		JSONArray imageArrayJson = JsonUtility.parseJsonArray(imageListString);
		for (int i = 0; i < imageArrayJson.length(); ++i) {
			imageList.add(JsonUtility.optGuid(imageArrayJson.optString(i)));
		}
		return imageList;
	}

	public static QuestionSheet deserialize(JSONObject json) {
		QuestionSheet questionSheet = new QuestionSheet();
		read(json, questionSheet);
		return questionSheet;
	}

	static void read(JSONObject json, QuestionSheet questionSheet) {
		questionSheet.id = JsonUtility.optGuid(json, "Id");
		questionSheet.title = Question.optText(json, "Title");
		questionSheet.sponsor = Question.optText(json, "Sponsor");
		questionSheet.imageIds = Question.optText(json, "ImageIds");
		questionSheet.endTime = DateTimeUtility.covertStringToDate(json.optString("EndTime"));
		questionSheet.questionsCount = json.optInt("QuestionsCount");
		questionSheet.questionSheetStatus = QuestionSheetStatus.valueOf(json.optInt("Status"));
	}

	static void write(JsonWriter jsonWriter, QuestionSheet questionSheet) {
		jsonWriter.name("Id").value(questionSheet.id);
		jsonWriter.name("Title").value(questionSheet.title);
		jsonWriter.name("Sponsor").value(questionSheet.sponsor);
		jsonWriter.name("ImageIds").value(questionSheet.imageIds);
		jsonWriter.name("EndTime").value(questionSheet.endTime);
		jsonWriter.name("QuestionsCount").value(questionSheet.questionsCount);
		jsonWriter.name("Status").value(QuestionSheetStatus.toInt(questionSheet.questionSheetStatus));
	}
}
