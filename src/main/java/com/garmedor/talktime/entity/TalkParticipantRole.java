package com.garmedor.talktime.entity;

/**
 * The part a user plays in a talk: the one who started it (Creator) or one taking part
 * (Attendee). Sent on the wire and stored by its number.
 */
public enum TalkParticipantRole {
    Creator(0),
    Attendee(1);

    private final int value;

    TalkParticipantRole(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * A number this version does not know reads as Attendee, the role that may do least.
     */
    public static TalkParticipantRole valueOf(int value) {
        return value == Creator.value ? Creator : Attendee;
    }
}
