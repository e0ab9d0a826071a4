/*
 * Models a vote: its subject, content, image ids, choice limits, sharing and anonymity flags,
 * status, choices, dates and participants. deserialize fills every field from one JSON object. It
 * passes that same object to VoteChoice.deserialize for the choices and the "Participants" array
 * to VoteParticipant.deserialize. The nested enums map each constant to a fixed int code and back,
 * and status travels as that code in both JSON and the parcel. The Parcel constructor and
 * writeToParcel must handle fields in the same order, so that CREATOR can rebuild a Vote passed
 * between Android components.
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

/**
 * 投票模型
 */
public class Vote implements Parcelable {
	// <editor-fold desc="Fields Definition">
	/**
	 * 投票id
	 */
	private Guid id;
	/**
	 * 公司id
	 */
	private Guid CorporationId;
	/**
	 * 标题
	 */
	private String Subject;
	/**
	 * 内容图片
	 */
	private ArrayList<Guid> ImageIds;
	/**
	 * 内容
	 */
	private String ContentText;
	/**
	 * json
	 */
	private String ContentJson;

	/**
	 * 最多选择项
	 */
	private Long ResponseChoiceMaxCount;
	/**
	 * 最少选择项
	 */
	private Long ResponseChoiceMinCount;
	/**
	 * 是否允许分享
	 */
	private boolean AllowShare;
	/**
	 * 是否匿名
	 */
	private boolean IsAnonymous;
	/**
	 * 状态(草稿，发布，关闭)
	 */
	private VoteStatus Status;
	/**
	 * 选项(最多10个)
	 */
	private ArrayList<VoteChoice> choices;
	/**
	 * 创建日期
	 */
	private Date CreatedTime;
	/**
	 * 开始日期
	 */
	private Date BeginTime;
	/**
	 * 结束日期
	 */
	private Date EndTime;
	/**
	 * 时间戳
	 */
	private Date Timestamp;

	/**
	 * 参与者列表
	 */
	private ArrayList<VoteParticipant> Participants;

	public Guid getId() {
		return id;
	}

	public void setId(Guid id) {
		this.id = id;
	}

	public Guid getCorporationId() {
		return CorporationId;
	}

	public void setCorporationId(Guid corporationId) {
		CorporationId = corporationId;
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public ArrayList<Guid> getImageIds() {
		return ImageIds;
	}

	public void setImageIds(ArrayList<Guid> imageIds) {
		ImageIds = imageIds;
	}

	public String getContentText() {
		return ContentText;
	}

	public void setContentText(String contentText) {
		ContentText = contentText;
	}

	public String getContentJson() {
		return ContentJson;
	}

	public void setContentJson(String contentJson) {
		ContentJson = contentJson;
	}

	public boolean isAllowShare() {
		return AllowShare;
	}

	public void setAllowShare(boolean allowShare) {
		AllowShare = allowShare;
	}

	public Long getResponseChoiceMinCount() {
		return ResponseChoiceMinCount;
	}

	public void setResponseChoiceMinCount(Long responseChoiceMinCount) {
		ResponseChoiceMinCount = responseChoiceMinCount;
	}

	public Long getResponseChoiceMaxCount() {
		return ResponseChoiceMaxCount;
	}

	public void setResponseChoiceMaxCount(Long responseChoiceMaxCount) {
		ResponseChoiceMaxCount = responseChoiceMaxCount;
	}

	public boolean isAnonymous() {
		return IsAnonymous;
	}

	public void setAnonymous(boolean isAnonymous) {
		IsAnonymous = isAnonymous;
	}

	public VoteStatus getStatus() {
		return Status;
	}

	public void setStatus(VoteStatus status) {
		Status = status;
	}

	public ArrayList<VoteChoice> getChoices() {
		return choices;
	}

	public void setChoices(ArrayList<VoteChoice> choices) {
		this.choices = choices;
	}

	public Date getCreatedTime() {
		return CreatedTime;
	}

	public void setCreatedTime(Date createdTime) {
		CreatedTime = createdTime;
	}

	public Date getBeginTime() {
		return BeginTime;
	}

	public void setBeginTime(Date beginTime) {
		BeginTime = beginTime;
	}

	public Date getEndTime() {
		return EndTime;
	}

	public void setEndTime(Date endTime) {
		EndTime = endTime;
	}

	public Date getTimestamp() {
		return Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		Timestamp = timestamp;
	}

	public ArrayList<VoteParticipant> getParticipants() {
		return Participants;
	}

	public void setParticipants(ArrayList<VoteParticipant> participants) {
		Participants = participants;
	}

	// </editor-fold>

	// <editor-fold desc="Nested Type">
	public enum VoteStatus {
		Draft, PUBLISHED, CLOSED;

		/**
		 * Maps each status to its code: Draft 0, PUBLISHED 100, CLOSED 900. writeToParcel sends
		 * this code, and valueOf(int) turns it back.
		 */
		public int value() {
			int returnValue = 0;
			switch (this) {
			case Draft:
				returnValue = 0;
				break;
			case PUBLISHED:
				returnValue = 100;
				break;
			case CLOSED:
				returnValue = 900;
				break;
			}
			return returnValue;
		}

		/**
		 * Reverses value(). Any code other than 0, 100 or 900 falls back to Draft, so valueOf(50)
		 * gives Draft. This int overload sits beside the enum's built-in valueOf(String).
		 */
		public static Vote.VoteStatus valueOf(int value) {
			Vote.VoteStatus result = Draft;
			switch (value) {
			case 0:
				result = Draft;
				break;
			case 100:
				result = PUBLISHED;
				break;
			case 900:
				result = CLOSED;
				break;
			}
			return result;
		}
	}

	public enum Role {
		CREATOR, PARTICIPANT, ANNOUNCER;
		/**
		 * Codes are CREATOR 0, PARTICIPANT 10 and ANNOUNCER 20, the same codes read from each
		 * participant's "Role" key.
		 */
		public int value(){
			int returnValue =0;
			switch(this){
			case CREATOR:
				returnValue = 0;
				break;
			case PARTICIPANT:
				returnValue = 10;
				break;
			case ANNOUNCER:
				returnValue = 20;
				break;
			}
			return returnValue;
		}
		/**
		 * Unknown codes fall back to CREATOR, so a code such as 15 yields CREATOR, the same as 0.
		 */
		public static Vote.Role valueOf(int value){
			Vote.Role result = CREATOR;
			switch(value){
			case 0:
				result = CREATOR;
				break;
			case 10:
				result = PARTICIPANT;
				break;
			case 20:
				result = ANNOUNCER;
				break;
			}
			return result;
		}
	}
	
	public enum QueryType{
		PROGRESSIVE,
		DONE;
		/**
		 * PROGRESSIVE maps to 0 and DONE to 10.
		 */
		public int value(){
			int Value = 0;
			switch(this){
			case PROGRESSIVE:
				Value = 0;
				break;
			case DONE:
				Value = 10;
				break;
			}
			return Value;
		}
		/**
		 * Any code but 10 yields PROGRESSIVE.
		 */
		public static Vote.QueryType valueOf(int Value){
			Vote.QueryType resultType = PROGRESSIVE;
			switch(Value){
			case 0:
				resultType = PROGRESSIVE;
				break;
			case 10:
				resultType = DONE;
				break;
			}
			return resultType;
		}
	}
	
	// </editor-fold>

	// <editor-fold desc="Serialization">
	public static Vote deserialize(JSONObject json) {
		// Starts from an empty Vote and sets each field from its JSON key. With org.json's opt
		// methods, a missing key leaves "" for strings, 0 for numbers and false for flags instead
		// of throwing, so a missing "Status" becomes Draft.
		Vote vote = new Vote();

		vote.setId(JsonUtility.optGuid(json, "Id"));
		vote.setCorporationId(JsonUtility.optGuid(json, "CorporationId"));
		vote.setSubject(json.optString("Subject"));
		// ImageIds
		String imageListString = json.optString("ImageIds");
		// optString returns text whether "ImageIds" holds an array or a string containing one.
		// parseJsonArray turns that text back into an array, and each element is then parsed into
		// a Guid.
		JSONArray array = JsonUtility.parseJsonArray(imageListString);
		ArrayList<Guid> imageList = new ArrayList<Guid>();
		for (int i = 0; i < array.length(); i++) {
			imageList.add(Guid.parse(array.optString(i)));
		}
		vote.setImageIds(imageList);
		vote.setContentText(json.optString("ContentText"));
		vote.setContentJson(json.optString("ContentJson"));
		// 最大选择项
		vote.setResponseChoiceMaxCount(json.optLong("ResponseChoiceMaxCount"));
		// 最小选择项
		vote.setResponseChoiceMinCount(json.optLong("ResponseChoiceMinCount"));
		// 分享
		vote.setAllowShare(json.optBoolean("AllowShare"));
		// 匿名
		vote.setAnonymous(json.optBoolean("IsAnonymous"));

		// Status
		vote.setStatus(Vote.VoteStatus.valueOf(json.optInt("Status")));
		// Choices are not a nested array. VoteChoice.deserialize scans this same vote object for
		// the keys Choice0 through Choice9.
		vote.setChoices(VoteChoice.deserialize(json));

		// CreatedTime
		vote.setCreatedTime(DateTimeUtility.covertStringToDate(json
				.optString("CreatedTime")));
		// BeginTime
		vote.setBeginTime(DateTimeUtility.covertStringToDate(json
				.optString("BeginTime")));
		// EndTime
		vote.setEndTime(DateTimeUtility.covertStringToDate(json
				.optString("EndTime")));
		// Timestamp
		vote.setTimestamp(DateTimeUtility.covertStringToDate(json
				.optString("Timestamp")));
		// Participants
		vote.setParticipants(VoteParticipant.deserialize(json.optJSONArray("Participants")));
		return vote;
	}

	// </editor-fold>

	// <editor-fold desc="Initialization">
	public Vote() {

	}

	// </editor-fold>

	// <editor-fold desc="Parcelable">
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field on one side without the other shifts every later read.
	 */
	public Vote(Parcel in) {
		this.id = (Guid) in.readSerializable();
		this.CorporationId = (Guid) in.readSerializable();
		this.Subject = in.readString();
		// The class loader lets the parcel rebuild the Guid elements of the list.
		this.ImageIds = in.readArrayList(Guid.class.getClassLoader());
		this.ContentText = in.readString();
		this.ContentJson = in.readString();
		this.ResponseChoiceMaxCount = in.readLong();
		this.ResponseChoiceMinCount = in.readLong();
		// Booleans travel as one byte, 1 for true and 0 for false.
		this.AllowShare = in.readByte() != 0;
		this.IsAnonymous = in.readByte() != 0;
		this.Status = Vote.VoteStatus.valueOf(in.readInt());
		this.choices = in.readArrayList(VoteChoice.class.getClassLoader());
		this.CreatedTime = (Date) in.readSerializable();
		this.BeginTime = (Date) in.readSerializable();
		this.EndTime = (Date) in.readSerializable();
		this.Timestamp = (Date) in.readSerializable();
		this.Participants = (ArrayList<VoteParticipant>) in.readArrayList(VoteParticipant.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.id);
		dest.writeSerializable(this.CorporationId);
		dest.writeString(this.Subject);
		dest.writeList(this.ImageIds);
		dest.writeString(this.ContentText);
		dest.writeString(this.ContentJson);
		dest.writeLong(this.ResponseChoiceMaxCount);
		dest.writeLong(this.ResponseChoiceMinCount);
		dest.writeByte((byte) (this.AllowShare ? 1 : 0));
		dest.writeByte((byte) (this.IsAnonymous ? 1 : 0));
		// Status is sent as its int code from VoteStatus.value(), not as the enum itself, and the
		// Parcel constructor maps it back with VoteStatus.valueOf.
		dest.writeInt(this.Status.value());
		dest.writeList(this.choices);
		dest.writeSerializable(this.CreatedTime);
		dest.writeSerializable(this.BeginTime);
		dest.writeSerializable(this.EndTime);
		dest.writeSerializable(this.Timestamp);
		dest.writeList(this.Participants);
	}

	/**
	 * Android calls this CREATOR to rebuild a Vote, or an array of them, from a Parcel.
	 */
	public static final Parcelable.Creator<Vote> CREATOR = new Parcelable.Creator<Vote>() {
		
		@Override
		public Vote createFromParcel(Parcel source) {
			return new Vote(source);
		}

		@Override
		public Vote[] newArray(int size) {
			return new Vote[size];
		}
	};
	//</editor-fold>

}
