package com.garmedor.taskforce.entity;

import java.util.Date;

/**
 * For one role of the user: how many tasks, how many unread log entries in them, and when the
 * latest unread entry was written (local time).
 */
public class ParticipatedTaskCount {
	public TaskParticipantRole role = TaskParticipantRole.OBSERVER;
	public int count;
	public int unreadLogCount;
	public Date lastUnreadLogCreatedTime = new Date(0);
}
