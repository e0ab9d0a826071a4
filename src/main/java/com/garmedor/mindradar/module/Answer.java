package com.garmedor.mindradar.module;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's answer to one question: the text of a text question, or a flag for each of the ten
 * choice slots (Choice0 to Choice9) of a choice question.
 */
public class Answer {
	public Guid questionId;
	public String text;
	public boolean choice0;
	public boolean choice1;
	public boolean choice2;
	public boolean choice3;
	public boolean choice4;
	public boolean choice5;
	public boolean choice6;
	public boolean choice7;
	public boolean choice8;
	public boolean choice9;

	/**
	 * Writes the question id, the text when there is one, and the ten choice flags.
	 */
	public static void serialize(JsonWriter jsonWriter, Answer answer) {
		jsonWriter.beginObject();
		jsonWriter.name("QuestionId").value(answer.questionId);
		if (answer.text != null) {
			jsonWriter.name("Text").value(answer.text);
		}
		jsonWriter.name("Choice0").value(answer.choice0);
		jsonWriter.name("Choice1").value(answer.choice1);
		jsonWriter.name("Choice2").value(answer.choice2);
		jsonWriter.name("Choice3").value(answer.choice3);
		jsonWriter.name("Choice4").value(answer.choice4);
		jsonWriter.name("Choice5").value(answer.choice5);
		jsonWriter.name("Choice6").value(answer.choice6);
		jsonWriter.name("Choice7").value(answer.choice7);
		jsonWriter.name("Choice8").value(answer.choice8);
		jsonWriter.name("Choice9").value(answer.choice9);
		jsonWriter.endObject();
	}

	public static void serialize(JsonWriter jsonWriter, List<Answer> answers) {
		jsonWriter.beginArray();
		for (Answer answer : answers) {
			serialize(jsonWriter, answer);
		}
		jsonWriter.endArray();
	}

	/**
	 * A missing or null Text leaves text null; missing flags are false.
	 */
	public static Answer deserialize(JSONObject json) {
		Answer answer = new Answer();
		answer.questionId = JsonUtility.optGuid(json, "QuestionId");
		if (json.has("Text") && !json.isNull("Text")) {
			answer.text = json.optString("Text");
		}
		answer.choice0 = json.optBoolean("Choice0");
		answer.choice1 = json.optBoolean("Choice1");
		answer.choice2 = json.optBoolean("Choice2");
		answer.choice3 = json.optBoolean("Choice3");
		answer.choice4 = json.optBoolean("Choice4");
		answer.choice5 = json.optBoolean("Choice5");
		answer.choice6 = json.optBoolean("Choice6");
		answer.choice7 = json.optBoolean("Choice7");
		answer.choice8 = json.optBoolean("Choice8");
		answer.choice9 = json.optBoolean("Choice9");
		return answer;
	}

	/**
	 * A null array gives an empty list.
	 */
	public static List<Answer> deserialize(JSONArray json) {
		List<Answer> answers = new ArrayList<Answer>();
		if (json != null) {
			for (int i = 0; i < json.length(); ++i) {
				answers.add(deserialize(json.optJSONObject(i)));
			}
		}
		return answers;
	}
}
