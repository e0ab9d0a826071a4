package collaboration.infrastructure.directory.ExternalUser;

import android.common.Guid;
import android.common.json.JsonUtility;

import org.json.JSONObject;

/**
 * The corporation of an external user.
 */
public class DirectoryExternalCorporation {
	public Guid corporationId = Guid.empty;
	public String name = "";

	public static DirectoryExternalCorporation deserialize(JSONObject json) {
		DirectoryExternalCorporation corporation = new DirectoryExternalCorporation();
		corporation.corporationId = JsonUtility.optGuid(json, "CorporationId");
		corporation.name = json.optString("Name");
		return corporation;
	}
}
