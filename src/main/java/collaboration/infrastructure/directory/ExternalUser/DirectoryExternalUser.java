package collaboration.infrastructure.directory.ExternalUser;

import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user of another corporation that a user has as an external contact; lists show external
 * users among the directory's own. externalCorporation is that corporation as JSON text
 * (DirectoryExternalCorporation reads it).
 */
public class DirectoryExternalUser extends DirectoryUser {

	private static final long serialVersionUID = -2284161958137530370L;

	public String externalCorporation = "";

	public static DirectoryExternalUser deserialize(JSONObject json) {
		DirectoryExternalUser user = new DirectoryExternalUser();
		readFields(json, user);
		// an object here is kept as its JSON text
		user.externalCorporation = json.optString("ExternalCorporation");
		return user;
	}

	/**
	 * A missing array gives an empty list.
	 */
	public static ArrayList<DirectoryExternalUser> deserializes(JSONArray json) {
		ArrayList<DirectoryExternalUser> users = new ArrayList<DirectoryExternalUser>();
		if (json == null) {
			return users;
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				users.add(deserialize(item));
			}
		}
		return users;
	}

	/**
	 * Writes the user's fields that the format turns on and its corporation, under the keys
	 * deserialize reads.
	 */
	public static void serialize(JsonWriter jsonWriter, DirectoryExternalUser user, Format format) {
		jsonWriter.beginObject();
		writeFields(jsonWriter, user, format);
		jsonWriter.name("ExternalCorporation").value(user.externalCorporation);
		jsonWriter.endObject();
	}
}
