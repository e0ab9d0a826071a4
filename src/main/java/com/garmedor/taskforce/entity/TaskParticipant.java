package com.garmedor.taskforce.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One user's place in a task: the role, where the user stands in it and when, and the score the
 * user got. A user who holds two roles has two entries. Dates are local time.
 */
public class TaskParticipant implements Parcelable {
	public Guid taskId = Guid.empty;
	public Guid userId = Guid.empty;
	public Guid participantId = Guid.empty;
	public TaskParticipantRole role = TaskParticipantRole.OBSERVER;
	public TaskParticipantStatus status = TaskParticipantStatus.CREATED;
	public Date readDate;
	public Date acceptedDate;
	public Date startedDate;
	public Date completedDate;
	public int score;

	public TaskParticipant() {
	}

	protected TaskParticipant(Parcel in) {
		taskId = (Guid) in.readSerializable();
		userId = (Guid) in.readSerializable();
		participantId = (Guid) in.readSerializable();
		role = TaskParticipantRole.valueOf(in.readInt());
		status = TaskParticipantStatus.fromValue(in.readInt());
		readDate = (Date) in.readSerializable();
		acceptedDate = (Date) in.readSerializable();
		startedDate = (Date) in.readSerializable();
		completedDate = (Date) in.readSerializable();
		score = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(taskId);
		dest.writeSerializable(userId);
		dest.writeSerializable(participantId);
		dest.writeInt(role.value());
		dest.writeInt(status.value());
		dest.writeSerializable(readDate);
		dest.writeSerializable(acceptedDate);
		dest.writeSerializable(startedDate);
		dest.writeSerializable(completedDate);
		dest.writeInt(score);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TaskParticipant> CREATOR = new Creator<TaskParticipant>() {
		@Override
		public TaskParticipant createFromParcel(Parcel in) {
			return new TaskParticipant(in);
		}

		@Override
		public TaskParticipant[] newArray(int size) {
			return new TaskParticipant[size];
		}
	};
}
