package mimeno.app.talktime.callbacks;

import android.common.Guid;

/**
 * Told the talk a lookup or creation found or made, or that none could be had.
 */
public interface OnGettingTalk {
    void onTalkGot(Guid talkId);

    void onGettingTalkFailed();
}
