package com.garmedor.talktime.entity;

/**
 * A talk between two people (OneToOne) or a named group (Group). Sent on the wire and stored by
 * its number.
 */
public enum TalkType {
    OneToOne(0),
    Group(1);

    private final int value;

    TalkType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * A number this version does not know reads as OneToOne.
     */
    public static TalkType valueOf(int value) {
        return value == Group.value ? Group : OneToOne;
    }
}
