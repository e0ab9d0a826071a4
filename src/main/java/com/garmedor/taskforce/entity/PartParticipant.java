package com.garmedor.taskforce.entity;

import android.common.Guid;

/**
 * The owners and assignees of one of the tasks the user took part in.
 */
public class PartParticipant {
	public Guid taskId = Guid.empty;
	public Participant participants;
}
