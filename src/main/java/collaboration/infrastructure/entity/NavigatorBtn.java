package collaboration.infrastructure.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One crumb of the department path in the directory editor: the department and its parent.
 */
public class NavigatorBtn implements Parcelable {
	public Guid btnOrganizationParentId = Guid.empty;
	public Guid btnOrganizationId = Guid.empty;
	public String btnOrganizationName = "";

	public NavigatorBtn() {
	}

	public NavigatorBtn(Guid btnOrganizationParentId, Guid btnOrganizationId, String btnOrganizationName) {
		this.btnOrganizationParentId = btnOrganizationParentId;
		this.btnOrganizationId = btnOrganizationId;
		this.btnOrganizationName = btnOrganizationName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(btnOrganizationParentId);
		dest.writeSerializable(btnOrganizationId);
		dest.writeString(btnOrganizationName);
	}

	public static final Creator<NavigatorBtn> CREATOR = new Creator<NavigatorBtn>() {
		@Override
		public NavigatorBtn createFromParcel(Parcel source) {
			return new NavigatorBtn((Guid) source.readSerializable(), (Guid) source.readSerializable(), source.readString());
		}

		@Override
		public NavigatorBtn[] newArray(int size) {
			return new NavigatorBtn[size];
		}
	};
}
