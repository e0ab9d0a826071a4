package collaboration.common.view.ui;

/**
 * Asked to request the microphone permission when the chat input is about to record without it.
 */
public interface OnRequestRecordPermissionListener {
    void requestRecordPermission();
}
