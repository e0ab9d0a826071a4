package collaboration.common.view.ui;

/**
 * Told when the chat input's panel opens or closes, with the input's height above which the
 * screen's content is left.
 */
public interface OnKeyboardOpenedListener {
    void open(int height);

    void close(int height);
}
