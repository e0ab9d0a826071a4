package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonWriter;

/**
 * A department to be created under parentId.
 */
public class NewDepartment {
	public Guid corporationId = Guid.empty;
	public Guid parentId = Guid.empty;
	public String name = "";
	public String fixedPhone = "";
	public String email = "";
	public String address = "";
	public int position;

	public static void serialize(JsonWriter jsonWriter, NewDepartment department) {
		jsonWriter.beginObject();
		jsonWriter.name("CorporationId").value(department.corporationId);
		jsonWriter.name("ParentId").value(Guid.isNullOrEmpty(department.parentId) ? Guid.empty : department.parentId);
		jsonWriter.name("Name").value(department.name);
		jsonWriter.name("FixedPhone").value(department.fixedPhone);
		jsonWriter.name("Email").value(department.email);
		jsonWriter.name("Address").value(department.address);
		jsonWriter.name("Position").value(department.position);
		jsonWriter.endObject();
	}
}
