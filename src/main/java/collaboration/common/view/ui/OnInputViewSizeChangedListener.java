package collaboration.common.view.ui;

/**
 * Told the height left above the chat input once its panel has opened or closed.
 */
public interface OnInputViewSizeChangedListener {
    void onChanged(boolean needRefresh, int height);
}
