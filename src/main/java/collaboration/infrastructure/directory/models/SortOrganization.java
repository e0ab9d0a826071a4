package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonWriter;

import java.util.List;

/**
 * The new place of one department among its siblings.
 */
public class SortOrganization {
	public Guid id = Guid.empty;
	public int position;

	public static void serialize(JsonWriter jsonWriter, List<SortOrganization> organizations) {
		jsonWriter.beginArray();
		for (SortOrganization organization : organizations) {
			jsonWriter.beginObject();
			jsonWriter.name("Id").value(organization.id);
			jsonWriter.name("Position").value(organization.position);
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}
}
