/*
 * Holds process-wide static state for the collaboration layer: the application context and ids,
 * the app, corporation and user Storage objects, HttpEngine and ImageHubService instances built on
 * first use, a DirectoryRepository, and cached frequent users and user preferences. preInitialize
 * has to run first, because nearly every getter reads the context through getAppContext.
 * initializeCorporation and initializeUser drop the current corporation or user storage and
 * rebuild it for the ids now held in DirectoryConfiguration. resetCollaborationHeart clears the
 * caches so the next getter call rebuilds from current configuration. Object creation is guarded
 * by the shared sync lock, and most authenticated engines are rebuilt when the stored access token
 * no longer matches theirs.
 */
package collaboration.infrastructure;

import android.common.AppConstants;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;
import android.common.configuration.ConfigurationLifeCycle;
import android.common.configuration.ConfigurationScope;
import android.common.http.HttpEngine;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import mimeno.common.entity.PreferencesMap;

import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.services.ImageHubService;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;

public class CollaborationHeart {

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000); getFrequentUsers reloads once the
     * last load is older than this.
     */
    public static final long FrequentUsersReloadMills = 300000;

    /**
     * Set by preInitialize and read through getAppContext; the image hub getters pass it straight
     * to initializeImageHubServiceInternal, so preInitialize has to run before any of them.
     */
    public static Context appContext;
    public static Guid appId;
    public static Guid appClientId;

    public static String wechatUrl = "https://api.weixin.qq.com/sns/";

    /**
     * Local mirrors of the shared Storage slots; the storage getters re-read Storage each time, so
     * the shared slots are what decide which instance is returned.
     */
    private static Storage appStorage;
    private static Storage corporationStorage;
    private static Storage userStorage;

    /**
     * Created on the first getAppConfigration call and reused afterwards; none of the reset
     * methods clear it.
     */
    private static Configuration appConfigration;

    /**
     * Parsed with Guid.parse in getAppConfigration as the lifecycle id and scope id of the app
     * configuration.
     */
    private static String appConfigrationLifeCycleId = "063cf80d-13a9-4e76-a58e-5a3401a6b15b";
    private static String appConfigrationScopeId = "771e5258-a7b8-40c7-8ff0-a1c486e1f43a";

    private static DirectoryRepository directoryRepository;
    private static ImageHubService directoryImageHub;
    private static ImageHubService newsBoardImageHub;
    private static ImageHubService momentGardenImageHub;
    private static ImageHubService footprintGraphImageHub;
    private static ImageHubService liveVoteImageHub;
    private static ImageHubService taskForceImageHub;
    private static ImageHubService mossCollectorImageHub;
    private static ImageHubService wishwellImageHub;
    private static HttpEngine directoryEngine;
    private static HttpEngine calendarGridEngine;
    private static HttpEngine mimeNoEngine;
    private static HttpEngine globalEngine;
    private static HttpEngine multiDeviceEngine;
    private static HttpEngine registerGlobalEngine;
    private static HttpEngine wechatEngine;

    /**
     * Filled by getFrequentUsers and cleared by resetCollaborationHeart; a null or empty list
     * forces a reload.
     */
    private static ArrayList<FrequentUser> frequentUsers;

    /**
     * Cache for getUserPreferencesMap; null means nothing has been loaded yet or nothing is
     * stored.
     */
    private static PreferencesMap userPreferencesMap = null;

    /**
     * One lock shared by all engine, repository and image hub creation, so those creators run one
     * at a time with respect to each other.
     */
    private static Object sync = new Object();

    /**
     * Only records the context and ids; engines and storages are created later, on demand.
     */
    public static void preInitialize(Context context, final String globalUrl, Guid appId, Guid appClientId) {
        appContext = context;
        CollaborationHeart.appId = appId;
        CollaborationHeart.appClientId = appClientId;
    }

    /**
     * Runs corporation setup before image hub setup; both read their inputs from
     * DirectoryConfiguration through the given context.
     */
    public static void initializeCorporation(Context context) {
        initializeCorporationInternal(context);
        initializeImageHubServiceInternal(context);
    }

    private static void initializeCorporationInternal(Context context) {
        // if no active corp id, just return
        Guid corpId = DirectoryConfiguration.getCorporationId(context);
        // With no active corporation nothing is reset, so the previous corporation storage stays
        // in place.
        if (Guid.isNullOrEmpty(corpId)) {
            return;
        }

        // to make sure the corporation storages are the new match ones of current active corporation
        resetCorporationObjects();
        // Because the reset above empties the shared slot, getCorporationStorage creates storage
        // for the current corporation id instead of handing back the previous one.
        corporationStorage = getCorporationStorage();
    }

    /**
     * Builds one ImageHubService per module from the same default image service, each with its own
     * short key. Hubs that already exist are kept, so a changed default service only takes effect
     * after resetImageHubObjects. With no default service configured nothing is built, and the hub
     * getters below then return null.
     */
    public static void initializeImageHubServiceInternal(Context context) {
        String defaultImageService = DirectoryConfiguration.getDefaultImageService(context);

        if (TextUtils.isEmpty(defaultImageService)) {
            return;
        }

        if (directoryImageHub == null)
            directoryImageHub = new ImageHubService(defaultImageService, "dir", null);

        if (newsBoardImageHub == null)
            newsBoardImageHub = new ImageHubService(defaultImageService, "nb", null);

        if (momentGardenImageHub == null)
            momentGardenImageHub = new ImageHubService(defaultImageService, "mg", null);

        if (liveVoteImageHub == null)
            liveVoteImageHub = new ImageHubService(defaultImageService, "lv", null);

        if (taskForceImageHub == null)
            taskForceImageHub = new ImageHubService(defaultImageService, "tf", null);

        if (mossCollectorImageHub == null)
            mossCollectorImageHub = new ImageHubService(defaultImageService, "mossc", null);

        if (footprintGraphImageHub == null)
            footprintGraphImageHub = new ImageHubService(defaultImageService, "fg", null);

        if (wishwellImageHub == null)
            wishwellImageHub = new ImageHubService(defaultImageService, "ww", null);
    }

    public static void initializeUser(Context context, Guid userId) {
        // Delegates to initializeUserInternal, which reads the active user from
        // DirectoryConfiguration.
        initializeUserInternal(context);
    }

    private static void initializeUserInternal(Context context) {
        // if no active user, just return
        Guid uId = DirectoryConfiguration.getUserId(context);
        // With no active user nothing is reset, so the current user storage and repository remain.
        if (Guid.isNullOrEmpty(uId)) {
            return;
        }

        // to make sure the user storages are the new match ones of current active user
        resetUserObjects();
        // The reset just before this empties the shared user slot, so this call creates storage
        // for the active user id.
        userStorage = getUserStorage();

        // The repository is created only when absent, so an existing one keeps the storage and
        // engine it was built with until resetCollaborationHeart clears it.
        if (directoryRepository == null) {
            directoryRepository = new DirectoryRepository(context, userStorage, getDirectoryEngineInstance());
        }
    }

    /**
     * Clears every cached object and the shared Storage slots so each getter rebuilds from current
     * configuration on next use; appConfigration and the context and ids from preInitialize are
     * kept.
     */
    public static void resetCollaborationHeart(Context context) {
        appStorage = null;
        Storage.setAppStorage(null);

        directoryRepository = null;

        userPreferencesMap = null;

        frequentUsers = null;

        resetCorporationObjects();
        resetUserObjects();
        resetImageHubObjects();
        resetHttpEngines();
    }

    public static void resetCorporationObjects() {
        corporationStorage = null;
        Storage.setCurrentCorporationStorage(null);
    }

    public static void resetUserObjects() {
        userStorage = null;
        Storage.setCurrentUserStorage(null);
    }

    public static void resetImageHubObjects() {
        directoryImageHub = null;
        newsBoardImageHub = null;
        momentGardenImageHub = null;
        footprintGraphImageHub = null;
        liveVoteImageHub = null;
        taskForceImageHub = null;
        mossCollectorImageHub = null;
        wishwellImageHub = null;
    }

    public static void resetHttpEngines() {
        directoryEngine = null;
        calendarGridEngine = null;
        mimeNoEngine = null;
        globalEngine = null;
        multiDeviceEngine = null;
        registerGlobalEngine = null;
        wechatEngine = null;
    }

    /**
     * Double-checked creation: the second null test inside the lock stops two threads that both
     * saw null from each building an engine. This engine is created with an empty token and no
     * auth handler.
     */
    public static HttpEngine getWechatEngineInstance() {
        if (wechatEngine == null) {
            synchronized (sync) {
                if (wechatEngine == null) {
                    wechatEngine = new HttpEngine(wechatUrl, "", null);
                }
            }
        }

        return wechatEngine;
    }

    public static HttpEngine getGlobalEngineInstance() {
        if (globalEngine == null) {
            synchronized (sync) {
                if (globalEngine == null) {
                    // The base address comes from the global directory service value for the app
                    // context, with an empty token and no auth handler.
                    globalEngine = new HttpEngine(AppConstants.getGlobalDirectoryService(getAppContext()), "", null);
                }
            }
        }

        return globalEngine;
    }

    /**
     * Rebuilt whenever the access token now stored in DirectoryConfiguration differs from the one
     * the engine holds, so after a token change the next call creates an engine carrying the new
     * token. The test is repeated under the lock for the same reason as in
     * getWechatEngineInstance.
     */
    public static HttpEngine getMultiDeviceEngineInstance() {
        if (multiDeviceEngine == null
                || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(multiDeviceEngine.getAccessToken())) {
            synchronized (sync) {
                if (multiDeviceEngine == null
                        || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(multiDeviceEngine.getAccessToken())) {
                    String serviceUrl =
                            DirectoryConfiguration.getDefaultAggregatedNotificationService(getAppContext());
                    // With no notification service URL configured this returns null and leaves the
                    // field as it was.
                    if (TextUtils.isEmpty(serviceUrl)) {
                        return null;
                    }
                    multiDeviceEngine = new HttpEngine(serviceUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }

        return multiDeviceEngine;
    }

    /**
     * Same token-checked pattern as getMultiDeviceEngineInstance, built from the default directory
     * service URL; DirectoryRepository instances are constructed with this engine.
     */
    public static HttpEngine getDirectoryEngineInstance() {
        if (directoryEngine == null
                || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(directoryEngine.getAccessToken())) {
            synchronized (sync) {
                if (directoryEngine == null
                        || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(directoryEngine.getAccessToken())) {
                    String directoryUrl =
                            DirectoryConfiguration.getDefaultDirectoryService(getAppContext());
                    if (TextUtils.isEmpty(directoryUrl)) {
                        return null;
                    }
                    directoryEngine = new HttpEngine(directoryUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }

        return directoryEngine;
    }

    /**
     * Same token-checked pattern, built from the default calendar grid service URL; returns null
     * when that URL is empty.
     */
    public static HttpEngine getCalendarGridEngineInstance() {
        if (calendarGridEngine == null
                || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(calendarGridEngine.getAccessToken())) {
            synchronized (sync) {
                if (calendarGridEngine == null
                        || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(calendarGridEngine.getAccessToken())) {
                    String directoryUrl =
                            DirectoryConfiguration.getDefaultCalendarGridService(getAppContext());
                    if (TextUtils.isEmpty(directoryUrl)) {
                        return null;
                    }
                    calendarGridEngine = new HttpEngine(directoryUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }

        return calendarGridEngine;
    }

    /**
     * Built from the global service URL with a null token and no auth handler, then reused until
     * resetHttpEngines clears it.
     */
    public static HttpEngine getRegisterGlobalEngine() {
        if (registerGlobalEngine == null) {
            synchronized (sync) {
                registerGlobalEngine = new HttpEngine(AppConstants.getGlobalboService(getAppContext()), null, null);
            }
        }
        return registerGlobalEngine;
    }

    /**
     * Same token-checked pattern, built from the default MimeNo service URL; returns null when
     * that URL is empty.
     */
    public static HttpEngine getMimeNoEngine() {
        if (mimeNoEngine == null
                || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(mimeNoEngine.getAccessToken())) {
            synchronized (sync) {
                if (mimeNoEngine == null
                        || !DirectoryConfiguration.getAccessToken(getAppContext()).equals(mimeNoEngine.getAccessToken())) {
                    String mimeNoEngineUrl =
                            DirectoryConfiguration.getDefaultMimeNoService(getAppContext());
                    if (TextUtils.isEmpty(mimeNoEngineUrl)) {
                        return null;
                    }
                    mimeNoEngine = new HttpEngine(mimeNoEngineUrl, DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);
                }
            }
        }

        return mimeNoEngine;
    }

    /**
     * Builds the repository on first use from the current user storage and directory engine; the
     * engine argument is null when no directory URL is configured.
     */
    public static DirectoryRepository getDirectoryRepository() {

        if (CollaborationHeart.directoryRepository == null) {
            synchronized (sync) {
                CollaborationHeart.directoryRepository = new DirectoryRepository(getAppContext(), getUserStorage(), getDirectoryEngineInstance());
            }
        }
        return CollaborationHeart.directoryRepository;
    }

    /**
     * Prefers the instance already in the shared Storage slot; otherwise creates app storage under
     * a fixed name and publishes it, so later callers share one instance.
     */
    public static Storage getAppStorage() {
        appStorage = Storage.getAppStorage();
        if (appStorage == null) {
            appStorage = Storage.createAppStorage("ioffice");
            Storage.setAppStorage(appStorage);
        }

        return appStorage;
    }

    /**
     * Same pattern keyed by the active corporation id; resetCorporationObjects empties the slot so
     * the next call builds storage for a newly selected corporation.
     */
    public static Storage getCorporationStorage() {
        corporationStorage = Storage.getCurrentCorporationStorage();
        if (corporationStorage == null) {
            corporationStorage = Storage.createCorporationStorage(DirectoryConfiguration.getCorporationId(getAppContext()));
            Storage.setCurrentCorporationStorage(corporationStorage);
        }

        return corporationStorage;
    }

    /**
     * Same pattern keyed by the active user id; resetUserObjects empties the slot so a switched
     * user gets fresh storage.
     */
    public static Storage getUserStorage() {
        userStorage = Storage.getCurrentUserStorage();
        if (userStorage == null) {
            userStorage = Storage.createUserStorage(DirectoryConfiguration.getUserId(getAppContext()));
            Storage.setCurrentUserStorage(userStorage);
        }

        return userStorage;
    }

    /**
     * Initializes the configuration system with the app context before creating the app-lifecycle,
     * global-scope configuration from the two fixed ids.
     */
    public static Configuration getAppConfigration() {
        if (appConfigration == null) {
            Configuration.initialize(getAppContext());
            appConfigration = Configuration.createConfiguration(getAppContext(),
                    ConfigurationLifeCycle.APP,
                    Guid.parse(appConfigrationLifeCycleId),
                    ConfigurationScope.GLOBAL,
                    Guid.parse(appConfigrationScopeId));
        }

        return appConfigration;
    }

    /**
     * When this hub is missing, the shared initializer runs under the lock and fills every missing
     * hub at once; the result is still null if no default image service is configured.
     */
    public static ImageHubService getDirectoryImageHub() {
        if (directoryImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return directoryImageHub;
    }

    /**
     * Same lazy pattern as getDirectoryImageHub, returning the hub created with key "nb".
     */
    public static ImageHubService getNewsBoardImageHub() {
        if (newsBoardImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return newsBoardImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "mg".
     */
    public static ImageHubService getMomentGardenImageHub() {
        if (momentGardenImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return momentGardenImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "lv".
     */
    public static ImageHubService getLiveVoteImageHub() {
        if (liveVoteImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return liveVoteImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "tf".
     */
    public static ImageHubService getTaskForceImageHub() {
        if (taskForceImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return taskForceImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "mossc".
     */
    public static ImageHubService getMossCollectorImageHub() {
        if (mossCollectorImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return mossCollectorImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "fg".
     */
    public static ImageHubService getFootprintGraphImageHub() {
        if (footprintGraphImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return footprintGraphImageHub;
    }

    /**
     * Same lazy pattern, returning the hub created with key "ww".
     */
    public static ImageHubService getWishWellImageHub() {
        if (wishwellImageHub == null) {
            synchronized (sync) {
                initializeImageHubServiceInternal(appContext);
            }
        }
        return wishwellImageHub;
    }

    public static Context getAppContext() {
        return appContext;
    }


    /**
     * Uri.encode escapes reserved characters such as "@" and "+" in the email so they survive as a
     * single query value.
     */
    public static String addJoinCorporation(String stEmail) {

        // The email is URL encoded; the language id is appended as it is.
        return AppConstants.getGlobalboService(getAppContext()) + "/UI/CreateOrJoinCorporation?accountType=1&accountName=" + Uri.encode(stEmail) + "&lcid=" + AppProfileUtils.getSystemLanguageId();
    }

    /**
     * Unlike addJoinCorporation, signUpAccountId is appended without encoding, followed by a fixed
     * v=3.6 parameter and the system language id.
     */
    public static String addJoinCorporationNewApi(String signUpAccountId) {

        return AppConstants.getGlobalboService(getAppContext()) + "/SignUpUI/Corporation/Home?signUpAccountId=" + signUpAccountId + "&v=3.6" + "&lcid=" + AppProfileUtils.getSystemLanguageId();
    }

    /**
     * Both values are appended without encoding: said goes into the saId parameter and c into the
     * c parameter, followed by the language id.
     */
    public static String scanActivationResult(String said, String c) {

        return AppConstants.getGlobalboService(getAppContext()) + "/Email/Verification/Success?saId=" + said + "&c=" + c + "&lcid=" + AppProfileUtils.getSystemLanguageId();
    }

    /**
     * No slash is inserted before UI, so the URL contains one there only if the global directory
     * service value ends with a slash.
     */
    public static String licenseIntroLink() {
        return AppConstants.getGlobalDirectoryService(getAppContext()) + "UI/O365Permissions?lcId=" + AppProfileUtils.getSystemLanguageId();
    }


    /**
     * A null list, an empty list or a stored timestamp more than 300000 ms old triggers a reload;
     * for example, a load at time T followed by a call at T + 300001 ms reloads, while a call at T
     * + 300000 ms does not.
     */
    public static ArrayList<FrequentUser> getFrequentUsers(final Context context) {

        // reload from the repository when the cache is empty or older than FrequentUsersReloadMills
        if (null == frequentUsers || frequentUsers.size() <= 0 || (System.currentTimeMillis() - DirectoryConfiguration.getLastFrequentUserTime(context)) > FrequentUsersReloadMills) {
            frequentUsers = CollaborationHeart.getDirectoryRepository().getFrequentUser();
            // The timestamp is updated even when the repository returns an empty list, but the
            // size test still forces another load on the next call.
            DirectoryConfiguration.setLastFrequentUserTime(context, System.currentTimeMillis());
        }
        return frequentUsers;

    }

    /**
     * Get current user preferences instance
     *
     * @return the cached preferences, loaded from the stored JSON if not cached yet; null if none stored
     */
    public static PreferencesMap getUserPreferencesMap(Context context) {
        // Once parsed, the map is cached, so later changes to the stored JSON are seen only
        // through setUserPreferencesMap or after resetCollaborationHeart.
        if (null == userPreferencesMap) {
            String userPreference = LoginConfiguration.getUserPreference(context);
            if (!TextUtils.isEmpty(userPreference)) {
                userPreferencesMap = PreferencesMap.parseJsonString(userPreference);
            }
        }
        return userPreferencesMap;
    }

    /**
     * Set current user preferences instance
     *
     * @param preferencesMap entity
     */
    public static void setUserPreferencesMap(Context context, PreferencesMap preferencesMap) {
        // A null argument changes nothing, so clearing the cached map goes through
        // resetCollaborationHeart instead.
        if (null != preferencesMap) {
            userPreferencesMap = preferencesMap;

            // also persist the preferences as JSON
            String userPreference = PreferencesMap.toJsonString(preferencesMap);
            // The cache has already been replaced at this point, so if serialization yields empty
            // text the in-memory map changes while the stored JSON keeps its previous value.
            if (!TextUtils.isEmpty(userPreference)) {
                LoginConfiguration.setUserPreference(context, userPreference);
            }
        }
    }

}
