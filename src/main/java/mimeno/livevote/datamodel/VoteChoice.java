/*
 * Models one answer option of a vote: its text, image ids, tag and a display flag. deserialize
 * builds the option list from flat keys on the vote's JSON object instead of from a nested array.
 * The Parcel constructor and writeToParcel carry the tag, content and image ids in matching order.
 */
package mimeno.livevote.datamodel;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteChoice implements Parcelable {

	/**
	 * 最多可添加10个选项，因此最多只遍历10次
	 */
	private static final int MAX_COUNT = 10;
	private ArrayList<Guid> ImageIds;
	private String tag;
	private String content;
	/**
	 * Starts true for every new choice; setAnim changes it.
	 */
	private boolean isAnim = true;
	private ArrayList<VoteParticipant> votedMen;

	public VoteChoice() {
	};

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<Guid> getImageIds() {
		return ImageIds;
	}

	public void setImageIds(ArrayList<Guid> imageIds) {
		ImageIds = imageIds;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public ArrayList<VoteParticipant> getVotedMen() {
		return votedMen;
	}

	public void setVotedMen(ArrayList<VoteParticipant> votedMen) {
		this.votedMen = votedMen;
	}

	// <editor-fold desc="Serialization">
	public static ArrayList<VoteChoice> deserialize(JSONObject json) {
		String customTag = "";
		String content = "";
		ArrayList<VoteChoice> choices = new ArrayList<VoteChoice>();
		ArrayList<Guid> imgs = null;

		// Choice i is read from the key "Choice" plus i, and its images from that key plus
		// "ImageIds". For example, Choice0 "Yes" and Choice1 "No" with no Choice2 gives two
		// choices tagged Choice0 and Choice1, and Choice3 is never read even if present.
		for (int i = 0; i < MAX_COUNT; i++) {
			VoteChoice voteChoice = new VoteChoice();

			customTag = "Choice" + i;
			voteChoice.setTag(customTag);
			content = json.optString(customTag);
			imgs = new ArrayList<Guid>();
			String imagesString = json.optString(customTag + "ImageIds");
			// Images come as a string holding a JSON array. An empty or missing string skips
			// parsing and leaves the list empty.
			if (!TextUtils.isEmpty(imagesString)) {
				JSONArray imageArray = JsonUtility.parseJsonArray(imagesString);
				if (imageArray != null) {
					for (int j = 0; j < imageArray.length(); j++) {
						imgs.add(JsonUtility.optGuid(imageArray
								.optString(j)));
					}
				}
			}
			// Stop at the first choice with neither content nor images
			if (TextUtils.isEmpty(content) && imgs.isEmpty()) {
				break;
			}
			voteChoice.setContent(content);
			voteChoice.setImageIds(imgs);
			choices.add(voteChoice);
		}
		return choices;
	}

	// </editor-fold>

	public boolean isAnim() {
		return isAnim;
	}

	public void setAnim(boolean isAnim) {
		this.isAnim = isAnim;
	}

	// <editor-fold desc="Parcelable">
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the tag, content and image ids in the order writeToParcel writes them.
	 */
	public VoteChoice(Parcel in) {
		this.tag = in.readString();
		this.content = in.readString();
		this.ImageIds = (ArrayList<Guid>) in.readArrayList(Guid.class
				.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.tag);
		dest.writeString(this.content);
		dest.writeList(this.ImageIds);
	}

	public static final Parcelable.Creator<VoteChoice> CREATOR = new Parcelable.Creator<VoteChoice>() {

		@Override
		public VoteChoice createFromParcel(Parcel source) {
			return new VoteChoice(source);
		}

		@Override
		public VoteChoice[] newArray(int size) {
			return new VoteChoice[size];
		}
	};

	// </editor-fold>
}
