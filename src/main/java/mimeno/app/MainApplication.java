/*
 * Sets up shared libraries when the process starts, hands out HTTP engines tied to the stored
 * access token, and saves the service addresses and profile data the server returns. onCreate puts
 * the context and instance into statics before initializeAlone runs the setup chain, and every
 * static accessor relies on that having happened. The notification and calendar engines are cached
 * and rebuilt under one shared lock whenever the stored token differs from theirs, while the
 * moment and MimeNo engines are built fresh on every call. Profile handling creates module
 * applications, whose action views importModuleActionView later gathers for the logged-in user.
 */
package mimeno.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.common.AppConstants;
import android.common.Guid;
import android.common.Heart;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.configuration.Configuration;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.common.log.PlainLogger;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.widget.ProgressBar;

import mimeno.app.action.MimeNoHeart;
import mimeno.app.crashhandler.CrashHandler;
import mimeno.app.kpi.EndSession;
import mimeno.common.Constants;
import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ProvideModuleAction;
import mimeno.common.invokeitems.AppProfile;

import cn.sharesdk.framework.ShareSDK;

import com.amap.api.location.AMapLocationClient;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * API 14 is the level at which Application.ActivityLifecycleCallbacks was added; the class
 * implements those callbacks only to log each event.
 */
@TargetApi(14)
public class MainApplication extends HostApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Assigned in onCreate, so getAppContext returns null before the application has been created.
     */
    private static Context mContext;

    /**
     * Also assigned in onCreate; the static engine shortcuts dereference it and throw if called
     * earlier.
     */
    private static MainApplication _instance;

    private static ProgressBar progressBar;

    /**
     * Held so that onTerminate or setStartActivity(null) can finish this activity.
     */
    private StartActivity startActivity;

    /**
     * Whatever the current value, the field ends up equal to pb, including when pb is null.
     */
    public static void setProgressBar(ProgressBar pb) {
        if (progressBar == null)
            progressBar = pb;
        if (progressBar != null && progressBar != pb) {
            progressBar = pb;
        }
    }

    public static ProgressBar getProgressBar() {
        // The fallback bar is created on each call and never stored, so it is not attached to any
        // layout and needs the application context to be set.
        return progressBar != null ? progressBar : new ProgressBar(getAppContext());
    }

    public static HttpEngine getNotificationHubEngineInstance() {
        return getInstance().getNotificationHubEngine();
    }

    @Override
    public HttpEngine getNotificationHubEngine() {

        // The unlocked check skips the lock on the usual path where the token is unchanged; the
        // second check inside the lock stops two threads that both saw a mismatch from building
        // two engines. Example: the stored token changes from A to B, the cached engine still
        // holds A, so a new engine is built with B and replaces it.
        if (notificationHub == null || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(notificationHub.getAccessToken())) {
            synchronized (sync) {
                if (notificationHub == null || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(notificationHub.getAccessToken())) {
                    String notificationServiceUrl = DirectoryConfiguration.getDefaultAggregatedNotificationService(getAppContext());
                    // An empty service address returns null without clearing the cached engine, so
                    // a later call made after the address is stored builds one.
                    if (TextUtils.isEmpty(notificationServiceUrl))
                        return null;
                    notificationHub = new HttpEngine(notificationServiceUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }
        return notificationHub;
    }

    public static HttpEngine getCalendarGridEngineInstance() {
        return getInstance().getCalendarGridEngine();
    }

    @Override
    public HttpEngine getCalendarGridEngine() {
        // Same token-matching rebuild as the notification engine, using the calendar grid address.
        if (calendarGridEngine == null || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(calendarGridEngine.getAccessToken())) {
            synchronized (sync) {
                if (calendarGridEngine == null || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(calendarGridEngine.getAccessToken())) {
                    String calendarServiceUrl = DirectoryConfiguration.getDefaultCalendarGridService(getAppContext());
                    if (TextUtils.isEmpty(calendarServiceUrl))
                        return null;
                    calendarGridEngine = new HttpEngine(calendarServiceUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }
        return calendarGridEngine;
    }

    /**
     * One lock shared by all four engine factories, so they build engines one at a time.
     */
    private static Object sync = new Object();

    /**
     * Never cached: each call builds a new engine, and returns null when there is no access token
     * or no moment service address.
     */
    public static HttpEngine getTempMomentEngineInstance() {
        HttpEngine httpEngine = null;
        if (!TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(getAppContext()))) {
            synchronized (sync) {
                String momentServiceUrl = DirectoryConfiguration.getDefaultMomentService(getAppContext());
                if (!TextUtils.isEmpty(momentServiceUrl)) {
                    httpEngine = new HttpEngine(momentServiceUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }
        return httpEngine;
    }

    /**
     * Built the same way as the moment engine but from the MimeNo service address; also null when
     * either the token or the address is empty.
     */
    public static HttpEngine getTempMimeNoEngineInstance() {
        HttpEngine httpEngine = null;
        if (!TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(getAppContext()))) {
            synchronized (sync) {
                String mimeNoServiceUrl = DirectoryConfiguration.getDefaultMimeNoService(getAppContext());
                if (!TextUtils.isEmpty(mimeNoServiceUrl)) {
                    httpEngine = new HttpEngine(mimeNoServiceUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }
        return httpEngine;
    }

    public static Context getAppContext() {
        return MainApplication.mContext;
    }

    public static MainApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because initializeAlone and the static accessors read
        // mContext.
        mContext = getApplicationContext();
        _instance = this;

        //初始化imageloader
        BOImageLoader.init(mContext);

        // 自定义异常处理类
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册
        crashHandler.init(this);

        // Each process of the app runs onCreate, and only the main process has a name equal to the
        // package name, so ShareSDK starts there alone while the other steps run in every process.
        String proname = getProcessName();
        // 多进程会起多个Application，所以当前app处于多进程状态时，只对某一个进程做sdk初始化
        if (!TextUtils.isEmpty(proname) && proname.equals(getPackageName())) {
            // 初始化sharesdk
            ShareSDK.initSDK(mContext);
        }

        initializeAlone();
    }

    /**
     * Reads /proc/<pid>/cmdline, whose first line holds the process name padded with NUL bytes;
     * trim removes them since they are below a space. Any failure, including an empty file where
     * readLine gives null, ends in the catch and returns null.
     */
    public static String getProcessName() {
        String proname = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid()
                    + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(
                    new FileReader(file));
            proname = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return proname;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate, so classes in the secondary dex files can load by the time
        // initialization starts.
        MultiDex.install(base);
    }

    public void initializeAlone()
    {
        // The log file lives in the app's private data directory, and the logger is installed
        // first so that the later steps can log.
        String logFilePath = StorageUtility.combinePath(getApplicationInfo().dataDir, "plainlog.txt");
        Logger.SetLogger(PlainLogger.instance(logFilePath));

        Heart.initialize(mContext);

        Constants.initialize(this);

        // read configuration
        Configuration.initialize(mContext);

        // initialize storage utility

        Storage.initialize(mContext, "ioffice");

        // Initialize Cache

        HttpCacheDb.init(this);

        // Initialize inner Hub.

        UploadFile.initialize(DirectoryConfiguration.getDefaultImageService(this), DirectoryConfiguration.getDefaultAudioService(this), null);

        // Initialize CollaborationHeart.

        CollaborationHeart.preInitialize(mContext, AppConstants.getGlobalDirectoryService(mContext), Guid.parse("E839AAC0-608A-4A74-8C60-71729670F0F5"), Guid.parse("930B6E61-C1BC-47D1-A930-4E25BF3C748F"));

        Locale mLocale = getResources().getConfiguration().locale;
        // Stored for onConfigurationChanged, which compares against it to decide whether emoji
        // resources must be reloaded.
        language = mLocale.getLanguage();
        Emoji.initialize(this);

        // The location library creates no client before the app has shown its privacy terms and
        // has the user's agreement.
        AMapLocationClient.updatePrivacyShow(mContext, true, true);
        AMapLocationClient.updatePrivacyAgree(mContext, true);
    }

    /**
     * Null until initializeAlone runs; onConfigurationChanged calls equals on it.
     */
    private static String language;

    /**
     * The getters already store what they build, so this mainly forces both engines to exist now;
     * either field can end up null when its service address is empty.
     */
    public static void initializeHttpEngines() {
        MainApplication.getInstance().notificationHub = getNotificationHubEngineInstance();
        MainApplication.getInstance().calendarGridEngine = getCalendarGridEngineInstance();
    }

    /**
     * Clearing both fields makes the next getter call build fresh engines.
     */
    public static void resetHttpEngines() {
        MainApplication.getInstance().notificationHub = null;
        MainApplication.getInstance().calendarGridEngine = null;
    }

    /**
     * Nothing happens when the stored token is empty. Otherwise the notification hub gets the new
     * token in place; the calendar engine is not touched here, and its getter rebuilds it on the
     * next call because the tokens no longer match. Every module is then destroyed and
     * CollaborationHeart is reset.
     */
    public void refreshHttpEngineAccessToken() {
        String accessToken = DirectoryConfiguration.getAccessToken(getAppContext());
        if (!TextUtils.isEmpty(accessToken)) {
            if (notificationHub != null)
                notificationHub.setAccessToken(accessToken);
            // The module list may be null or empty before a profile has been loaded, hence the
            // guard before destroying modules.
            if (MimeNoHeart.moduleApplications != null && MimeNoHeart.moduleApplications.size() > 0) {
                for (ModuleApplication moduleApplication : MimeNoHeart.moduleApplications) {
                    moduleApplication.destroyModuleApplication();
                }
            }
            CollaborationHeart.resetCollaborationHeart(CollaborationHeart.getAppContext());
        }
    }

    /**
     * Copies each service address from the lookup result into DirectoryConfiguration, which is
     * where the engine factories above read them.
     */
    public void handleLookupCorporationServiceResult(LookupCorporationServices.Result result) {
        DirectoryConfiguration.setCorporationId(mContext, result.CorporationId);
        DirectoryConfiguration.setDefaultAndroidApnService(mContext, result.DefaultAndroidApnService);
        DirectoryConfiguration.setDefaultDirectoryService(mContext, result.DefaultDirectoryService);
        DirectoryConfiguration.setDefaultNotificationHubService(mContext, result.DefaultNotificationHubService);
        DirectoryConfiguration.setDefaultImageService(mContext, result.DefaultImageService);
        DirectoryConfiguration.setDefaultAudioService(mContext, result.DefaultAudioService);
        DirectoryConfiguration.setDefaultTalkTimeService(mContext, result.DefaultTalkTimeService);
        DirectoryConfiguration.setDefaultNewsBoardService(mContext, result.DefaultNewsBoardService);
        DirectoryConfiguration.setDefaultDataCubeService(mContext, result.DefaultDataCubeService);
        DirectoryConfiguration.setDefaultTaskForceService(mContext, result.DefaultTaskForceService);
        // The moment-garden address is stored as the moment service, the value
        // getTempMomentEngineInstance reads.
        DirectoryConfiguration.setDefaultMomentService(mContext, result.DefaultMomentGardenService);
        DirectoryConfiguration.setDefaultAggregatedNotificationService(mContext, result.DefaultAggregatedNotificationService);
        DirectoryConfiguration.setDefaultMimeNoService(mContext, result.DefaultMimeNoService);
        DirectoryConfiguration.setDefaultMindRadarService(mContext, result.DefaultMindRadarService);
        DirectoryConfiguration.setDefaultLiveVoteService(mContext, result.DefaultLiveVoteService);
        DirectoryConfiguration.setDefaultConchShellService(mContext, result.DefaultConchShellService);
        DirectoryConfiguration.setDefaultCalendarGridService(mContext, result.DefaultCalendarGridService);
        DirectoryConfiguration.setDefaultFootprintGraphService(mContext, result.DefaultFootprintGraphService);
        DirectoryConfiguration.setDefaultWishingWellService(mContext, result.DefaultWishingWellService);
        DirectoryConfiguration.setDefaultOnlineService(mContext, result.DefaultOnlineService);
        DirectoryConfiguration.setDefaultWebAppService(mContext, result.DefaultWebAppService);
    }

    public void handleGetAppProfileResult(HttpInvokeItem httpInvokeItem, boolean isFinish) {
        // The cast requires callers to pass an AppProfile invoke item; any other type throws
        // ClassCastException.
        AppProfile.Result result = ((AppProfile) (httpInvokeItem)).getOutput();
        LoginConfiguration.setVersionName(mContext, result.versionName);
        LoginConfiguration.setShowReminder(mContext, result.showReminder);
        LoginConfiguration.setShowFeatureRenewal(mContext, result.showFeatureRenewal);
        LoginConfiguration.setClickAction(mContext, result.clickAction);
        LoginConfiguration.setContent(mContext, result.content);
        LoginConfiguration.setWebUrl(mContext, result.webUrl);
        LoginConfiguration.setHasAdministrators(mContext, result.hasAdministrators);
        LoginConfiguration.setIsAdministrator(mContext, result.isAdmin);
        if (isFinish)
            LoginConfiguration.setAppProfileString(mContext, httpInvokeItem.getResponseBody());
        else
            LoginConfiguration.setAppProfileString(mContext, httpInvokeItem.getResponseBody());

        // Builds the module list from the profile's application entries; the loop below then gives
        // each module the application instance and itself, and asks it for its action view,
        // discarding the result.
        MimeNoHeart.initializeModules(mContext, result.applications);
        for (ModuleApplication moduleApplication : MimeNoHeart.moduleApplications) {
            moduleApplication.onModuleCreated(getInstance(), moduleApplication);
            moduleApplication.provideModuleActionView();
        }
    }

    @Override
    public ArrayList<ProvideModuleAction> importModuleActionView(Guid loginUserId) {
        ArrayList<ProvideModuleAction> moduleActions = new ArrayList<ProvideModuleAction>();
        for (ModuleApplication moduleApplication : MimeNoHeart.moduleApplications) {
            if (moduleApplication.isProvideModuleActionView(loginUserId)) {
                moduleActions.add(moduleApplication.provideModuleActionView());
            }
        }
        return moduleActions;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The class name is appended with no separator, giving for example
        // "onActivityCreatedmimeno.app.StartActivity".
        Logger.info(TAG, "onActivityCreated" + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info(TAG, "onActivityStarted" + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.info(TAG, "onActivityResumed" + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info(TAG, "onActivityPaused" + activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.info(TAG, "onActivityStopped" + activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.info(TAG, "onActivitySaveInstanceState" + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info(TAG, "onActivityDestroyed" + activity.getClass().getName());
    }

    /**
     * Android calls onTerminate only in emulated process environments, not on real devices, so
     * this cleanup cannot be relied on.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (startActivity != null)
            startActivity.finish();

        Guid sessionId = DirectoryConfiguration.getKPISessionId(MainApplication.mContext);

        // An ending request is sent only when a KPI session id is stored; the callbacks take no
        // action on the result.
        if (!Guid.isNullOrEmpty(sessionId)) {
            EndSession endSession = new EndSession(sessionId);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(endSession, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    EndSession.Result result = ((EndSession) httpInvokeItem).getOutput();
                    if (result.code == 0) {

                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                }
            });
        }
    }

    /**
     * Passing null finishes the held activity before clearing it; passing a new activity replaces
     * the old one without finishing it.
     */
    public void setStartActivity(StartActivity startActivityParam) {
        if (startActivityParam == null && startActivity != null)
            startActivity.finish();
        startActivity = startActivityParam;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // System language has changed. Now we need to reload emoji resources.
        String newLanguage = newConfig.locale.getLanguage();
        // Emoji resources are reloaded only when the language part changes, for example from "en"
        // to "zh"; rotation or other configuration changes keep the current set.
        if (!language.equals(newLanguage)) {
            language = newLanguage;
            Emoji.reloadEmojis(mContext);
        }
    }
}
