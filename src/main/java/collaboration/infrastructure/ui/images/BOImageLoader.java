package collaboration.infrastructure.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The app's image loader, on universal-image-loader: images from urls, local files and the
 * loader's own uri forms ("drawable://", "file://"), kept in a memory and a disk cache.
 */
public class BOImageLoader {

    private static BOImageLoader instance;

    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    private final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final DisplayImageOptions largeOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    private final DisplayImageOptions localOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private final DisplayImageOptions localLargeOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    /**
     * Sets the loader up for the application; called once at start.
     */
    public static synchronized void init(Context context) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (loader.isInited()) {
            return;
        }
        int memoryCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024);
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        loader.init(configuration);
    }

    public static synchronized BOImageLoader getInstance() {
        if (instance == null) {
            instance = new BOImageLoader();
        }
        return instance;
    }

    private BOImageLoader() {
    }

    public void DisplayImage(String url, ImageView imageView) {
        loader.displayImage(url, imageView, defaultOptions);
    }

    public void DisplayImage(String url, ImageView imageView, DisplayImageOptions options) {
        loader.displayImage(url, imageView, options);
    }

    public void DisplayImage(String url, ImageView imageView, OnLoadImageCompleted completed) {
        loader.displayImage(url, imageView, defaultOptions, listener(completed));
    }

    /**
     * Shows the image cut to a circle; defaultResId (0 for none) shows while it loads, when the
     * url is empty and when it fails.
     */
    public void DisplayImageCircle(String url, ImageView imageView, int defaultResId) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cloneFrom(defaultOptions)
                .displayer(new CircleBitmapDisplayer());
        if (defaultResId != 0) {
            builder.showImageOnLoading(defaultResId).showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId);
        }
        loader.displayImage(url, imageView, builder.build());
    }

    /**
     * Shows a large image at the view's size, kept on disk only.
     */
    public void DisplayLargeImage(String url, ImageView imageView) {
        loader.displayImage(url, imageView, largeOptions);
    }

    public void DisplayLocalFile(String path, ImageView imageView) {
        loader.displayImage(fileUri(path), imageView, localOptions);
    }

    /**
     * Shows a local image decoded for width x height; with no size given, for the view's size.
     */
    public void DisplayLocalFile(String path, ImageView imageView, int width, int height) {
        displayLocal(path, imageView, width, height, localOptions);
    }

    public void DisplayLocalLargeFile(String path, ImageView imageView, int width, int height) {
        displayLocal(path, imageView, width, height, localLargeOptions);
    }

    /**
     * Loads an image without showing it, decoded for the size, and hands the bitmap on.
     */
    public void loadImage(String url, ImageSize size, OnLoadImageCompleted completed) {
        loader.loadImage(url, size, defaultOptions, listener(completed));
    }

    public DiskCache getDiskCache() {
        return loader.isInited() ? loader.getDiskCache() : null;
    }

    /**
     * Stops all loading; images asked for later load again.
     */
    public void stop() {
        if (loader.isInited()) {
            loader.stop();
        }
    }

    private void displayLocal(String path, ImageView imageView, int width, int height, DisplayImageOptions options) {
        if (width > 0 && height > 0) {
            loader.displayImage(fileUri(path), new ImageViewAware(imageView), options,
                    new ImageSize(width, height), null, null);
        } else {
            loader.displayImage(fileUri(path), imageView, options);
        }
    }

    private static String fileUri(String path) {
        if (TextUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }

    private static ImageLoadingListener listener(final OnLoadImageCompleted completed) {
        if (completed == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                completed.OnLoadImageFailed();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) {
                    completed.OnLoadImageFailed();
                } else {
                    completed.OnLoadImageCompleted(view, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // the view was given another image meanwhile
            }
        };
    }
}
