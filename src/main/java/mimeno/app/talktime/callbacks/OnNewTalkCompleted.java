package mimeno.app.talktime.callbacks;

import android.common.Guid;

/**
 * Told the talk that starting a new talk ended on, and whether it was had.
 */
public interface OnNewTalkCompleted {
    void newTalkCompleted(Guid talkId, boolean succeeded);
}
