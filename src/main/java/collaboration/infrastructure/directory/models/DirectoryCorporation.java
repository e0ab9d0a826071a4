package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A corporation as the directory service describes it; posters is the JSON text of its start-up
 * posters.
 */
public class DirectoryCorporation implements Parcelable {

	public Guid id = Guid.empty;
	public String name = "";
	public long readableId;
	public String posters = "";

	public static DirectoryCorporation deserialize(JSONObject json) {
		DirectoryCorporation corporation = new DirectoryCorporation();
		corporation.id = JsonUtility.optGuid(json, "Id");
		corporation.name = json.optString("Name");
		corporation.readableId = json.optLong("ReadableId");
		corporation.posters = json.optString("Posters");
		return corporation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeString(name);
		dest.writeLong(readableId);
		dest.writeString(posters);
	}

	public static final Creator<DirectoryCorporation> CREATOR = new Creator<DirectoryCorporation>() {
		@Override
		public DirectoryCorporation createFromParcel(Parcel source) {
			DirectoryCorporation corporation = new DirectoryCorporation();
			corporation.id = (Guid) source.readSerializable();
			corporation.name = source.readString();
			corporation.readableId = source.readLong();
			corporation.posters = source.readString();
			return corporation;
		}

		@Override
		public DirectoryCorporation[] newArray(int size) {
			return new DirectoryCorporation[size];
		}
	};
}
