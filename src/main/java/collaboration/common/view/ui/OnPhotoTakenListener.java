package collaboration.common.view.ui;

import android.net.Uri;

/**
 * Told where the camera will save the photo taken from the chat input.
 */
public interface OnPhotoTakenListener {
    void takePhoto(Uri uri);
}
