package collaboration.infrastructure.attachment.download;

/**
 * Local state of an attachment's file: not downloaded, queued (DOWNWAIT), downloading, downloaded.
 */
public enum DownloadStatus {
    NOTDOWNLOAD,
    DOWNWAIT,
    DOWNLOADING,
    DOWNLOADED
}
