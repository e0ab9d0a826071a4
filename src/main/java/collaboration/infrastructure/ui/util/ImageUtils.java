package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.common.MD5;
import android.common.Storage;
import android.common.StorageUtility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Bitmap helpers: reading resources, fitting sizes, blurring, and saving images into the app's
 * picture folder, where the gallery finds them.
 */
public class ImageUtils {

    private static final String PICTURES_FOLDER = "/iOffice/iOffice100/pictures";

    /**
     * Decodes a drawable resource in the lighter RGB_565 form.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream stream = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    /**
     * The size of a width x height image shrunk, keeping its proportions, to fit in maxWidth x
     * maxHeight; an image that fits, or has no size, keeps its own.
     */
    public static int[] getReSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0 || (width <= maxWidth && height <= maxHeight)) {
            return new int[]{width, height};
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /**
     * Tells the media scanner about a new photo, so that the gallery shows it.
     */
    public static void scanPhotos(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * Blurs the bitmap by averaging each pixel with its neighbours within radius, in two passes
     * (rows, then columns), three times over. The result is drawn into the bitmap itself when it
     * may be reused and is mutable, otherwise into a copy.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void boxBlur(int[] source, int[] target, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    int pixel = source[index(line, i, width, horizontal)];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                target[index(line, i, width, horizontal)] = (int) (a / count) << 24 | (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                int out = i - radius;
                if (out >= 0) {
                    int pixel = source[index(line, out, width, horizontal)];
                    a -= pixel >>> 24;
                    r -= (pixel >> 16) & 0xff;
                    g -= (pixel >> 8) & 0xff;
                    b -= pixel & 0xff;
                    count--;
                }
                int in = i + radius + 1;
                if (in < length) {
                    int pixel = source[index(line, in, width, horizontal)];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    /**
     * Writes the bitmap as a PNG under the given file name into the picture folder, and gives its
     * path, or null when it could not be written.
     */
    public static String saveBitmapToLocation(String fileName, Bitmap bitmap) {
        File file = new File(picturesFolder(CollaborationHeart.getAppContext()), fileName);
        try {
            writeBitmap(bitmap, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves an image into the picture folder: the downloaded file at imagePath when there is one,
     * else the image the view shows. Tells the user where it went.
     */
    public static void downImageToLocation(Activity activity, String imageUrl, String imagePath, ImageViewTouch imageView) {
        File target = new File(picturesFolder(activity), pictureName(imageUrl, imagePath));
        boolean saved = false;
        try {
            File source = imagePath == null ? null : new File(imagePath);
            if (source != null && source.exists()) {
                StorageUtility.copyFile(source, target);
                saved = true;
            } else {
                Bitmap bitmap = bitmapOf(imageView);
                if (bitmap != null) {
                    writeBitmap(bitmap, target);
                    saved = true;
                }
            }
        } catch (IOException e) {
            saved = false;
        }
        tellSaved(activity, saved ? target : null);
    }

    /**
     * As downImageToLocation for an image loaded from imageUrl, to be run off the main thread:
     * the image comes from the loader's disk cache, else from the view, else is downloaded.
     */
    public static void asyncDownImageToLocation(final Activity activity, String imageUrl, ImageViewTouch imageView) throws IOException {
        File target = new File(picturesFolder(activity), pictureName(imageUrl, null));
        File cached = BOImageLoader.getInstance().getDiskCache() == null ? null
                : BOImageLoader.getInstance().getDiskCache().get(imageUrl);
        Bitmap bitmap = bitmapOf(imageView);
        if (cached != null && cached.exists()) {
            StorageUtility.copyFile(cached, target);
        } else if (bitmap != null) {
            writeBitmap(bitmap, target);
        } else {
            download(imageUrl, target);
        }
        final File saved = target;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tellSaved(activity, saved);
            }
        });
    }

    private static void tellSaved(Context context, File saved) {
        if (saved != null) {
            scanPhotos(saved, context);
            Toast.makeText(context, context.getString(R.string.image_save_to) + saved.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static File picturesFolder(Context context) {
        File folder = new File(Storage.getExternalStorageRoot(context) + PICTURES_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static String pictureName(String imageUrl, String imagePath) {
        if (imagePath != null) {
            return new File(imagePath).getName() + ".jpg";
        }
        return MD5.calculateMD5(imageUrl == null ? "" : imageUrl) + ".jpg";
    }

    private static Bitmap bitmapOf(ImageView imageView) {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }
        return null;
    }

    private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            Bitmap.CompressFormat format = file.getName().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("could not encode " + file);
            }
        } finally {
            out.close();
        }
    }

    private static void download(String imageUrl, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
