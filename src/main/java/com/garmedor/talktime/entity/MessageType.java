package com.garmedor.talktime.entity;

/**
 * The kind of a message: one a participant wrote (Normal), one the service wrote about the talk
 * itself, such as a participant added or the talk renamed (System), or a kind this version does
 * not know (UnKnown). Sent on the wire and stored by its number.
 */
public enum MessageType {
    Normal(0),
    System(1),
    UnKnown(-1);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * A number this version does not know reads as UnKnown.
     */
    public static MessageType valueOf(int value) {
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UnKnown;
    }
}
