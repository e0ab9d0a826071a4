package com.garmedor.taskforce.entity;

/**
 * The part a user plays in a task: the owner gives it, the assignee does it, observers follow it.
 * Sent on the wire by its number.
 */
public enum TaskParticipantRole {
	OWNER(0),
	ASSIGNEE(1),
	OBSERVER(2);

	private final int value;

	private TaskParticipantRole(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as OBSERVER, the role that may do least.
	 */
	public static TaskParticipantRole valueOf(int value) {
		for (TaskParticipantRole role : values()) {
			if (role.value == value) {
				return role;
			}
		}
		return OBSERVER;
	}
}
