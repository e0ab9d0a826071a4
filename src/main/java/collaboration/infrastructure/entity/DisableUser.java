package collaboration.infrastructure.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A user of the corporation as user management lists it, with whether the account is disabled.
 * Two entries are equal when their ids are. Parcelable, so a list of them travels in an intent.
 */
public class DisableUser implements Parcelable {
	private Guid id = Guid.empty;
	private String name = "";
	private boolean disabled;
	private Date createdTime;

	public Guid getId() {
		return id;
	}

	public void setId(Guid id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DisableUser)) return false;
		Guid otherId = ((DisableUser) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeString(name);
		dest.writeInt(disabled ? 1 : 0);
		dest.writeLong(createdTime == null ? -1L : createdTime.getTime());
	}

	public static final Creator<DisableUser> CREATOR = new Creator<DisableUser>() {
		@Override
		public DisableUser createFromParcel(Parcel source) {
			DisableUser user = new DisableUser();
			user.id = (Guid) source.readSerializable();
			user.name = source.readString();
			user.disabled = source.readInt() == 1;
			long time = source.readLong();
			user.createdTime = time == -1L ? null : new Date(time);
			return user;
		}

		@Override
		public DisableUser[] newArray(int size) {
			return new DisableUser[size];
		}
	};
}
