package collaboration.common.view.ui;

/**
 * Told of a voice message recorded in the chat input: its file and its length in seconds.
 */
public interface OnRecordCompletedListener {
    void sendRecord(String path, float duration);
}
