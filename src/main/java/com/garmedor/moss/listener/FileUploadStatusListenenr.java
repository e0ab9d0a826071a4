package com.garmedor.moss.listener;

import com.garmedor.moss.module.MossFile;

/**
 * Told how far an upload has come (a percentage) and how it ended, with the HTTP status the file
 * service answered (-1 when it could not be reached).
 */
public interface FileUploadStatusListenenr {
    void onPublishProgress(int progress, MossFile mossFile);

    void completed(MossFile mossFile, boolean isSucceeded, int statusCode);
}
