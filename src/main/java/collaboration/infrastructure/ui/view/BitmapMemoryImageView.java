package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view for bitmaps shared through the image caches: when a cache has already recycled
 * the bitmap shown, nothing is drawn instead of failing on the recycled bitmap.
 */
public class BitmapMemoryImageView extends ImageView {

    public BitmapMemoryImageView(Context context) {
        super(context);
    }

    public BitmapMemoryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapMemoryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }
}
