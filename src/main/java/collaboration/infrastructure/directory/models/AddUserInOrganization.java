package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonWriter;

import java.util.List;

/**
 * A user to be added to a department, at orderInOrganization.
 */
public class AddUserInOrganization {
	public Guid id = Guid.empty;
	public int orderInOrganization;

	public static void serialize(JsonWriter jsonWriter, List<AddUserInOrganization> users) {
		jsonWriter.beginArray();
		for (AddUserInOrganization user : users) {
			jsonWriter.beginObject();
			jsonWriter.name("Id").value(user.id);
			jsonWriter.name("OrderInOrganization").value(user.orderInOrganization);
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}
}
