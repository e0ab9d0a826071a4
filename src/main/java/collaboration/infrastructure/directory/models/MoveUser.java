package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonWriter;

/**
 * Where a user moves to: the department and the user's place in it.
 */
public class MoveUser {
	public Guid organizationId = Guid.empty;
	public int orderInOrganization;

	/**
	 * Writes the whole JSON object, opening and closing it.
	 */
	public static void serialize(JsonWriter jsonWriter, MoveUser user) {
		jsonWriter.beginObject();
		jsonWriter.name("OrganizationId").value(user.organizationId);
		jsonWriter.name("OrderInOrganization").value(user.orderInOrganization);
		jsonWriter.endObject();
	}
}
