package com.garmedor.taskforce.entity;

/**
 * How important a task is, sent on the wire by its number.
 */
public enum GeneralTaskImportance {
	LOW(0),
	NORMAL(1),
	HIGH(2);

	private final int value;

	private GeneralTaskImportance(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * An unknown number reads as NORMAL.
	 */
	public static GeneralTaskImportance fromValue(int value) {
		for (GeneralTaskImportance importance : values()) {
			if (importance.value == value) {
				return importance;
			}
		}
		return NORMAL;
	}
}
