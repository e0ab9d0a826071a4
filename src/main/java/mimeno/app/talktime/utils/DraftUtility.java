package mimeno.app.talktime.utils;

import android.common.Guid;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * The text a user left unsent in a talk, kept per signed-in user and talk across restarts. An
 * empty draft removes the one kept.
 */
public class DraftUtility {
    private static final String PREFERENCES_NAME = "TalkDrafts";

    public static void saveDraft(Guid talkId, String draft) {
        if (Guid.isNullOrEmpty(talkId)) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        if (TextUtils.isEmpty(draft)) {
            editor.remove(getKey(talkId));
        } else {
            editor.putString(getKey(talkId), draft);
        }
        editor.apply();
    }

    /**
     * "" when the talk has no draft.
     */
    public static String getDraft(Guid talkId) {
        if (Guid.isNullOrEmpty(talkId)) {
            return "";
        }
        return getPreferences().getString(getKey(talkId), "");
    }

    private static SharedPreferences getPreferences() {
        return CollaborationHeart.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getKey(Guid talkId) {
        Context context = CollaborationHeart.getAppContext();
        return DirectoryConfiguration.getUserId(context) + "_" + talkId;
    }
}
