/*
 * Integer codes for a meeting participant's state: unknown, in meeting or away.
 */
package mimeno.app.talktime.skype.invoke;

/***
 * 参会者状态码
 */
public class SkypeParticipantsState {
	public static final int UNKNOWN = 0;
	public static final int INMEETING = 1;
	public static final int AWAY = 2;
}
