package com.garmedor.taskforce.entity;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of a task's to-do list: a title, the participant it is for (Guid.empty for nobody),
 * its place in the list, whether it is ticked, and its due time. Times are local time here and
 * UTC on the wire, where "1900-01-01 00:00:00" stands for no due time.
 */
public class CheckPoint implements Parcelable {
	static final String NO_DUE_TIME = "1900-01-01 00:00:00";

	/**
	 * Every field, for handing check points from one screen to another as JSON.
	 */
	public static final Format _format = new Format(true);

	public Guid id = Guid.empty;
	public Guid taskId = Guid.empty;
	public Guid userId = Guid.empty;
	public String title = "";
	public int position;
	public TaskCheckPointStatus status = TaskCheckPointStatus.Unchecked;
	public Date createdTime;
	public Date dueTime;
	public Date completedTime;

	/**
	 * The fields serialize writes; a new format writes none.
	 */
	public static class Format {
		public boolean id;
		public boolean taskId;
		public boolean userId;
		public boolean title;
		public boolean position;
		public boolean status;
		public boolean createdTime;
		public boolean dueTime;
		public boolean completedTime;

		public Format() {
		}

		Format(boolean all) {
			id = all;
			taskId = all;
			userId = all;
			title = all;
			position = all;
			status = all;
			createdTime = all;
			dueTime = all;
			completedTime = all;
		}
	}

	public CheckPoint() {
	}

	protected CheckPoint(Parcel in) {
		id = (Guid) in.readSerializable();
		taskId = (Guid) in.readSerializable();
		userId = (Guid) in.readSerializable();
		title = in.readString();
		position = in.readInt();
		status = TaskCheckPointStatus.valueOf(in.readInt());
		createdTime = (Date) in.readSerializable();
		dueTime = (Date) in.readSerializable();
		completedTime = (Date) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeSerializable(taskId);
		dest.writeSerializable(userId);
		dest.writeString(title);
		dest.writeInt(position);
		dest.writeInt(status.value());
		dest.writeSerializable(createdTime);
		dest.writeSerializable(dueTime);
		dest.writeSerializable(completedTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CheckPoint> CREATOR = new Creator<CheckPoint>() {
		@Override
		public CheckPoint createFromParcel(Parcel in) {
			return new CheckPoint(in);
		}

		@Override
		public CheckPoint[] newArray(int size) {
			return new CheckPoint[size];
		}
	};

	/**
	 * Two check points are equal when they are the same item (id) with the same person, title,
	 * tick and due time; their place in a list is the list's business.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CheckPoint)) {
			return false;
		}
		CheckPoint other = (CheckPoint) obj;
		return same(id, other.id) && same(userId, other.userId) && same(title, other.title) && status == other.status
				&& same(dueTime, other.dueTime);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static void serialize(JsonWriter writer, CheckPoint checkPoint, Format format) {
		writer.beginObject();
		if (format.id) {
			writer.name("Id").value(checkPoint.id);
		}
		if (format.taskId) {
			writer.name("TaskId").value(checkPoint.taskId);
		}
		if (format.userId) {
			writer.name("UserId").value(checkPoint.userId);
		}
		if (format.title) {
			writer.name("Title").value(checkPoint.title);
		}
		if (format.position) {
			writer.name("Position").value(checkPoint.position);
		}
		if (format.status) {
			writer.name("Status").value(checkPoint.status.value());
		}
		if (format.createdTime) {
			writer.name("CreatedTime").value(writeTime(checkPoint.createdTime));
		}
		if (format.dueTime) {
			writer.name("DueTime").value(writeTime(checkPoint.dueTime));
		}
		if (format.completedTime) {
			writer.name("CompletedTime").value(writeTime(checkPoint.completedTime));
		}
		writer.endObject();
	}

	/**
	 * Writes the list as a JSON array, in list order.
	 */
	public static void serialize(JsonWriter writer, List<CheckPoint> checkPoints, Format format) {
		writer.beginArray();
		if (checkPoints != null) {
			for (CheckPoint checkPoint : checkPoints) {
				serialize(writer, checkPoint, format);
			}
		}
		writer.endArray();
	}

	public static CheckPoint deserialize(JSONObject json) {
		CheckPoint checkPoint = new CheckPoint();
		checkPoint.id = JsonUtility.optGuid(json, "Id");
		checkPoint.taskId = JsonUtility.optGuid(json, "TaskId");
		checkPoint.userId = JsonUtility.optGuid(json, "UserId");
		checkPoint.title = json.optString("Title");
		checkPoint.position = json.optInt("Position");
		checkPoint.status = TaskCheckPointStatus.valueOf(json.optInt("Status"));
		checkPoint.createdTime = readTime(json.optString("CreatedTime"));
		checkPoint.dueTime = readTime(json.optString("DueTime"));
		checkPoint.completedTime = readTime(json.optString("CompletedTime"));
		return checkPoint;
	}

	/**
	 * Reads a JSON array of check points; entries that are not objects are skipped.
	 */
	public static ArrayList<CheckPoint> deserialize(JSONArray jsonArray) {
		ArrayList<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
		if (jsonArray == null) {
			return checkPoints;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				checkPoints.add(deserialize(json));
			}
		}
		return checkPoints;
	}

	private static String writeTime(Date localTime) {
		if (localTime == null) {
			return NO_DUE_TIME;
		}
		return DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(localTime));
	}

	private static Date readTime(String utcTime) {
		if (NO_DUE_TIME.equals(utcTime)) {
			return null;
		}
		return DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(utcTime));
	}
}
