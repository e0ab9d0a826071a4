package com.garmedor.taskforce.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A task: what is to be done, by when, by whom (its participants, one owner, one assignee and any
 * observers) and its check points. Dates are local time; timestamp is the server's version mark
 * of the task and changes with every change to it.
 */
public class GeneralTask implements Parcelable {
	public Guid id = Guid.empty;
	public long readableId;
	public String subject = "";
	public String content = "";
	/**
	 * Null on a task being written here until the server has it.
	 */
	public GeneralTaskStatus status;
	public GeneralTaskImportance importance = GeneralTaskImportance.NORMAL;
	public int score;
	public Date dueDate;
	public Date createdDate;
	public Date completedDate;
	public Date closedDate;
	public Date timestamp = new Date(0);
	public ArrayList<TaskParticipant> participants = new ArrayList<TaskParticipant>();
	public List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
	public UserTaskNotes userTaskNotes;

	/**
	 * The current user's own tags on the task, "|"-separated, such as "|work|urgent|".
	 */
	public static class UserTaskNotes {
		public String notes = "";
	}

	public GeneralTask() {
	}

	protected GeneralTask(Parcel in) {
		id = (Guid) in.readSerializable();
		readableId = in.readLong();
		subject = in.readString();
		content = in.readString();
		int statusValue = in.readInt();
		status = statusValue < 0 ? null : GeneralTaskStatus.valueOf(statusValue);
		importance = GeneralTaskImportance.fromValue(in.readInt());
		score = in.readInt();
		dueDate = (Date) in.readSerializable();
		createdDate = (Date) in.readSerializable();
		completedDate = (Date) in.readSerializable();
		closedDate = (Date) in.readSerializable();
		timestamp = (Date) in.readSerializable();
		participants = in.createTypedArrayList(TaskParticipant.CREATOR);
		checkPoints = in.createTypedArrayList(CheckPoint.CREATOR);
		if (in.readInt() == 1) {
			userTaskNotes = new UserTaskNotes();
			userTaskNotes.notes = in.readString();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeLong(readableId);
		dest.writeString(subject);
		dest.writeString(content);
		dest.writeInt(status == null ? -1 : status.value());
		dest.writeInt(importance.value());
		dest.writeInt(score);
		dest.writeSerializable(dueDate);
		dest.writeSerializable(createdDate);
		dest.writeSerializable(completedDate);
		dest.writeSerializable(closedDate);
		dest.writeSerializable(timestamp);
		dest.writeTypedList(participants);
		dest.writeTypedList(checkPoints);
		if (userTaskNotes == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(userTaskNotes.notes);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<GeneralTask> CREATOR = new Creator<GeneralTask>() {
		@Override
		public GeneralTask createFromParcel(Parcel in) {
			return new GeneralTask(in);
		}

		@Override
		public GeneralTask[] newArray(int size) {
			return new GeneralTask[size];
		}
	};

	/**
	 * The first participant holding the role, or null.
	 */
	private TaskParticipant getParticipant(TaskParticipantRole role) {
		if (participants == null) {
			return null;
		}
		for (TaskParticipant participant : participants) {
			if (participant.role == role) {
				return participant;
			}
		}
		return null;
	}

	private boolean hasParticipant(TaskParticipantRole role, Guid userId) {
		if (participants == null || userId == null) {
			return false;
		}
		for (TaskParticipant participant : participants) {
			if (participant.role == role && userId.equals(participant.userId)) {
				return true;
			}
		}
		return false;
	}

	public TaskParticipant getOwnerTaskParticipant() {
		return getParticipant(TaskParticipantRole.OWNER);
	}

	/**
	 * Undoes a transfer that the server did not take: the owner entry gets oldOwnerId back, and
	 * the observer entry that the transfer added, if any, is removed.
	 */
	public void undoTransfer(Guid oldOwnerId, TaskParticipant addedObserver) {
		getOwnerTaskParticipant().userId = oldOwnerId;
		participants.remove(addedObserver);
	}

	/**
	 * Guid.empty when the task has no owner.
	 */
	public Guid getOwnerUserId() {
		TaskParticipant owner = getParticipant(TaskParticipantRole.OWNER);
		return owner == null ? Guid.empty : owner.userId;
	}

	/**
	 * Guid.empty when the task has no assignee.
	 */
	public Guid getAssigneeUserId() {
		TaskParticipant assignee = getParticipant(TaskParticipantRole.ASSIGNEE);
		return assignee == null ? Guid.empty : assignee.userId;
	}

	public boolean isOwner(Guid userId) {
		return hasParticipant(TaskParticipantRole.OWNER, userId);
	}

	public boolean isAssignee(Guid userId) {
		return hasParticipant(TaskParticipantRole.ASSIGNEE, userId);
	}

	/**
	 * True when the user has an observer entry of the task, whatever other role the user holds.
	 */
	public boolean isActualObserver(Guid userId) {
		return hasParticipant(TaskParticipantRole.OBSERVER, userId);
	}

	/**
	 * True when someone outside the user's corporation takes part in the task: user ids of one
	 * corporation share their first eight digits.
	 */
	public boolean isExternalUserTask(Guid userId) {
		if (participants == null || Guid.isNullOrEmpty(userId)) {
			return false;
		}
		for (TaskParticipant participant : participants) {
			if (!Guid.isNullOrEmpty(participant.userId) && !userId.equalsBy8(participant.userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The users with an observer entry, each once, in participant order.
	 */
	public List<Guid> getActualObserverIds() {
		List<Guid> observerIds = new ArrayList<Guid>();
		if (participants != null) {
			for (TaskParticipant participant : participants) {
				if (participant.role == TaskParticipantRole.OBSERVER && !observerIds.contains(participant.userId)) {
					observerIds.add(participant.userId);
				}
			}
		}
		return observerIds;
	}

	/**
	 * Every user of the task, each once, in participant order: the people a log entry can
	 * mention.
	 */
	public ArrayList<Guid> getAtUserListIds() {
		ArrayList<Guid> userIds = new ArrayList<Guid>();
		if (participants != null) {
			for (TaskParticipant participant : participants) {
				if (!Guid.isNullOrEmpty(participant.userId) && !userIds.contains(participant.userId)) {
					userIds.add(participant.userId);
				}
			}
		}
		return userIds;
	}

	/**
	 * The same users as getAtUserListIds, as an array.
	 */
	public Guid[] getTaskParticipantUserId() {
		ArrayList<Guid> userIds = getAtUserListIds();
		return userIds.toArray(new Guid[userIds.size()]);
	}
}
