package collaboration.infrastructure.ui.albumutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small versions of album images for grids: decoded off the main thread (from the image's
 * thumbnail when there is one, else from the image itself) and kept in memory.
 */
public class BitmapCache {

    /**
     * Told on the main thread when an image has been decoded; params[0] is the image's path.
     */
    public interface ImageCallback {
        void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
    }

    private static final int THUMBNAIL_SIZE = 256;
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2);

    private final int defaultResId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 8 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public BitmapCache(Context context, int defaultResId) {
        this.defaultResId = defaultResId;
    }

    /**
     * Shows the default image in the view until the image at sourcePath has been decoded, then
     * hands the bitmap to the callback; a cached one is handed at once.
     */
    public void displayBmp(final ImageView imageView, final String thumbnailPath, final String sourcePath,
                           final ImageCallback callback) {
        if (TextUtils.isEmpty(sourcePath) && TextUtils.isEmpty(thumbnailPath)) {
            requests.remove(imageView);
            imageView.setImageResource(defaultResId);
            return;
        }
        final String key = !TextUtils.isEmpty(sourcePath) ? sourcePath : thumbnailPath;
        requests.put(imageView, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            if (callback != null) {
                callback.imageLoad(imageView, cached, sourcePath);
            } else {
                imageView.setImageBitmap(cached);
            }
            return;
        }
        imageView.setImageResource(defaultResId);
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(thumbnailPath) && new File(thumbnailPath).exists()) {
                    bitmap = decode(thumbnailPath);
                }
                if (bitmap == null && !TextUtils.isEmpty(sourcePath)) {
                    bitmap = decode(sourcePath);
                }
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.imageLoad(imageView, result, sourcePath);
                        } else if (key.equals(requests.get(imageView))) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }
}
