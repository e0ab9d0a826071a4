package com.garmedor.mindradar.module;

import android.common.exception.NotSupportedException;

/**
 * The state of a question sheet on the service: a Draft is only previewed, a Published sheet takes
 * answers until its end time, a Closed one takes no more. Its wire numbers are 0, 1 and 2.
 */
public enum QuestionSheetStatus {
	Draft, Published, Closed;

	/**
	 * Must stay in step with valueOf below.
	 */
	public static int toInt(QuestionSheetStatus status) {
		switch (status) {
			case Draft:
				return 0;
			case Published:
				return 1;
			case Closed:
				return 2;
			default:
				throw new NotSupportedException("QuestionSheetStatus.toInt", status.toString());
		}
	}

	public static QuestionSheetStatus valueOf(int status) {
		switch (status) {
			case 0:
				return Draft;
			case 1:
				return Published;
			case 2:
				return Closed;
			default:
				throw new NotSupportedException("QuestionSheetStatus.valueOf", status + " is an illegal status.");
		}
	}
}
