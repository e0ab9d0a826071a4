package mimeno.wishingwell.ui.utils;

import android.common.Guid;
import android.content.Context;

import mimeno.wishingwell.ui.WishingWellApplication;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a wish log's attachments (whole files, or image previews of a given size) into the wish's
 * attachment folder and uploads new ones, off the main thread. A file already in the folder is
 * reported at once; several cells asking for the same file share one download. Delegates are told
 * on the worker thread.
 */
public class AttachmentManager {

    public interface FileLoaderDelegate {
        void fileUploadProgressChanged(String location, float progress);

        void fileDidUploaded(String location, Guid attachmentId);

        void fileDidFailedUpload(String location);

        void fileDidLoaded(Guid attachmentId, String location, File finalFile, int type);

        void fileDidFailedLoad(Guid attachmentId, String location, int canceled);

        void fileLoadProgressChanged(String location, float progress);
    }

    private static volatile AttachmentManager Instance = null;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** The delegates waiting for each location being downloaded. */
    private final HashMap<String, ArrayList<FileLoaderDelegate>> loading = new HashMap<String, ArrayList<FileLoaderDelegate>>();

    public static AttachmentManager getInstance() {
        AttachmentManager localInstance = Instance;
        if (localInstance == null) {
            synchronized (AttachmentManager.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AttachmentManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Loads the whole attachment to its place in the wish's folder. With cacheOnly nothing is
     * fetched: a file not yet there is reported as failed.
     */
    public void loadFile(Context context, Guid wishId, Attachment attachment, boolean force, boolean cacheOnly,
                         FileLoaderDelegate delegate) {
        String location = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
        load(context, wishId, attachment, WishingWellApplication.getAttachmentUrl(wishId, attachment.id), location,
                force, cacheOnly, delegate);
    }

    /**
     * Shows the whole file when it is already loaded, else loads a preview of the given size next
     * to it (its name ends in "_preview").
     */
    public void loadImagePreview(Context context, Guid wishId, Attachment attachment, int width, int height,
                                 boolean force, boolean cacheOnly, FileLoaderDelegate delegate) {
        String filePath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
        File file = new File(filePath);
        if (file.exists()) {
            delegate.fileDidLoaded(attachment.id, filePath, file, 0);
            return;
        }
        load(context, wishId, attachment, WishingWellApplication.getPreviewImageUrl(wishId, attachment.id, width, height),
                filePath + "_preview", force, cacheOnly, delegate);
    }

    private void load(Context context, Guid wishId, final Attachment attachment, String url, final String location,
                      boolean force, boolean cacheOnly, FileLoaderDelegate delegate) {
        File file = new File(location);
        if (file.exists()) {
            delegate.fileDidLoaded(attachment.id, location, file, 0);
            return;
        }
        if (cacheOnly) {
            delegate.fileDidFailedLoad(attachment.id, location, 0);
            return;
        }
        synchronized (loading) {
            ArrayList<FileLoaderDelegate> waiting = loading.get(location);
            if (waiting != null) {
                if (!waiting.contains(delegate)) {
                    waiting.add(delegate);
                }
                return;
            }
            waiting = new ArrayList<FileLoaderDelegate>();
            waiting.add(delegate);
            loading.put(location, waiting);
        }
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        final FileLoadOperation operation = new FileLoadOperation(context, wishId, attachment, url, location);
        operation.setForceRequest(force);
        operation.setDelegate(new FileLoadOperation.FileLoadOperationDelegate() {
            @Override
            public void didFinishLoadingFile(FileLoadOperation fileLoadOperation, File finalFile) {
                for (FileLoaderDelegate waiting : finish(location)) {
                    waiting.fileDidLoaded(attachment.id, location, finalFile, 0);
                }
            }

            @Override
            public void didFailedLoadingFile(FileLoadOperation fileLoadOperation, int canceled) {
                // An operation ends once: a failure after its file was reported is not passed on.
                for (FileLoaderDelegate waiting : finish(location)) {
                    waiting.fileDidFailedLoad(attachment.id, location, canceled);
                }
            }

            @Override
            public void didChangedLoadProgress(FileLoadOperation fileLoadOperation, float progress) {
                for (FileLoaderDelegate waiting : waiting(location)) {
                    waiting.fileLoadProgressChanged(location, progress);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                operation.start();
            }
        });
    }

    private ArrayList<FileLoaderDelegate> waiting(String location) {
        synchronized (loading) {
            ArrayList<FileLoaderDelegate> waiting = loading.get(location);
            return waiting == null ? new ArrayList<FileLoaderDelegate>() : new ArrayList<FileLoaderDelegate>(waiting);
        }
    }

    private ArrayList<FileLoaderDelegate> finish(String location) {
        synchronized (loading) {
            ArrayList<FileLoaderDelegate> waiting = loading.remove(location);
            return waiting == null ? new ArrayList<FileLoaderDelegate>() : waiting;
        }
    }

    /**
     * Uploads the file to the wish's attachments; the delegate hears the percent sent and then the
     * new attachment's id, or the failure.
     */
    public void uploadFile(Context context, Guid wishId, final String filePath, String mimeType,
                           final FileLoaderDelegate delegate) {
        final FileUploadOperation operation = new FileUploadOperation(context, wishId, filePath, mimeType);
        operation.delegate = new FileUploadOperation.FileUploadOperationDelegate() {
            @Override
            public void didFinishUploadingFile(FileUploadOperation operation, Guid id) {
                delegate.fileDidUploaded(filePath, id);
            }

            @Override
            public void didFailedUploadingFile(FileUploadOperation operation) {
                delegate.fileDidFailedUpload(filePath);
            }

            @Override
            public void didChangedUploadProgress(FileUploadOperation operation, float percent) {
                delegate.fileUploadProgressChanged(filePath, percent);
            }
        };
        executor.execute(new Runnable() {
            @Override
            public void run() {
                operation.start();
            }
        });
    }
}
