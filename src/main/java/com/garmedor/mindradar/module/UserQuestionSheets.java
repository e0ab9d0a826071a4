package com.garmedor.mindradar.module;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the user's list of question sheets: the sheet and whether the user has submitted
 * an answer sheet for it.
 */
public class UserQuestionSheets {
	public QuestionSheet questionSheet;
	public boolean hasUserAnswered;

	/**
	 * A null array gives an empty list.
	 */
	public static List<UserQuestionSheets> deserialize(JSONArray json) {
		List<UserQuestionSheets> list = new ArrayList<UserQuestionSheets>();
		if (json != null) {
			for (int i = 0; i < json.length(); ++i) {
				JSONObject itemJson = json.optJSONObject(i);
				UserQuestionSheets userQuestionSheets = new UserQuestionSheets();
				userQuestionSheets.questionSheet = QuestionSheet.deserialize(itemJson.optJSONObject("QuestionSheet"));
				userQuestionSheets.hasUserAnswered = itemJson.optBoolean("HasUserAnswered");
				list.add(userQuestionSheets);
			}
		}
		return list;
	}
}
