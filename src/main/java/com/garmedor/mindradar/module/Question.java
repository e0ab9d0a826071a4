package com.garmedor.mindradar.module;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a sheet: its stem, images, type, up to ten choices in slots Choice0 to Choice9
 * (empty slots are not shown), the most choices a multiple choice takes (below 0: no limit) and
 * the hint of a text answer.
 */
public class Question {
	public Guid id;
	public QuestionType type = QuestionType.SingleChoice;
	public String stem;
	public String imageIds;
	public String choice0;
	public String choice1;
	public String choice2;
	public String choice3;
	public String choice4;
	public String choice5;
	public String choice6;
	public String choice7;
	public String choice8;
	public String choice9;
	public int answerChoiceMaxCount = -1;
	public String textHint;

	public static void serialize(JsonWriter jsonWriter, Question question) {
		jsonWriter.beginObject();
		jsonWriter.name("Id").value(question.id);
		jsonWriter.name("Type").value(QuestionType.toInt(question.type));
		jsonWriter.name("Stem").value(question.stem);
		jsonWriter.name("ImageIds").value(question.imageIds);
		jsonWriter.name("Choice0").value(question.choice0);
		jsonWriter.name("Choice1").value(question.choice1);
		jsonWriter.name("Choice2").value(question.choice2);
		jsonWriter.name("Choice3").value(question.choice3);
		jsonWriter.name("Choice4").value(question.choice4);
		jsonWriter.name("Choice5").value(question.choice5);
		jsonWriter.name("Choice6").value(question.choice6);
		jsonWriter.name("Choice7").value(question.choice7);
		jsonWriter.name("Choice8").value(question.choice8);
		jsonWriter.name("Choice9").value(question.choice9);
		jsonWriter.name("AnswerChoiceMaxCount").value(question.answerChoiceMaxCount);
		jsonWriter.name("TextHint").value(question.textHint);
		jsonWriter.endObject();
	}

	public static void serialize(JsonWriter jsonWriter, List<Question> questions) {
		jsonWriter.beginArray();
		for (Question question : questions) {
			serialize(jsonWriter, question);
		}
		jsonWriter.endArray();
	}

	/**
	 * Missing or null texts are read as empty; a missing AnswerChoiceMaxCount means no limit.
	 */
	public static Question deserialize(JSONObject json) {
		Question question = new Question();
		question.id = JsonUtility.optGuid(json, "Id");
		question.type = QuestionType.valueOf(json.optInt("Type"));
		question.stem = optText(json, "Stem");
		question.imageIds = optText(json, "ImageIds");
		question.choice0 = optText(json, "Choice0");
		question.choice1 = optText(json, "Choice1");
		question.choice2 = optText(json, "Choice2");
		question.choice3 = optText(json, "Choice3");
		question.choice4 = optText(json, "Choice4");
		question.choice5 = optText(json, "Choice5");
		question.choice6 = optText(json, "Choice6");
		question.choice7 = optText(json, "Choice7");
		question.choice8 = optText(json, "Choice8");
		question.choice9 = optText(json, "Choice9");
		question.answerChoiceMaxCount = json.optInt("AnswerChoiceMaxCount", -1);
		question.textHint = optText(json, "TextHint");
		return question;
	}

	/**
	 * A null array gives an empty list.
	 */
	public static List<Question> deserialize(JSONArray json) {
		List<Question> questions = new ArrayList<Question>();
		if (json != null) {
			for (int i = 0; i < json.length(); ++i) {
				questions.add(deserialize(json.optJSONObject(i)));
			}
		}
		return questions;
	}

	/**
	 * JSON null reads as "" (optString would give the word "null").
	 */
	static String optText(JSONObject json, String name) {
		return json.isNull(name) ? "" : json.optString(name);
	}
}
