/*
 * Models one user's part in a vote: user id, role, read or voted status and creation time.
 * deserialize turns the vote's "Participants" array into a list. Role and status travel as the int
 * codes of Vote.Role and ParticipantStatus, both in JSON and in the parcel, whose write and read
 * order must match.
 */
package mimeno.livevote.datamodel;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteParticipant implements Parcelable {

	/* 参与者用户Id */
	private Guid userId;
	/*
	 * 参与者角色
	 * 0代表投票的创建者
	 * 10代表投票的参与者
	 * 20代表投票的播报人
	 */
	private Vote.Role role;
	/*
	 * 参与者状态
	 * 0(default)-已读
	 * 200-投票
	 */
	private ParticipantStatus status;

	private Date CreatedTime;

	public Guid getUserId() {
		return userId;
	}

	public void setUserId(Guid userId) {
		this.userId = userId;
	}

	public Vote.Role getRole() {
		return role;
	}

	public void setRole(Vote.Role role) {
		this.role = role;
	}

	public ParticipantStatus getStatus() {
		return status;
	}

	public void setStatus(ParticipantStatus status) {
		this.status = status;
	}

	public Date getCreatedTime() {
		return CreatedTime;
	}

	public void setCreatedTime(Date createdTime) {
		CreatedTime = createdTime;
	}

	/**
	 * Returns an empty list, not null, when the array is null, and skips JSON null entries, so
	 * [null, {...}] yields one participant.
	 */
	public static ArrayList<VoteParticipant> deserialize(JSONArray json) {
		VoteParticipant participant;
		JSONObject obj;
		ArrayList<VoteParticipant> participants = new ArrayList<VoteParticipant>();
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				if (!json.isNull(i)) {
					participant = new VoteParticipant();
					obj = json.optJSONObject(i);
					participant.setUserId(JsonUtility.optGuid(obj, "UserId"));
					// Role and status codes go through the int valueOf overloads, so a missing or
					// unknown code becomes CREATOR for role and READ for status.
					participant.setRole(Vote.Role.valueOf(obj.optInt("Role")));
					participant.setStatus(ParticipantStatus.valueOf(obj
							.optInt("Status")));
					participant
							.setCreatedTime(DateTimeUtility
									.covertStringToDate(obj
											.optString("CreatedTime")));
					participants.add(participant);
				}
			}
		}
		return participants;
	}

	// 参与者状态
	public enum ParticipantStatus {
		READ, VOTED;

		/**
		 * READ maps to 0 and VOTED to 200, and writeToParcel sends these codes.
		 */
		public int value() {
			int returnValue = 0;
			switch (this) {
			case READ:
				returnValue = 0;
				break;
			case VOTED:
				returnValue = 200;
				break;
			}
			return returnValue;
		}

		/**
		 * Any code but 200 gives READ, so a missing "Status" key or a code of 100 counts as read.
		 */
		public static ParticipantStatus valueOf(int value) {
			ParticipantStatus result = READ;
			switch (value) {
			case 0:
				result = READ;
				break;
			case 200:
				result = VOTED;
				break;
			}
			return result;
		}
	}

	// <editor-fold desc="Initialization">
	public VoteParticipant() {
	}

	// </editor-fold>

	// <editor-fold desc="Parcelable">
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the user id, role code, status code and time in the order writeToParcel writes them.
	 * Changing one side alone misaligns every later field.
	 */
	public VoteParticipant(Parcel in) {
		this.userId = (Guid) in.readSerializable();
		this.role = Vote.Role.valueOf(in.readInt());
		this.status = ParticipantStatus.valueOf(in.readInt());
		this.CreatedTime = (Date) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.userId);
		dest.writeInt(this.role.value());
		dest.writeInt(this.status.value());
		dest.writeSerializable(this.CreatedTime);
	}

	public static final Parcelable.Creator<VoteParticipant> CREATOR = new Parcelable.Creator<VoteParticipant>() {

		@Override
		public VoteParticipant createFromParcel(Parcel source) {
			return new VoteParticipant(source);
		}

		@Override
		public VoteParticipant[] newArray(int size) {
			return new VoteParticipant[size];
		}
	};
	//</editor-fold>
}
