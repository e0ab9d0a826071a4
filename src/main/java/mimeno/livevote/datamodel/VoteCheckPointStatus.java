/*
 * A two-state check status with int codes. toInt gives Unchecked 0 and Checked 100, and
 * valueOf(int) maps them back, returning Unchecked for any other code such as 50.
 */
package mimeno.livevote.datamodel;

public enum VoteCheckPointStatus {
	// <editor-fold desc="Fields Definition">
	Unchecked, Checked;
	// </editor-fold>

	// <editor-fold desc="ToInt">
	/**
	 * 转换成int
	 */
	public static int toInt(VoteCheckPointStatus value) {
		int returnValue = 0;
		switch (value) {
		case Unchecked:
			returnValue = 0;
			break;
		case Checked:
			returnValue = 100;
			break;
		}
		return returnValue;
	}
	// </editor-fold>

	// <editor-fold desc="Parse From Int">
	public static VoteCheckPointStatus valueOf(int status) {

		VoteCheckPointStatus result = Unchecked;
		switch (status) {
		case 0:
			result = Unchecked;
			break;
		case 100:
			result = Checked;
			break;
		}
		return result;
	}
	// </editor-fold>

}
