package com.garmedor.taskforce.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A task as one participant sees it: the task, the participant's own tags (notes, such as
 * "|work|urgent|"), the folder the participant put it in, the count of log entries the
 * participant has not read, and the metadata of the latest unread entry.
 */
public class UserTask implements Parcelable {
	public Guid userId = Guid.empty;
	public Guid taskId = Guid.empty;
	public Guid folderId = Guid.empty;
	public String notes = "";
	public long unreadLogCount;
	public String MetadataJson = "";
	public GeneralTask task;

	public UserTask() {
	}

	protected UserTask(Parcel in) {
		userId = (Guid) in.readSerializable();
		taskId = (Guid) in.readSerializable();
		folderId = (Guid) in.readSerializable();
		notes = in.readString();
		unreadLogCount = in.readLong();
		MetadataJson = in.readString();
		task = in.readParcelable(GeneralTask.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(userId);
		dest.writeSerializable(taskId);
		dest.writeSerializable(folderId);
		dest.writeString(notes);
		dest.writeLong(unreadLogCount);
		dest.writeString(MetadataJson);
		dest.writeParcelable(task, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UserTask> CREATOR = new Creator<UserTask>() {
		@Override
		public UserTask createFromParcel(Parcel in) {
			return new UserTask(in);
		}

		@Override
		public UserTask[] newArray(int size) {
			return new UserTask[size];
		}
	};
}
