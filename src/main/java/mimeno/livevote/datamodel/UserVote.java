/*
 * Holds one vote together with the current user's unread count and whether that user has
 * responded. deserialize builds it from a JSON object and hands the nested "Vote" object to
 * Vote.deserialize.
 */
package mimeno.livevote.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserVote implements Parcelable {

	private Vote vote;

	public int getUnreadCount() {
		return UnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		UnreadCount = unreadCount;
	}

	/**
	 * 未读数
	 */
	private int UnreadCount;

	/**
	 * 当前用户是否已响应过
	 */
	private boolean HasUserResponse;

	public boolean isHasUserResponse() {
		return HasUserResponse;
	}

	public void setHasUserResponse(boolean hasUserResponse) {
		HasUserResponse = hasUserResponse;
	}

	public Vote getVote() {
		return vote;
	}

	public void setVote(Vote vote) {
		this.vote = vote;
	}

	public static UserVote deserialize(JSONObject json) {
		UserVote userVote = new UserVote();
		JSONObject obj;
		userVote.setUnreadCount(json.optInt("UnreadCount"));
		// The JSON key is "HasUserResponsed", spelled differently from the field. A missing key
		// gives false, just as a missing "UnreadCount" gives 0.
		userVote.setHasUserResponse(json.optBoolean("HasUserResponsed"));
		obj = json.optJSONObject("Vote");
		userVote.setVote(Vote.deserialize(obj));
		return userVote;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
