package collaboration.infrastructure.directory.ExternalUser;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request from sourceUserId to become an external contact; additionalInformationJson carries
 * the requester's note under "Text".
 */
public class ExternalUserRequest implements Parcelable {
	public Guid requestId = Guid.empty;
	public Guid sourceUserId = Guid.empty;
	public Guid targetUserId = Guid.empty;
	public int type;
	public ExternalUserRequestStatus status = ExternalUserRequestStatus.Waiting;
	public String additionalInformationJson = "";

	public static ExternalUserRequest deserialize(JSONObject json) {
		ExternalUserRequest request = new ExternalUserRequest();
		request.requestId = JsonUtility.optGuid(json, "Id");
		request.sourceUserId = JsonUtility.optGuid(json, "SourceUserId");
		request.targetUserId = JsonUtility.optGuid(json, "TargetUserId");
		request.type = json.optInt("Type");
		request.status = ExternalUserRequestStatus.valueOf(json.optInt("Status"));
		request.additionalInformationJson = json.optString("AdditionalInformationJson");
		return request;
	}

	public static ArrayList<ExternalUserRequest> deserializes(JSONArray json) throws JSONException {
		ArrayList<ExternalUserRequest> requests = new ArrayList<ExternalUserRequest>();
		for (int i = 0; i < json.length(); i++) {
			requests.add(deserialize(json.getJSONObject(i)));
		}
		return requests;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(requestId);
		dest.writeSerializable(sourceUserId);
		dest.writeSerializable(targetUserId);
		dest.writeInt(type);
		dest.writeInt(ExternalUserRequestStatus.toInt(status));
		dest.writeString(additionalInformationJson);
	}

	public static final Creator<ExternalUserRequest> CREATOR = new Creator<ExternalUserRequest>() {
		@Override
		public ExternalUserRequest createFromParcel(Parcel source) {
			ExternalUserRequest request = new ExternalUserRequest();
			request.requestId = (Guid) source.readSerializable();
			request.sourceUserId = (Guid) source.readSerializable();
			request.targetUserId = (Guid) source.readSerializable();
			request.type = source.readInt();
			request.status = ExternalUserRequestStatus.valueOf(source.readInt());
			request.additionalInformationJson = source.readString();
			return request;
		}

		@Override
		public ExternalUserRequest[] newArray(int size) {
			return new ExternalUserRequest[size];
		}
	};
}
