package com.garmedor.talktime.entity;

/**
 * Where a message written on this device stands: waiting for the service (Sending), accepted by it
 * (Sent) or refused or unreachable (SendFailed). Stored by its number.
 */
public enum MessageSendStatus {
    Sending(0),
    Sent(1),
    SendFailed(2);

    private final int value;

    MessageSendStatus(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * A number this version does not know reads as Sent, the state of every message the service
     * sent.
     */
    public static MessageSendStatus valueOf(int value) {
        for (MessageSendStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return Sent;
    }
}
