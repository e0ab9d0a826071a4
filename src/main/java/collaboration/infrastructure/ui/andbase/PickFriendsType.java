package collaboration.infrastructure.ui.andbase;

/**
 * The module a user pick screen is opened from. Its number goes into the "PickType" and
 * "AtFromModule" extras, and chooses the module's look, such as SegmentedRadioGroup's backgrounds.
 */
public enum PickFriendsType {
    TASK_FORCE(1),
    TALK_TIME(2),
    LIVE_VOTE(3),
    FOOTPRINT(4),
    CONCH_SHELL(5),
    DATA_CUBE(6),
    SETTING(7),
    WISHWELL(8);

    private final int value;

    PickFriendsType(int value) {
        this.value = value;
    }

    public static int toInt(PickFriendsType type) {
        return type.value;
    }
}
