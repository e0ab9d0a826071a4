package collaboration.infrastructure.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A badge that one user can award another; imageId is its picture on the directory's image hub.
 */
public class Badge implements Parcelable {
	public Guid id = Guid.empty;
	public String name = "";
	public String description = "";
	public Guid imageId = Guid.empty;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeSerializable(imageId);
	}

	public static final Creator<Badge> CREATOR = new Creator<Badge>() {
		@Override
		public Badge createFromParcel(Parcel source) {
			Badge badge = new Badge();
			badge.id = (Guid) source.readSerializable();
			badge.name = source.readString();
			badge.description = source.readString();
			badge.imageId = (Guid) source.readSerializable();
			return badge;
		}

		@Override
		public Badge[] newArray(int size) {
			return new Badge[size];
		}
	};
}
