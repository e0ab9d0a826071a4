package collaboration.infrastructure.utilities;

import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;

/**
 * The signed-in account and the per-installation settings that go with it, kept in the app
 * configuration (CollaborationHeart.getAppConfigration()) like DirectoryConfiguration's values, so
 * they outlive the process. Account type -99 marks that no account is signed in; 365 and 366 are
 * the Office 365 global and China sign-ins.
 */
public class LoginConfiguration {

    public static final int NO_ACCOUNT_TYPE = -99;
    private static final int O365_GLOBAL_ACCOUNT_TYPE = 365;
    private static final int O365_CHINA_ACCOUNT_TYPE = 366;

    public enum LoginStatus {
        LOGIN_SUCCESS,
        LOGOUT
    }

    /**
     * Signed in while an account is set and an access token and user id are stored.
     */
    public static LoginStatus getLoginStatus(Context context) {
        if (getAccountType(context) != NO_ACCOUNT_TYPE
                && !TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(context))
                && !Guid.isNullOrEmpty(DirectoryConfiguration.getUserId(context))) {
            return LoginStatus.LOGIN_SUCCESS;
        }
        return LoginStatus.LOGOUT;
    }

    public static String getAccountName(Context context) {
        return CollaborationHeart.getAppConfigration().getString("accountName", "");
    }

    public static void setAccountName(Context context, String accountName) {
        CollaborationHeart.getAppConfigration().setString("accountName", accountName);
    }

    public static int getAccountType(Context context) {
        return CollaborationHeart.getAppConfigration().getInt("accountType", NO_ACCOUNT_TYPE);
    }

    public static void setAccountType(Context context, int accountType) {
        CollaborationHeart.getAppConfigration().setInt("accountType", accountType);
    }

    public static String getPassword(Context context) {
        return CollaborationHeart.getAppConfigration().getString("password", "");
    }

    public static void setPassword(Context context, String password) {
        CollaborationHeart.getAppConfigration().setString("password", password);
    }

    public static boolean isO365Login(Context context) {
        int accountType = getAccountType(context);
        return accountType == O365_GLOBAL_ACCOUNT_TYPE || accountType == O365_CHINA_ACCOUNT_TYPE;
    }

    public static boolean isO365Global(Context context) {
        return getAccountType(context) == O365_GLOBAL_ACCOUNT_TYPE;
    }

    public static void setAutoSignIn(Context context, boolean isAutoSignIn) {
        CollaborationHeart.getAppConfigration().setBoolean("autoSignIn", isAutoSignIn);
    }

    public static boolean getStartLoginActivityFlag(Context context) {
        return CollaborationHeart.getAppConfigration().getBoolean("startLoginActivityFlag", false);
    }

    public static void setStartLoginActivityFlag(Context context, boolean isStartLogin) {
        CollaborationHeart.getAppConfigration().setBoolean("startLoginActivityFlag", isStartLogin);
    }

    public static void setNeedFetchGroupTalkFromServer(Context context, boolean isNeed) {
        CollaborationHeart.getAppConfigration().setBoolean("needFetchGroupTalkFromServer", isNeed);
    }

    public static boolean isShortCutCreated(Context context) {
        return CollaborationHeart.getAppConfigration().getBoolean("shortCutCreated", false);
    }

    public static void setCreateShortCut(Context context, boolean isCreated) {
        CollaborationHeart.getAppConfigration().setBoolean("shortCutCreated", isCreated);
    }

    /**
     * 0 normal, 1 large, 2 super large.
     */
    public static int getDefaultTextSize(Context context) {
        return CollaborationHeart.getAppConfigration().getInt("defaultTextSize", 0);
    }

    public static void setDefaultTextSize(Context context, int textSize) {
        CollaborationHeart.getAppConfigration().setInt("defaultTextSize", textSize);
    }

    public static String getUserPreference(Context context) {
        return CollaborationHeart.getAppConfigration().getString("userPreference", "");
    }

    public static void setUserPreference(Context context, String userPreference) {
        CollaborationHeart.getAppConfigration().setString("userPreference", userPreference);
    }

    //region app profile
    public static String getAppProfileString(Context context) {
        return CollaborationHeart.getAppConfigration().getString("appProfile", "");
    }

    public static void setAppProfileString(Context context, String appProfile) {
        CollaborationHeart.getAppConfigration().setString("appProfile", appProfile);
    }

    public static String getVersionName(Context context) {
        return CollaborationHeart.getAppConfigration().getString("versionName", "");
    }

    public static void setVersionName(Context context, String versionName) {
        CollaborationHeart.getAppConfigration().setString("versionName", versionName);
    }

    public static void setShowReminder(Context context, boolean isShow) {
        CollaborationHeart.getAppConfigration().setBoolean("showReminder", isShow);
    }

    public static boolean isShowFeatureRenewal(Context context) {
        return CollaborationHeart.getAppConfigration().getBoolean("showFeatureRenewal", false);
    }

    public static void setShowFeatureRenewal(Context context, boolean isShow) {
        CollaborationHeart.getAppConfigration().setBoolean("showFeatureRenewal", isShow);
    }

    /**
     * When the feature renewal notice was last opened, 0 if never.
     */
    public static long getFeatureRenewal(Context context) {
        return CollaborationHeart.getAppConfigration().getLong("featureRenewal", 0);
    }

    public static void setFeatureRenewal(Context context) {
        CollaborationHeart.getAppConfigration().setLong("featureRenewal", System.currentTimeMillis());
    }

    public static void setClickAction(Context context, String clickAction) {
        CollaborationHeart.getAppConfigration().setString("reminderClickAction", clickAction);
    }

    public static void setContent(Context context, String content) {
        CollaborationHeart.getAppConfigration().setString("reminderContent", content);
    }

    public static void setWebUrl(Context context, String webUrl) {
        CollaborationHeart.getAppConfigration().setString("reminderWebUrl", webUrl);
    }

    public static boolean getHasAdministrators(Context context) {
        return CollaborationHeart.getAppConfigration().getBoolean("hasAdministrators", false);
    }

    public static void setHasAdministrators(Context context, boolean hasAdministrators) {
        CollaborationHeart.getAppConfigration().setBoolean("hasAdministrators", hasAdministrators);
    }

    public static void setIsAdministrator(Context context, boolean isAdministrator) {
        CollaborationHeart.getAppConfigration().setBoolean("isAdministrator", isAdministrator);
    }

    public static boolean isSkypeEnable(Context context) {
        return CollaborationHeart.getAppConfigration().getBoolean("skypeEnable", false);
    }

    public static void setSkypeEnable(Context context, boolean isEnable) {
        CollaborationHeart.getAppConfigration().setBoolean("skypeEnable", isEnable);
    }

    public static void setCognitiveEnable(Context context, boolean isEnable) {
        CollaborationHeart.getAppConfigration().setBoolean("cognitiveEnable", isEnable);
    }
    //endregion

    //region app version check
    public static long getLastCheckTime(Context context) {
        return CollaborationHeart.getAppConfigration().getLong("lastCheckTime", 0);
    }

    public static void setLastCheckTime(Context context, long time) {
        CollaborationHeart.getAppConfigration().setLong("lastCheckTime", time);
    }

    public static long getAppCorporationSettingsServerVersion(Context context) {
        return CollaborationHeart.getAppConfigration().getLong("appCorporationSettingsServerVersion", 0);
    }

    public static void setAppCorporationSettingsServerVersion(Context context, long version) {
        CollaborationHeart.getAppConfigration().setLong("appCorporationSettingsServerVersion", version);
    }

    public static long getAppCorporationSettingsAllowedVersion(Context context) {
        return CollaborationHeart.getAppConfigration().getLong("appCorporationSettingsAllowedVersion", 0);
    }

    public static void setAppCorporationSettingsAllowedVersion(Context context, long version) {
        CollaborationHeart.getAppConfigration().setLong("appCorporationSettingsAllowedVersion", version);
    }

    public static String getAppCorporationSettingsServerText(Context context) {
        return CollaborationHeart.getAppConfigration().getString("appCorporationSettingsServerText", "");
    }

    public static void setAppCorporationSettingsServerText(Context context, String text) {
        CollaborationHeart.getAppConfigration().setString("appCorporationSettingsServerText", text);
    }

    public static String getAppCorporationSettingsServerURL(Context context) {
        return CollaborationHeart.getAppConfigration().getString("appCorporationSettingsServerURL", "");
    }

    public static void setAppCorporationSettingsServerURL(Context context, String url) {
        CollaborationHeart.getAppConfigration().setString("appCorporationSettingsServerURL", url);
    }
    //endregion

    //region the talk, task, vote or wish whose screen the user stays on (Guid.empty when none)
    public static void setActivityStayAtChatListId(Context context, Guid talkId) {
        CollaborationHeart.getAppConfigration().setGuid("activityStayAtChatListId", talkId);
    }

    public static void setActivityStayAtTaskLogId(Context context, Guid taskId) {
        CollaborationHeart.getAppConfigration().setGuid("activityStayAtTaskLogId", taskId);
    }

    public static void setActivityStayAtVoteDetailId(Context context, Guid voteId) {
        CollaborationHeart.getAppConfigration().setGuid("activityStayAtVoteDetailId", voteId);
    }

    public static Guid getActivityStayAtWishLogId(Context context) {
        return CollaborationHeart.getAppConfigration().getGuid("activityStayAtWishLogId", Guid.empty);
    }

    public static void setActivityStayAtWishLogId(Context context, Guid wishId) {
        CollaborationHeart.getAppConfigration().setGuid("activityStayAtWishLogId", wishId);
    }
    //endregion
}
