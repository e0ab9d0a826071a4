package collaboration.infrastructure.directory.models;

import android.common.Guid;

/**
 * The new details of a department, sent by ModifyDepartmentContentItem.
 */
public class ModifyDepartment {
	public Guid parentId = Guid.empty;
	public String name = "";
	public String fixedPhone = "";
	public String email = "";
	public String address = "";
	public int position;
}
