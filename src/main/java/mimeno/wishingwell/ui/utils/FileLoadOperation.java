/*
 * Downloads one attachment over HTTP into a local file and reports the outcome to a delegate that
 * must be set before start() is called. start() finishes at once if the target file already
 * exists; otherwise it streams the response into a "_tmp" sibling, copies that to the final path
 * and deletes the temporary copy. A volatile state field moves from idle to downloading and then
 * to finished or failed. The transfer loop checks it on every chunk, so cancel() stops the
 * download and the delegate gets one failure report.
 */
package mimeno.wishingwell.ui.utils;

import android.common.Guid;
import android.common.StorageUtility;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileLoadOperation {
    /**
     * Used only as the connect timeout; no read timeout is set, so a stalled response body blocks
     * read() indefinitely.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    private static final int stateFailed = 2;
    private static final int stateFinished = 3;
    private Attachment attachment;
    private File cacheFileFinal;
    private FileLoadOperationDelegate delegate;
    private int downloadedBytes;
    /**
     * Volatile so that a cancel() from another thread is seen by the transfer loop's per-chunk
     * check.
     */
    private volatile int state = stateIdle;
    private static final int stateDownloading = 1;
    private static final int stateIdle = 0;
    private boolean isForceRequest = false;
    private String url;
    private String _accessToken;

    /**
     * Taken from the attachment's declared size and cast to int; it serves only as the denominator
     * for progress, and a value of 0 or less turns progress reports off.
     */
    private int totalBytesCount;
    private String savedPath;
    private String tmpDownloadPath;



    /**
     * didFailedLoadingFile receives 1 when cancel() caused the failure and 0 for every other
     * failure in this class.
     */
    public interface FileLoadOperationDelegate {
        void didFinishLoadingFile(FileLoadOperation fileLoadOperation, File file);

        void didFailedLoadingFile(FileLoadOperation fileLoadOperation, int canceled);

        void didChangedLoadProgress(FileLoadOperation fileLoadOperation, float progress);
    }

    public FileLoadOperation(Context context, Guid wishId, Attachment attachment, String url, String savedFilePath) {
        this.url = url;
        savedPath = savedFilePath;
        // The temporary file sits next to the target, e.g. "/x/a.pdf" downloads to "/x/a.pdf_tmp",
        // so a partial download never appears at the final path.
        tmpDownloadPath = savedPath + "_tmp";
        // The token is read once here and reused for this operation's request header.
        _accessToken = DirectoryConfiguration.getAccessToken(context);
        this.totalBytesCount = (int) attachment.size;
        this.attachment = attachment;
    }

    public void setForceRequest(boolean forceRequest) {
        this.isForceRequest = forceRequest;
    }

    public boolean isForceRequest() {
        return this.isForceRequest;
    }

    /**
     * Runs only from the idle state, so each instance is started once; later calls do nothing. The
     * download runs synchronously on the calling thread.
     */
    public void start() {
        if (this.state == stateIdle) {
            this.state = stateDownloading;
            if (this.attachment == null) {
                this.delegate.didFailedLoadingFile(this, 0);
                return;
            }
            this.cacheFileFinal = new File(this.savedPath);
            // A file already at the final path counts as the result, and no request is made;
            // onFinishLoadingFile sees the downloading state and reports success.
            if (this.cacheFileFinal.exists()) {
                try {
                    onFinishLoadingFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                File tempCacheFile = new File(this.tmpDownloadPath);
                // A leftover temporary file from an earlier attempt is removed so that the new
                // download starts from an empty file.
                if (tempCacheFile.exists()) {
                    try {
                        tempCacheFile.delete();
                    } catch (Exception e2) {
                        this.delegate.didFailedLoadingFile(this, 0);
                        return;
                    }
                }
                processRequestResult();
            }
        }
    }

    public void cancel() {
        // Finished or failed operations ignore cancel, which keeps the delegate to a single
        // terminal callback from this path.
        if (this.state != stateFinished && this.state != stateFailed) {
            this.state = stateFailed;
            cleanup();
            this.delegate.didFailedLoadingFile(this, 1);
        }
    }

    private void cleanup() {
    }

    private void onFinishLoadingFile() throws Exception {
        // The state guard makes sure that a cancelled or failed operation never reports success
        // afterwards.
        if (this.state == stateDownloading) {
            this.state = stateFinished;
            cleanup();
            this.delegate.didFinishLoadingFile(this, this.cacheFileFinal);
        }
    }

    private void processRequestResult() {
        performDownloadRequest();
    }

    public void setDelegate(FileLoadOperationDelegate delegate) {
        this.delegate = delegate;
    }

    private void performDownloadRequest() {
        if (!TextUtils.isEmpty(url)) {
            // The attachment is marked EXCEPTION before any network work; nothing in this method
            // sets another status.
            attachment.attachmentStatus = AttachmentStatus.EXCEPTION;
            HttpURLConnection httpConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                URL downloadUrl = new URL(url);
                httpConnection = (HttpURLConnection) downloadUrl.openConnection();
                httpConnection.addRequestProperty("AccessToken", _accessToken);
                // Identity encoding asks the server not to compress the body, so the counted bytes
                // match the stored bytes and the size used for progress.
                httpConnection.addRequestProperty("Accept-Encoding", "identity");
                httpConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    cleanup();
                    delegate.didFailedLoadingFile(this, 0);
                    return;
                }
                inputStream = new BufferedInputStream(httpConnection.getInputStream());
                File tempDownloadFile = new File(tmpDownloadPath);
                outputStream = new FileOutputStream(tempDownloadFile);
                byte[] data = new byte[1024];
                while (true) {
                    // Checked before every read so that cancel() ends the loop at the next
                    // 1024-byte chunk; the finally block then closes the streams.
                    if (this.state != stateDownloading) {
                        return;
                    }
                    int readLength = inputStream.read(data);
                    if (readLength == -1) {
                        break;
                    }
                    this.downloadedBytes += readLength;
                    // Progress is a fraction: with 4096 expected bytes, 1024 read gives 0.25.
                    // Math.min caps it at 1.0 if the server sends more than the declared size.
                    if (this.totalBytesCount > 0 && this.state == stateDownloading) {
                        this.delegate.didChangedLoadProgress(this, Math.min(1.0f, ((float) this.downloadedBytes) / ((float) this.totalBytesCount)));
                    }
                    outputStream.write(data, 0, readLength);
                }
                // The final file gets its content only after the whole body has been written to
                // the temporary file, by copying and then deleting the temporary one.
                File tmpFile = new File(tmpDownloadPath);
                StorageUtility.copyFile(tmpFile, this.cacheFileFinal);
                tmpFile.delete();
                onFinishLoadingFile();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.error("WorkerThread", "Failed to close streams", e);
                }
                // Any exit that leaves the state at downloading, including the non-200 return and
                // caught exceptions, is turned into a failure reported with code 0.
                if (this.state == stateDownloading) {
                    this.state = stateFailed;
                    cleanup();
                    delegate.didFailedLoadingFile(this, 0);
                }
            }
        }
    }
}
