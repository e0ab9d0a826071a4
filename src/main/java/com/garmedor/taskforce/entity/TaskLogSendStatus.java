package com.garmedor.taskforce.entity;

/**
 * The sending state of a log entry written on this device. Entries read from the server are SENT.
 * The send box stores it by name.
 */
public enum TaskLogSendStatus {
	SENDING,
	SENT,
	SENDFAILED
}
