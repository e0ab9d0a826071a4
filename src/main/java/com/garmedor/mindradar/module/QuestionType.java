package com.garmedor.mindradar.module;

import android.common.exception.NotSupportedException;

/**
 * How a question is answered: one choice, several choices, or free text. Its wire numbers are 0,
 * 1 and 2.
 */
public enum QuestionType {
	SingleChoice, MultipleChoice, Text;

	/**
	 * Must stay in step with valueOf below.
	 */
	public static int toInt(QuestionType questionType) {
		switch (questionType) {
			case SingleChoice:
				return 0;
			case MultipleChoice:
				return 1;
			case Text:
				return 2;
			default:
				throw new NotSupportedException("QuestionType.toInt", questionType.toString());
		}
	}

	public static QuestionType valueOf(int questionType) {
		switch (questionType) {
			case 0:
				return SingleChoice;
			case 1:
				return MultipleChoice;
			case 2:
				return Text;
			default:
				throw new NotSupportedException("QuestionType.valueOf", questionType + " is an illegal type.");
		}
	}
}
