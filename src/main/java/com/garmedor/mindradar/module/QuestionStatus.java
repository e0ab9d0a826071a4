package com.garmedor.mindradar.module;

import android.common.exception.NotSupportedException;

/**
 * How the question screen opens a sheet for the user, as the list's button tags number it: -1
 * previews a draft sheet; the odd numbers 1, 3 and 5 are a closed, a running and an ended sheet the
 * user has not answered, the even numbers 2, 4 and 6 the same sheets once answered. Only a running
 * sheet not yet answered (Proceed) takes answers.
 */
public enum QuestionStatus {
	Preview, Closed, ClosedCommitted, Proceed, ProcessToCommit, Ended, EndedCommitted;

	/**
	 * Must stay in step with valueOf below.
	 */
	public static int toInt(QuestionStatus status) {
		switch (status) {
			case Preview:
				return -1;
			case Closed:
				return 1;
			case ClosedCommitted:
				return 2;
			case Proceed:
				return 3;
			case ProcessToCommit:
				return 4;
			case Ended:
				return 5;
			case EndedCommitted:
				return 6;
			default:
				throw new NotSupportedException("QuestionStatus.toInt", status.toString());
		}
	}

	public static QuestionStatus valueOf(int status) {
		switch (status) {
			case -1:
				return Preview;
			case 1:
				return Closed;
			case 2:
				return ClosedCommitted;
			case 3:
				return Proceed;
			case 4:
				return ProcessToCommit;
			case 5:
				return Ended;
			case 6:
				return EndedCommitted;
			default:
				throw new NotSupportedException("QuestionStatus.valueOf", status + " is an illegal status.");
		}
	}
}
