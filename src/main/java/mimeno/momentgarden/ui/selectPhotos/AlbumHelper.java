package mimeno.momentgarden.ui.selectPhotos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import collaboration.infrastructure.ui.albumutils.ImageBucket;
import collaboration.infrastructure.ui.albumutils.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The phone's photo albums, read through MediaStore: each album (bucket) with its images, the
 * newest first, and each image with its system thumbnail when there is one. The query runs off the
 * main thread and its answer is handed to the listener on the main thread.
 */
public class AlbumHelper {

    public interface AlbumQueryListener {
        void success(ArrayList<ImageBucket> list);
    }

    private static AlbumHelper instance;

    private Context context;
    private ContentResolver contentResolver;
    private ArrayList<ImageBucket> bucketList;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AlbumHelper() {
    }

    public static synchronized AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public AlbumHelper init(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = this.context.getContentResolver();
        return this;
    }

    /**
     * Hands the albums to the listener; they are read again when refresh is set or when they have
     * not been read yet.
     */
    public void getImagesBucketList(final boolean refresh, final AlbumQueryListener listener) {
        final ArrayList<ImageBucket> cached = bucketList;
        if (!refresh && cached != null) {
            listener.success(cached);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ImageBucket> buckets = queryBuckets();
                bucketList = buckets;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.success(buckets);
                    }
                });
            }
        }, "AlbumHelper").start();
    }

    private ArrayList<ImageBucket> queryBuckets() {
        HashMap<String, String> thumbnails = queryThumbnails();
        LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // An entry whose file is gone is left out, so the picker offers only files it
                    // can send.
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        continue;
                    }
                    String key = bucketId != null ? bucketId : String.valueOf(bucketName);
                    ImageBucket bucket = buckets.get(key);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.bucketName = bucketName;
                        bucket.imageList = new ArrayList<ImageItem>();
                        buckets.put(key, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imagePath = path;
                    item.thumbnailPath = thumbnails.get(id);
                    bucket.imageList.add(item);
                    bucket.count++;
                }
            }
        } catch (RuntimeException e) {
            // A store that refuses the query (no permission, no media provider) lists no album.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<ImageBucket>(buckets.values());
    }

    /**
     * The path of each image's system thumbnail, by image id.
     */
    private HashMap<String, String> queryThumbnails() {
        HashMap<String, String> thumbnails = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    thumbnails.put(cursor.getString(0), cursor.getString(1));
                }
            }
        } catch (RuntimeException e) {
            // Without thumbnails the grid decodes the images themselves.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }
}
