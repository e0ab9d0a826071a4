package collaboration.infrastructure.hubs;

import android.common.Guid;

/**
 * Progress in percent and end of an UploadFile; on success the id the service gave the file.
 * Calls arrive on the upload's worker thread.
 */
public interface OnUploadStatusListener {

    void uploadProgress(int progress);

    void uploadCompleted(boolean isSucceeded, Guid fileId);
}
