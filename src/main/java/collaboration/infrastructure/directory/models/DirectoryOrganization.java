package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One department of the corporation. The corporation itself is the root, under the empty id.
 */
public class DirectoryOrganization implements Serializable {

	private static final long serialVersionUID = -5146394012378823301L;

	public Guid id = Guid.empty;
	public Guid parentId = Guid.empty;
	public Guid corporationId = Guid.empty;
	public String name = "";
	public String fixedPhone = "";
	public String email = "";
	public String address = "";
	public int position;

	public static DirectoryOrganization deserialize(JSONObject json) {
		DirectoryOrganization organization = new DirectoryOrganization();
		organization.id = JsonUtility.optGuid(json, "Id");
		organization.parentId = JsonUtility.optGuid(json, "ParentId");
		organization.corporationId = JsonUtility.optGuid(json, "CorporationId");
		organization.name = json.optString("Name");
		organization.fixedPhone = json.optString("FixedPhone");
		organization.email = json.optString("Email");
		organization.address = json.optString("Address");
		organization.position = json.optInt("Position");
		return organization;
	}

	public static ArrayList<DirectoryOrganization> deserialize(JSONArray json) {
		ArrayList<DirectoryOrganization> organizations = new ArrayList<DirectoryOrganization>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				organizations.add(deserialize(item));
			}
		}
		return organizations;
	}

	/**
	 * Writes every field under the keys deserialize reads.
	 */
	public static void serialize(JsonWriter jsonWriter, DirectoryOrganization organization) {
		jsonWriter.beginObject();
		jsonWriter.name("Id").value(organization.id);
		jsonWriter.name("ParentId").value(organization.parentId);
		jsonWriter.name("CorporationId").value(organization.corporationId);
		jsonWriter.name("Name").value(organization.name);
		jsonWriter.name("FixedPhone").value(organization.fixedPhone);
		jsonWriter.name("Email").value(organization.email);
		jsonWriter.name("Address").value(organization.address);
		jsonWriter.name("Position").value(organization.position);
		jsonWriter.endObject();
	}
}
