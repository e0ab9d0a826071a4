package collaboration.infrastructure.ui.images;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told when BOImageLoader has loaded an image (with the view it was shown in, or null when only
 * loaded) or could not load it.
 */
public interface OnLoadImageCompleted {

    void OnLoadImageCompleted(View view, Bitmap bitmap);

    void OnLoadImageFailed();
}
