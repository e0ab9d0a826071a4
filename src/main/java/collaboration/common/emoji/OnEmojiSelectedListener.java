package collaboration.common.emoji;

/**
 * Told when an emoji, or the delete key, is tapped in an emoji panel.
 */
public interface OnEmojiSelectedListener {

    void onEmojiSelected(Emoji emoji);

    /** The panel's delete key: remove what is before the cursor. */
    void onEmojiDeleted();
}
