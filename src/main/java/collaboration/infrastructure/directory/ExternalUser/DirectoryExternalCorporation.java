package collaboration.infrastructure.directory.ExternalUser;

import android.common.Guid;
import android.common.json.JsonUtility;

import org.json.JSONObject;

/**
 * The corporation of an external user: the record's own id, and the id of the corporation it
 * stands for (phone contact sync keeps the latter).
 */
public class DirectoryExternalCorporation {
	public Guid id = Guid.empty;
	public Guid corporationId = Guid.empty;
	public String name = "";

	public static DirectoryExternalCorporation deserialize(JSONObject json) {
		DirectoryExternalCorporation corporation = new DirectoryExternalCorporation();
		corporation.id = JsonUtility.optGuid(json, "Id");
		corporation.corporationId = JsonUtility.optGuid(json, "CorporationId");
		corporation.name = json.optString("Name");
		return corporation;
	}
}
