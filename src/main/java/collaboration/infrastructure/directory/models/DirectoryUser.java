package collaboration.infrastructure.directory.models;

import android.common.ChinesePinyinUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One person of the corporation's directory, as the directory service sends it. Two users are the
 * same user when their ids are equal.
 */
public class DirectoryUser implements Serializable {

	private static final long serialVersionUID = 3418235160716480115L;

	private static final ChinesePinyinUtility chinesePinyinUtility = new ChinesePinyinUtility();

	public Guid id = Guid.empty;
	public Guid organizationId = Guid.empty;
	public String name = "";
	public String englishName = "";
	public Guid portraitId = Guid.empty;
	public int gender;
	public String title = "";
	public String position = "";
	public String email = "";
	public String mobile = "";
	public String emotionSignature = "";
	public String techLevel = "";
	public String emotionImagesJson = "";
	public String officeTel = "";
	public String homeTel = "";
	public String officeAddress = "";
	public String citizenIdNumber = "";
	public boolean disabled;

	/**
	 * Which fields serialize writes; every field is off until set.
	 */
	public static class Format {
		public boolean id;
		public boolean organizationId;
		public boolean name;
		public boolean englishName;
		public boolean portraitId;
		public boolean gender;
		public boolean title;
		public boolean position;
		public boolean email;
		public boolean mobile;
		public boolean emotionSignature;
		public boolean techLevel;
		public boolean emotionImagesJson;
		public boolean officeTel;
		public boolean homeTel;
		public boolean officeAddress;
		public boolean citizenIdNumber;
		public boolean disabled;
	}

	/**
	 * The upper-cased pinyin sort key of a name, or "" when the name is empty or does not start
	 * with a letter; the lists file such names under '#'.
	 */
	public static String getIndexString(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		String key = chinesePinyinUtility.getSortKey(name);
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		key = key.toUpperCase();
		char first = key.charAt(0);
		if (first < 'A' || first > 'Z') {
			return "";
		}
		return key;
	}

	public static DirectoryUser deserialize(JSONObject json) {
		DirectoryUser user = new DirectoryUser();
		readFields(json, user);
		return user;
	}

	/**
	 * Fills the fields of a user, or of a subclass's instance, from the service's JSON.
	 */
	protected static void readFields(JSONObject json, DirectoryUser user) {
		user.id = JsonUtility.optGuid(json, "Id");
		user.organizationId = JsonUtility.optGuid(json, "OrganizationId");
		user.name = json.optString("Name");
		user.englishName = json.optString("EnglishName");
		user.portraitId = JsonUtility.optGuid(json, "PortraitId");
		user.gender = json.optInt("Gender");
		user.title = json.optString("Title");
		user.position = json.optString("Position");
		user.email = json.optString("Email");
		user.mobile = json.optString("Mobile");
		user.emotionSignature = json.optString("EmotionSignature");
		user.techLevel = json.optString("TechLevel");
		user.emotionImagesJson = json.optString("EmotionImagesJson");
		user.officeTel = json.optString("OfficeTel");
		user.homeTel = json.optString("HomeTel");
		user.officeAddress = json.optString("OfficeAddress");
		user.citizenIdNumber = json.optString("CitizenIdNumber");
		user.disabled = json.optBoolean("Disabled");
	}

	public static ArrayList<DirectoryUser> deserialize(JSONArray json) {
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				users.add(deserialize(item));
			}
		}
		return users;
	}

	/**
	 * Writes one user as a JSON object with the keys deserialize reads, only those the format
	 * turns on.
	 */
	public static void serialize(JsonWriter jsonWriter, DirectoryUser user, Format format) {
		jsonWriter.beginObject();
		writeFields(jsonWriter, user, format);
		jsonWriter.endObject();
	}

	/**
	 * Writes the fields the format turns on into an object the caller has opened.
	 */
	protected static void writeFields(JsonWriter jsonWriter, DirectoryUser user, Format format) {
		if (format.id) jsonWriter.name("Id").value(user.id);
		if (format.organizationId) jsonWriter.name("OrganizationId").value(user.organizationId);
		if (format.name) jsonWriter.name("Name").value(user.name);
		if (format.englishName) jsonWriter.name("EnglishName").value(user.englishName);
		if (format.portraitId) jsonWriter.name("PortraitId").value(user.portraitId);
		if (format.gender) jsonWriter.name("Gender").value(user.gender);
		if (format.title) jsonWriter.name("Title").value(user.title);
		if (format.position) jsonWriter.name("Position").value(user.position);
		if (format.email) jsonWriter.name("Email").value(user.email);
		if (format.mobile) jsonWriter.name("Mobile").value(user.mobile);
		if (format.emotionSignature) jsonWriter.name("EmotionSignature").value(user.emotionSignature);
		if (format.techLevel) jsonWriter.name("TechLevel").value(user.techLevel);
		if (format.emotionImagesJson) jsonWriter.name("EmotionImagesJson").value(user.emotionImagesJson);
		if (format.officeTel) jsonWriter.name("OfficeTel").value(user.officeTel);
		if (format.homeTel) jsonWriter.name("HomeTel").value(user.homeTel);
		if (format.officeAddress) jsonWriter.name("OfficeAddress").value(user.officeAddress);
		if (format.citizenIdNumber) jsonWriter.name("CitizenIdNumber").value(user.citizenIdNumber);
		if (format.disabled) jsonWriter.name("Disabled").value(user.disabled);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DirectoryUser)) return false;
		Guid otherId = ((DirectoryUser) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
