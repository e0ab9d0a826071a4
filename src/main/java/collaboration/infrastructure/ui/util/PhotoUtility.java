package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.common.ActionBarStyle;
import android.common.Guid;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import collaboration.infrastructure.CollaborationHeart;

/**
 * Taking photos and picking images for a screen. The screen hears the result in
 * onActivityResult under these request codes: 1000 a photo taken (read it with onPhotoTaken),
 * 1001 an image picked in the system gallery (onImagePicked), 1003 images picked in the app's
 * own picker (a "selectedImageItem" list of ImageItem and "isOrigin"), 1004 a photo taken and
 * previewed ("ImagePath" and "isSendOrigin").
 */
public class PhotoUtility {

    public static final int REQUEST_TAKE_PHOTO = 1000;
    public static final int REQUEST_PICK_IMAGE = 1001;
    public static final int REQUEST_SELECT_PHOTOS = 1003;
    public static final int REQUEST_TAKE_PHOTO_WITH_PREVIEW = 1004;

    // The screens are named rather than referenced, as they belong to other parts of the app.
    private static final String TAKE_PHOTO_ACTIVITY = "collaboration.infrastructure.ui.TakePhotoActivity";
    private static final String SELECT_PHOTOS_ACTIVITY = "mimeno.momentgarden.ui.SelectPhotosActivity";
    private static final String PREVIEW_ACTIVITY = "mimeno.momentgarden.ui.ImagePreviewWithOriginActivity";

    private static final int MAX_ROTATED_SIZE = 2048;

    /**
     * The folder photos are taken into, made when missing.
     */
    public static File getPhotoUtilityCacheFolder() {
        File folder = new File(StorageUtility.combinePath(
                Storage.getExternalStorageRoot(CollaborationHeart.getAppContext()).getAbsolutePath(), "PhotoCache"));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    //region taking photos
    /**
     * Opens the camera for a new photo in the cache folder, and gives the photo's file uri to
     * keep for onPhotoTaken.
     */
    public static Uri takePhoto(Activity activity) {
        File photo = new File(getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
        Intent intent = new Intent().setClassName(activity, TAKE_PHOTO_ACTIVITY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("uri", FileProvider.getUriForFile(activity, SystemUtility.FILE_PROVIDER_AUTHORITY, photo));
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        return Uri.fromFile(photo);
    }

    /**
     * Opens the camera with a preview to send the photo from, at its original size or not.
     */
    public static void takePhotoWithPreview(Activity activity) {
        activity.startActivityForResult(new Intent().setClassName(activity, PREVIEW_ACTIVITY),
                REQUEST_TAKE_PHOTO_WITH_PREVIEW);
    }

    /**
     * The path of the photo taken to the uri takePhoto gave, or null when there is none.
     */
    public static String onPhotoTaken(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath()
                : new File(getPhotoUtilityCacheFolder(), uri.getLastPathSegment()).getAbsolutePath();
        return path != null && new File(path).exists() ? path : null;
    }
    //endregion

    //region picking images
    /**
     * Picks one image in the system gallery.
     */
    public static void pickImage1(Activity activity, String title) {
        activity.startActivityForResult(Intent.createChooser(galleryIntent(), title), REQUEST_PICK_IMAGE);
    }

    /**
     * Picks one image in the system gallery, heard by the fragment.
     */
    public static void pickImage(Fragment fragment, String title) {
        fragment.startActivityForResult(Intent.createChooser(galleryIntent(), title), REQUEST_PICK_IMAGE);
    }

    /**
     * Picks images in the app's picker, selectedCount of its nine being taken already.
     */
    public static void pickImage(Activity activity, int selectedCount, boolean needOriginImage) {
        activity.startActivityForResult(selectPhotosIntent(activity, ActionBarStyle.iSpace, false, needOriginImage)
                .putExtra("selectCount", selectedCount), REQUEST_SELECT_PHOTOS);
    }

    /**
     * Picks images in the app's picker, selectedCount of maxCount being taken already.
     */
    public static void pickImage(Activity activity, ActionBarStyle style, boolean needOriginImage,
                                 int selectedCount, int maxCount) {
        activity.startActivityForResult(selectPhotosIntent(activity, style, false, needOriginImage)
                .putExtra("selectCount", selectedCount)
                .putExtra("maxCount", maxCount), REQUEST_SELECT_PHOTOS);
    }

    /**
     * Picks one image or several in the app's picker, drawn in the given style. The picker
     * shows its own title.
     */
    public static void pickImage(Activity activity, String title, ActionBarStyle style, boolean isSingleChoice,
                                 boolean needOriginImage) {
        activity.startActivityForResult(selectPhotosIntent(activity, style, isSingleChoice, needOriginImage),
                REQUEST_SELECT_PHOTOS);
    }

    private static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    private static Intent selectPhotosIntent(Activity activity, ActionBarStyle style, boolean isSingleChoice,
                                             boolean needOriginImage) {
        Intent intent = new Intent().setClassName(activity, SELECT_PHOTOS_ACTIVITY);
        intent.putExtra("actionbarStyle", ActionBarStyle.toInt(style));
        intent.putExtra("isSingleChoice", isSingleChoice);
        intent.putExtra("needOriginImage", needOriginImage);
        return intent;
    }

    /**
     * The path of the image picked in the system gallery, or null when it cannot be read.
     */
    public static String onImagePicked(Intent data, Context context) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return checkFilePath(data.getData().toString(), context);
    }

    /**
     * A plain file path for a path or uri: a "file://" uri gives its path; a "content://" uri
     * gives the file it stands for, or a copy of it in the cache folder.
     */
    public static String checkFilePath(String path, Context context) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        if (!path.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            return path;
        }
        Uri uri = Uri.parse(path);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(0);
                if (!TextUtils.isEmpty(filePath) && new File(filePath).canRead()) {
                    return filePath;
                }
            }
        } catch (Exception e) {
            // the provider has no file path column: the content is copied below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File copy = new File(getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(copy);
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
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
    //endregion

    /**
     * Turns an image upright as its camera recorded: an image that is upright already keeps its
     * path; a turned one is written upright into the cache folder and that path is given. Null
     * or empty when the image cannot be read.
     */
    public static String rotateImage(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        int degree = readPictureDegree(filePath);
        if (degree == 0) {
            return filePath;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_ROTATED_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File target = new File(getPhotoUtilityCacheFolder(), Guid.newGuid() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }

    private static int readPictureDegree(String filePath) {
        try {
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
