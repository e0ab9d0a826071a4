package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonWriter;

import java.util.List;

/**
 * The new place of one user in a department.
 */
public class SortUser {
	public Guid userId = Guid.empty;
	public int orderInOrganization;

	public static void serialize(JsonWriter jsonWriter, List<SortUser> users) {
		jsonWriter.beginArray();
		for (SortUser user : users) {
			jsonWriter.beginObject();
			jsonWriter.name("UserId").value(user.userId);
			jsonWriter.name("OrderInOrganization").value(user.orderInOrganization);
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}
}
