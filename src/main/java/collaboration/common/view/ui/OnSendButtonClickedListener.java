package collaboration.common.view.ui;

import android.view.View;

/**
 * Told when the chat input's send button is tapped, with the text to send.
 */
public interface OnSendButtonClickedListener {
    void onClicked(View view, String text);
}
