package collaboration.infrastructure.messagecallback;

import android.common.Guid;

import java.util.Date;

/**
 * Callbacks of a message or log being sent: shown first as a preview, then reported sent (with the
 * server's time stamp) or failed. The tag is the sent object itself.
 */
public interface OnSendingCompleted {

    void onPreview(Object tag);

    void onSendSuccessful(Guid ownerId, Date timestamp, Object tag);

    void onSendFailed(Guid ownerId, Object tag);
}
