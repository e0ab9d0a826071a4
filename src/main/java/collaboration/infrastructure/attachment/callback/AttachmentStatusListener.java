package collaboration.infrastructure.attachment.callback;

import collaboration.infrastructure.attachment.models.Attachment;

import java.util.Date;

/**
 * Progress and end of an attachment transfer. A download reports completed(attachment, succeeded);
 * an upload reports both completed forms, the second with the server's upload time in local time
 * (null when unknown or failed). Calls arrive on the transfer's worker thread.
 */
public interface AttachmentStatusListener {

    void onPublishProgress(int progress, Attachment attachment);

    void completed(Attachment attachment, boolean isSucceeded);

    void completed(Attachment attachment, boolean isSucceeded, Date realUploadTime);
}
