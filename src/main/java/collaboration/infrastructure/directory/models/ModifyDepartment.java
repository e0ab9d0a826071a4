package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The new details of a department, sent by ModifyDepartmentContentItem; the editor hands it from
 * screen to screen.
 */
public class ModifyDepartment implements Parcelable {
	public Guid parentId = Guid.empty;
	public String name = "";
	public String fixedPhone = "";
	public String email = "";
	public String address = "";
	public int position;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(parentId);
		dest.writeString(name);
		dest.writeString(fixedPhone);
		dest.writeString(email);
		dest.writeString(address);
		dest.writeInt(position);
	}

	public static final Creator<ModifyDepartment> CREATOR = new Creator<ModifyDepartment>() {
		@Override
		public ModifyDepartment createFromParcel(Parcel source) {
			ModifyDepartment department = new ModifyDepartment();
			department.parentId = (Guid) source.readSerializable();
			department.name = source.readString();
			department.fixedPhone = source.readString();
			department.email = source.readString();
			department.address = source.readString();
			department.position = source.readInt();
			return department;
		}

		@Override
		public ModifyDepartment[] newArray(int size) {
			return new ModifyDepartment[size];
		}
	};
}
