package collaboration.infrastructure.attachment.download;

import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads attachments to local files on a few worker threads. A task waits in a queue of the
 * given capacity (status DOWNWAIT); a task for a file already queued or downloading is dropped.
 * The file is written beside its target and renamed when complete, so a file at the target path
 * is always whole. The attachment's listener hears progress and the end on the worker thread.
 */
public class DownloadPool {

    private static final String TAG = "DownloadPool";
    private static final int THREAD_COUNT = 3;
    private static final int TIMEOUT = 30 * 1000;

    private final Context _context;
    private final ThreadPoolExecutor _executor;
    private final Set<String> _pendingPaths = Collections.synchronizedSet(new HashSet<String>());

    public DownloadPool(Context context, int capacity) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(Math.max(capacity, 1)));
        _executor.allowCoreThreadTimeOut(true);
    }

    public void addTask(final Attachment attachment, final String url, final String path) {
        if (attachment == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        if (!_pendingPaths.add(path)) {
            return;
        }
        attachment.status = DownloadStatus.DOWNWAIT;
        try {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(attachment, url, path);
                    } finally {
                        _pendingPaths.remove(path);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            _pendingPaths.remove(path);
            Logger.error(TAG, "Download queue is full, dropped " + url, e);
            finish(attachment, false, AttachmentStatus.EXCEPTION);
        }
    }

    private void download(Attachment attachment, String url, String path) {
        attachment.status = DownloadStatus.DOWNLOADING;
        File target = new File(path);
        File partial = new File(path + ".downloading");
        HttpURLConnection connection = null;
        try {
            File directory = target.getParentFile();
            if (directory != null && !directory.exists()) {
                directory.mkdirs();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String accessToken = DirectoryConfiguration.getAccessToken(_context);
            if (!TextUtils.isEmpty(accessToken)) {
                connection.addRequestProperty("AccessToken", accessToken);
            }
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "Download failed with status " + statusCode + ", Url: " + url);
                finish(attachment, false, AttachmentStatus.HTTPERROR);
                return;
            }
            long total = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                int lastPercent = -1;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    received += count;
                    if (total > 0) {
                        int percent = (int) (received * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            AttachmentStatusListener listener = attachment.listener;
                            if (listener != null) {
                                listener.onPublishProgress(percent, attachment);
                            }
                        }
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Failed to move the downloaded file to " + path);
            }
            finish(attachment, true, AttachmentStatus.HTTPSUCCESS);
        } catch (IOException e) {
            Logger.error(TAG, "Download failed, Url: " + url, e);
            partial.delete();
            finish(attachment, false, AttachmentStatus.EXCEPTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void finish(Attachment attachment, boolean succeeded, AttachmentStatus attachmentStatus) {
        attachment.attachmentStatus = attachmentStatus;
        attachment.status = succeeded ? DownloadStatus.DOWNLOADED : DownloadStatus.NOTDOWNLOAD;
        AttachmentStatusListener listener = attachment.listener;
        if (listener != null) {
            listener.completed(attachment, succeeded);
        }
    }
}
