package com.garmedor.taskforce.serializations;

/**
 * The fields of a task participant that TaskSerializer writes; a new format writes none.
 */
public class TaskParticipantFormat {
	public boolean taskId;
	public boolean userId;
	public boolean participantId;
	public boolean role;
	public boolean status;
	public boolean readDate;
	public boolean acceptedDate;
	public boolean startedDate;
	public boolean completedDate;
	public boolean score;
}
