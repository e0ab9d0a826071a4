package com.garmedor.taskforce.entity;

/**
 * Where one participant stands in a task: not started yet, started, or done with it.
 */
public enum TaskParticipantStatus {
	CREATED(0),
	STARTED(1),
	COMPLETED(2);

	private final int value;

	private TaskParticipantStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as CREATED.
	 */
	public static TaskParticipantStatus fromValue(int value) {
		for (TaskParticipantStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return CREATED;
	}
}
