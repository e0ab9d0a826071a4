/*
 * Maps the four action bar styles to and from the integers 0 to 3. Any unmatched input falls back
 * to iSpace or 0.
 */
package android.common;

public enum ActionBarStyle {
	iSpace,iTask,iChat,iVote;
	
	public static int toInt(ActionBarStyle type){
		switch (type) {
		case iSpace:
			return 0;
		case iTask:
			return 1;
		case iChat:
			return 2;
		case iVote:
			return 3;
		default:
			break;
		}
		return 0;
	}
	
	public static ActionBarStyle valueOf(int type){
		switch (type) {
		case 0:
			return iSpace;
		case 1:
			return iTask;
		case 2:
			return iChat;
		case 3:
			return iVote;
		default:
			break;
		}
		return iSpace;
	}
}
