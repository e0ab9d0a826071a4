package com.garmedor.talktime.entity;

/**
 * Whether a message stands (Normal) or its writer took it back (Recall). Sent on the wire and
 * stored by its number.
 */
public enum MessageRecallStatus {
    Normal(0),
    Recall(1);

    private final int value;

    MessageRecallStatus(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * A number this version does not know reads as Normal.
     */
    public static MessageRecallStatus valueOf(int value) {
        return value == Recall.value ? Recall : Normal;
    }
}
