/*
 * Runs sign-in as a chain of asynchronous steps and reports the outcome once through a
 * LoginCallback; separately, it checks whether the installed version is below the server's limits.
 * login and reLogin store the callback and call signIn. On success the chain runs
 * getCurrentUserDetail, then getUserPreferences, then getAppProfile, and only the app-profile
 * success calls onSuccess. Sign-in codes -5 and -6 detour through installApp, which registers the
 * device and restarts signIn. Every step reports through the single mCallback field, and
 * checkAppNewVersionInvalid and getAccountUser stand outside this chain.
 */
package mimeno.app.login;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import mimeno.app.MainApplication;
import mimeno.app.R;
import mimeno.common.entity.PreferencesMap;
import mimeno.common.invokeitems.AppProfile;
import mimeno.taskforce.ui.action.SendBox;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.callbacks.OnSignInCompleted;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.AppCorporationSettings;
import collaboration.infrastructure.invokeitems.GetAccountUser;
import collaboration.infrastructure.invokeitems.GetUserPreferencesInvokeItem;
import collaboration.infrastructure.invokeitems.Install;
import collaboration.infrastructure.invokeitems.Login;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.util.DeviceUtil;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;

import java.text.MessageFormat;
import java.util.Date;

import org.json.JSONObject;

public class LoginHandler {

    /**
     * Each login or reLogin overwrites this. Every failure path and the final success report
     * through whichever callback was stored last, so a second call replaces the callback of a
     * chain still running.
     */
    private LoginCallback mCallback;
    private Context mContext;

    /**
     * These are passed as errCode to onFailure. They are positive, unlike the negative server
     * result codes that signIn maps onto them.
     */
    public static final int ERROR_INVALID_USERNAME = 11;
    public static final int ERROR_INVALID_PASSWORD = 12;
    public static final int ERROR_GET_USER = 13;
    public static final int ERROR_GET_APPPROFILE = 14;
    public static final int ERROR_INVALID_HTTP = 15;
    public static final int ERROR_LEAVE_OFFICE = 16;
    public static final int ERROR_EMAIL_EXPIRED = 17;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. The version check uses this as the minimum
     * gap between two server checks.
     */
    public static final long OneDayMills = 86400000l;

    public interface LoginCallback{

        void onSuccess();
        void onFailure(int errCode,int statusCode,HttpInvokeItem item);
    }

    public LoginHandler(Context context){

        mContext = context;
    }

    /**
     * showLoading is fixed to false here. It is carried through the chain and used only by
     * handleGetAppProfileResult at the end.
     */
    public void login(final int accountType, final String userName, final String passWord,LoginCallback callback){

        mCallback = callback;
        signIn(accountType, userName, passWord, false);
    }

    /**
     * Same as login, except the caller chooses showLoading. That flag is read only by
     * handleGetAppProfileResult once the chain completes.
     */
    public void reLogin(final int accountType, final String userName, final String passWord,final boolean showLoading, LoginCallback callback){

        mCallback = callback;
        signIn(accountType, userName, passWord, showLoading);
    }

    private void signIn(final int accountType, final String userName, final String password, final boolean showLoading) {

        // installApp also re-enters this method with the same arguments, so after a device
        // registration the same account tries to sign in again.
        Initialize.signIn(accountType, mContext, userName, password, new OnSignInCompleted() {
            @Override
            public void onSignSuccess(Guid accountId, String accessToken) {

                // The account id, per-user state, HTTP engines and access token are all set up
                // before getCurrentUserDetail sends the first request that follows sign-in.
                DirectoryConfiguration.setUserId(mContext, accountId);
                CollaborationHeart.initializeUser(mContext, accountId);
                MainApplication.initializeHttpEngines();
                DirectoryConfiguration.setAccessToken(mContext,accessToken);

                SendBox.markAllTaskLogUnsend(mContext);
                MessageDB.updateAllSendingMessagesStatus(mContext);

                getCurrentUserDetail(accountId, showLoading);

            }

            @Override
            public void onSignNetWorkFailed(int statusCode) {

                // A network failure has no item, so onFailure receives null together with the raw
                // status code.
                mCallback.onFailure(ERROR_INVALID_HTTP,statusCode,null);
            }

            @Override
            public void onSignFailed(HttpInvokeItem item, boolean isCache){

                // Casts the failing item to Login to read its result code, which is narrowed to
                // int before the switch.
                Login loginItem = (Login) item;
                Login.Result result = loginItem.getOutput();
                int errCode = (int) result.code;
                // For example, a result code of -3 or -1 reports ERROR_INVALID_USERNAME (11) with
                // the HTTP status. -2 reports ERROR_INVALID_PASSWORD (12), and any code not listed
                // falls through to ERROR_INVALID_HTTP (15).
                switch (errCode){
                    case -3:
                    case -1:
                        mCallback.onFailure(ERROR_INVALID_USERNAME,item.getStatusCode(),item);
                        break;

                    case -2:
                        mCallback.onFailure(ERROR_INVALID_PASSWORD,item.getStatusCode(),item);
                        break;

                    case -4:

                        mCallback.onFailure(ERROR_LEAVE_OFFICE,item.getStatusCode(),item);
                        break;

                    // These two codes report nothing directly. The device is registered first and
                    // signIn then runs again, so the callback fires only from that later attempt.
                    case -6:
                    case -5:
                        installApp(accountType, userName, password,showLoading);
                        break;

                    case -403:
                        mCallback.onFailure(ERROR_EMAIL_EXPIRED,item.getStatusCode(),item);
                        break;

                    default:
                        mCallback.onFailure(ERROR_INVALID_HTTP,item.getStatusCode(),item);
                }
            }
        });
    }

    /**
     * First step after sign-in. It fetches the directory user, stores the user's name and
     * continues to the preferences. A null user reports ERROR_GET_USER and a lookup failure
     * reports ERROR_INVALID_HTTP, both with status -1 because there is no HTTP item to take a
     * status from.
     */
    private void getCurrentUserDetail(final Guid accountId, final boolean showLoading) {

        CollaborationHeart.getDirectoryRepository().getUser(accountId, new DirectoryRepository.OnUserData() {

            @Override
            public void onSuccess(DirectoryUser user, boolean isCached) {

                if (user != null) {
                    DirectoryConfiguration.setUserInfoName(mContext, user.name);
                    getUserPreferences(accountId, showLoading);
                } else {
                    mCallback.onFailure(ERROR_GET_USER,-1,null);
                }
            }

            @Override
            public void onFailure() {
                mCallback.onFailure(ERROR_INVALID_HTTP,-1,null);
            }

        });
    }

    /**
     * Registers this device for the app and saves the returned installation and device ids, then
     * restarts sign-in with unchanged arguments.
     */
    private void installApp(final int accountType,
                            final String userName,
                            final String password,
                            final boolean showLoading){

        // The corporation id comes from stored configuration and the app and client ids from
        // CollaborationHeart. A vendor id resource and the native device id are added to these.
        Install registerDeviceItem = new Install(
                MainApplication.getInstance(),
                DirectoryConfiguration.getCorporationId(mContext),
                CollaborationHeart.appId,
                CollaborationHeart.appClientId,
                R.raw.vendor_id,
                DeviceUtil.getDeviceNativeId(mContext));

        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        engine.invokeAsync(registerDeviceItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isInCacheMode) {

                Install registerDevice = (Install) item;
                Install.Result result = registerDevice.getOutput();
                DirectoryConfiguration.setClientInstallationId(mContext, result.clientInstallationId);
                DirectoryConfiguration.setPlanetDeviceId(mContext, result.deviceId);

                signIn(accountType, userName, password, showLoading);
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isInCacheMode) {

                // A failure in cache mode is dropped without calling the callback. Only a failure
                // outside cache mode reports ERROR_INVALID_HTTP.
                if(!isInCacheMode)
                    mCallback.onFailure(ERROR_INVALID_HTTP,item.getStatusCode(),item);
            }
        });
    }

    /**
     * Last step of the chain. It loads the app profile for the stored installation and corporation
     * ids.
     */
    private void getAppProfile(final boolean showLoading){

        AppProfile mAppProfile = new AppProfile(
                DirectoryConfiguration.getClientInstallationId(mContext),
                DirectoryConfiguration.getCorporationId(mContext));

        HttpEngine engine = CollaborationHeart.getMimeNoEngine();
        engine.invokeAsync(mAppProfile, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isInCacheMode) {

                // The profile result is handed to the application before onSuccess is called.
                MainApplication.getInstance().handleGetAppProfileResult(item,showLoading);
                mCallback.onSuccess();
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isInCacheMode) {
                // Unlike installApp, this reports the failure as ERROR_GET_APPPROFILE whether or
                // not cache mode is on.
                mCallback.onFailure(ERROR_GET_APPPROFILE,item.getStatusCode(),item);
            }
        });
    }

    /**
     * Public, but within the chain it is reached only from getCurrentUserDetail. It copies known
     * preference keys into a PreferencesMap, and every success continues to getAppProfile.
     */
    public void getUserPreferences(final Guid userId, final boolean showLoading){
        GetUserPreferencesInvokeItem getUserPreferencesInvokeItem = new GetUserPreferencesInvokeItem(userId);
        HttpEngine engine = CollaborationHeart.getDirectoryEngineInstance();

        engine.invokeAsync(getUserPreferencesInvokeItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isInCacheMode) {

                GetUserPreferencesInvokeItem getUserPreferencesInvokeItem = (GetUserPreferencesInvokeItem) item;
                JSONObject json = getUserPreferencesInvokeItem.getOutput();
                // A null body skips storing preferences, but the chain still moves on to
                // getAppProfile below.
                if(json != null) {

                    PreferencesMap tPreferencesMap = new PreferencesMap();
                    // Each flag defaults to false and each string to an empty string when its key
                    // is missing. The device id is read from userDeviceId but stored under
                    // USER_PREFERENCE_CURRENT_DEVICE_ID.
                    tPreferencesMap.putBoolean("userGuideUserList", json.optBoolean("userGuideUserList", false))
                            .putBoolean("userGuideTaskList", json.optBoolean("userGuideTaskList", false))
                            .putBoolean("userGuideTalkList", json.optBoolean("userGuideTalkList", false))
                            .putBoolean("userGuideSpaceList", json.optBoolean("userGuideSpaceList", false))
                            .putBoolean("userGuideNewsList", json.optBoolean("userGuideNewsList", false))
                            .putBoolean("userGuideDatacubeList", json.optBoolean("userGuideDatacubeList", false))
                            .putBoolean("userGuideFootprintGraph", json.optBoolean("userGuideFootprintGraph", false))
                            .putBoolean("userGuideLiveVote", json.optBoolean("userGuideLiveVote", false))
                            .putBoolean("userGuideMindRadar", json.optBoolean("userGuideMindRadar", false))
                            .putBoolean("userGuideMoss", json.optBoolean("userGuideMoss", false))
                            .putBoolean("userGuideCalendarGrid", json.optBoolean("userGuideCalendarGrid", false))
                            .putBoolean("userGuideConchShell", json.optBoolean("userGuideConchShell", false))
                            .putBoolean("userGuideWishingWell", json.optBoolean("userGuideWishingWell", false))
                            .putBoolean("userGuideNewsPlayground", json.optBoolean("userGuideNewsPlayground", false))
                            .putBoolean("userGuideUserDepartment", json.optBoolean("userGuideUserDepartment", false))
                            .putBoolean("userHasUpdatedUserInfo", json.optBoolean("userHasUpdatedUserInfo", false))
                            .putBoolean("HasLoginedEver_3.0.5", json.optBoolean("HasLoginedEver_3.0.5", false))
                            .putString("USER_PREFERENCE_CURRENT_DEVICE_ID", json.optString("userDeviceId", ""))
                            .putString("mossUserXiaofeiId", json.optString("mossUserXiaofeiId", ""));

                    // The map is stored through CollaborationHeart before the app profile is
                    // requested.
                    CollaborationHeart.setUserPreferencesMap(mContext,tPreferencesMap);
                }

                getAppProfile(showLoading);
            }

            // A failure outside cache mode skips the preferences, as a null body does, and the
            // chain moves on to the app profile.
            @Override
            public void handleFailure(HttpInvokeItem item, boolean isInCacheMode) {

                if(!isInCacheMode)
                    getAppProfile(showLoading);
            }
        });

    }

    /**
     * Looks up an account user by name and type for the stored corporation, outside the login
     * chain. The caller's callback receives the result directly.
     */
    public void getAccountUser(String userName,
                               int accountType,
                               HttpEngineCallback callback){

        GetAccountUser item = new GetAccountUser(
                DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()),
                userName,
                accountType);

        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        // When no directory engine exists, the request is skipped and callback is never called.
        if(engine != null) {
            engine.invokeAsync(item, 4, true, callback);
        }
    }

    /**
     * Compares the installed version with limits from the server. The cached allowed version is
     * tried first; otherwise fresh settings are fetched, at most once a day.
     */
    public void checkAppNewVersionInvalid(){

        try {
            // Only versionName is read.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String resName = pInfo.versionName;
            // loadClientVersion turns a version name into a number, so versions can be compared
            // with <.
            long version = DirectoryConfiguration.loadClientVersion(resName);
            long cacheAllowedVersionValue = LoginConfiguration.getAppCorporationSettingsAllowedVersion(mContext);
            // A cached allowed value of 0 skips this check and goes on to the daily fetch. For
            // example, installed 300 against a cached allowed 305 shows the upgrade dialog without
            // any network call.
            if(cacheAllowedVersionValue != 0L &&
                    version < cacheAllowedVersionValue) {

                String message = mContext.getResources().getString(R.string.new_version_message);
                String versionMessage = MessageFormat.format(message,
                        LoginConfiguration.getAppCorporationSettingsServerVersion(mContext));

                String contentText = LoginConfiguration.getAppCorporationSettingsServerText(mContext);
                // When the stored server text is not empty, it replaces the formatted message
                // entirely, after "\r\n" is turned into "\n".
                if(!TextUtils.isEmpty(contentText)){
                    contentText = contentText.replace("\r\n","\n");
                    versionMessage = contentText;
                }

                DialogUtility.showUpgradeUpdateAlertDialog(mContext,versionMessage,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mContext.startActivity(SystemUtility.createOpenWebIntent(LoginConfiguration.getAppCorporationSettingsServerURL(mContext)));
                    }
                });

            } else {

                Logger.info("Check App New Version Invalid", "This Application open in " + DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis())) + " (" + System.currentTimeMillis() + ")");
                // Example: with the last check at T and now at T + 90,000,000 ms, the gap exceeds
                // 86,400,000, so the fetch runs; at T + 3,600,000 it is skipped. A stored time of
                // 0 always fetches.
                if(LoginConfiguration.getLastCheckTime(mContext) == 0 || System.currentTimeMillis() - LoginConfiguration.getLastCheckTime(mContext) > OneDayMills) {

                    // The time is recorded before the request, and handleFailure does nothing, so
                    // a failed fetch still waits a full day before the next one.
                    LoginConfiguration.setLastCheckTime(mContext, System.currentTimeMillis());

                    AppCorporationSettings item = new AppCorporationSettings(
                            CollaborationHeart.appId,
                            CollaborationHeart.appClientId,
                            DirectoryConfiguration.getCorporationId(mContext));

                    CollaborationHeart.getGlobalEngineInstance().invokeAsync( item, 3, true, new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(final HttpInvokeItem settingsItem, boolean isInCacheMode) {

                            AppCorporationSettings.AppCorporationSettingsResult lastVersion = ((AppCorporationSettings) settingsItem).getOutput();
                            // Both server versions go through the same conversion as the installed
                            // version, so the comparisons below use one scale.
                            long lastVersionValue = DirectoryConfiguration.loadClientVersion(lastVersion.latestVersion);
                            long allowedVersionValue = DirectoryConfiguration.loadClientVersion(lastVersion.allowedVersion);

                            // The settings are cached first, so the next launch can apply the
                            // cached check above without a network call.
                            LoginConfiguration.setAppCorporationSettingsServerText(mContext, lastVersion.androidNewFeature);
                            LoginConfiguration.setAppCorporationSettingsServerURL(mContext, lastVersion.upgradeUrl);
                            LoginConfiguration.setAppCorporationSettingsServerVersion(mContext, lastVersionValue);
                            LoginConfiguration.setAppCorporationSettingsAllowedVersion(mContext,allowedVersionValue);

                            // Example with allowed 302 and latest 305: an installed 300 gets
                            // showUpgradeUpdateAlertDialog, an installed 303 gets
                            // showUpdateAlertDialog, and an installed 305 gets no dialog.
                            if (version < allowedVersionValue) {

                                String message = mContext.getResources().getString(R.string.new_version_message);
                                String versionMessage = MessageFormat.format(message, lastVersion.latestVersion);

                                String contentText = lastVersion.androidNewFeature;
                                if(!TextUtils.isEmpty(contentText)){
                                    contentText = contentText.replace("\r\n","\n");
                                    versionMessage = contentText;
                                }

                                DialogUtility.showUpgradeUpdateAlertDialog(mContext,versionMessage,new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The upgrade URL is read from the settings item again
                                        // when the button is clicked.
                                        AppCorporationSettings.AppCorporationSettingsResult result = ((AppCorporationSettings) settingsItem).getOutput();
                                        mContext.startActivity(SystemUtility.createOpenWebIntent(result.upgradeUrl));
                                    }
                                });

                            } else if (version < lastVersionValue) {

                                String message = mContext.getResources().getString(R.string.new_version_message);
                                String versionMessage = MessageFormat.format(message, lastVersion.latestVersion);

                                String contentText = lastVersion.androidNewFeature;
                                if(!TextUtils.isEmpty(contentText)){
                                    contentText = contentText.replace("\r\n","\n");
                                    versionMessage = contentText;
                                }

                                DialogUtility.showUpdateAlertDialog(mContext, versionMessage, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                AppCorporationSettings.AppCorporationSettingsResult result = ((AppCorporationSettings) settingsItem).getOutput();
                                                mContext.startActivity(SystemUtility.createOpenWebIntent(result.upgradeUrl));
                                            }
                                        }
                                );
                            }
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean isInCacheMode) {

                        }
                    });
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

            // If the app's own package cannot be found, the error is logged and the check ends
            // without a dialog or a server request.
            Logger.error("Initialize", "Failed to get package infos", e);
        }
    }
}
