package com.garmedor.taskforce.serializations;

import com.garmedor.taskforce.entity.CheckPoint;

/**
 * The fields of a task that TaskSerializer writes; a new format writes none. Participants and
 * check points are written when their formats are set, with those formats.
 */
public class GeneralTaskFormat {
	public boolean id;
	public boolean readableId;
	public boolean subject;
	public boolean content;
	public boolean status;
	public boolean importance;
	public boolean score;
	public boolean dueDate;
	public boolean createdDate;
	public boolean completedDate;
	public boolean closedDate;
	public boolean timestamp;
	public boolean userTaskNotes;
	public TaskParticipantFormat participants;
	public CheckPoint.Format checkPointFormat;
}
