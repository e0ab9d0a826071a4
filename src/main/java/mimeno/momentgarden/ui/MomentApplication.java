/*
 * Registers the moment module with the host and supplies HTTP engines for the moment, audio and
 * mimeNo services. onModuleCreated fills appId, fragment, title and action-bar resources, and
 * provideModuleActionView later reads appId and title, so it relies on that call having happened.
 * The moment and audio getters cache one engine each, rebuild it when the access token in
 * DirectoryConfiguration no longer matches the engine's own, and share one lock.
 * destroyModuleApplication clears both caches, so the next getter call builds fresh engines.
 */
package mimeno.momentgarden.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

/**
 * Module application of the moment garden
 */
public class MomentApplication extends ModuleApplication {
    // AppId of the moment module
    public static final Guid momentAppId = Guid.parse("19F9BB7A-E235-4D8A-B9D7-3B1C3D33BA13");
    /**
     * Built once by getApplicationInstance, then returned to every caller.
     */
    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;

    // 瞬间网关的引擎实例，通过getMomentHttpEngine()获取
    public static HttpEngine momentEngine;
    /**
     * Cached audio-service engine, managed by getAudioHub exactly as momentEngine is by
     * getMomentHttpEngine.
     */
    public static HttpEngine audioHub;
    /**
     * Single lock serializing creation of both cached engines and of the temporary mimeNo engine.
     */
    private static Object sync = new Object();
    private static Guid userId;

    @Override
    public void onModuleCreated(HostApplication hostApplication, ModuleApplication moduleApplication) {
        this.moduleApplicationInstance = moduleApplication;
        this.hostApplication = hostApplication;
        this.appId = momentAppId;
        this.fragment = new MomentFragment();
        this.title = hostApplication.getResources().getString(R.string.moment_garden_title);
        this.actionBarResourceId = R.drawable.ispace_actionbar_select_bg;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_ispace_bg;
        this.actionBarIconResourceId = R.drawable.icon_menu_ispace;
    }

    /**
     * Only the first call uses its context to load the title, so later calls get the same object
     * whatever context they pass.
     */
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
        moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
        moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.moment_garden_title);
        moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.ispace_actionbar_select_bg;
        moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_ispace_bg;
        moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_ispace;
        }
        return moduleMainFragmentTitleParams;
    }

    @Override
    public void onEnterForeground()
    {

    }

    @Override
    public void onMenuItemSelected(int i) {
        // Pass
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> menus = new ArrayList<ModuleMenuView>();

        // One drawer entry using the module icon and title, with an empty sub-menu list.
        ModuleMenuView moduleMenu = new ModuleMenuView(
                new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_ispace, R.string.moment_garden_title),
                new ArrayList<>());
        menus.add(moduleMenu);
        return menus;
    }

    @Override
    public void notificationReceived(String s) {

    }

    @Override
    public void onDrawerMenuSelected(int mainMenuId, int subMenuId, FragmentActivity activity) {

    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        ProvideModuleAction pma = new ProvideModuleAction();
        pma.moduleId = this.appId;
        pma.resourceId = R.drawable.mg_ic_provide_action;
        pma.text = this.title;
        // Targets MomentsActivity, built from the host's application context rather than an
        // activity.
        pma.intent = new Intent(this.hostApplication.getApplicationContext(), MomentsActivity.class);
        return pma;
    }

    @Override
    public boolean isProvideModuleActionView(Guid guid) {
        // The action view is offered for every guid, so the argument is ignored.
        return true;
    }

    @Override
    public boolean isWebServerAvailable() {
        // The server counts as available whenever a moment service URL is configured, without
        // contacting it.
        String momentUrl = DirectoryConfiguration.getDefaultMomentService(CollaborationHeart.getAppContext());
        return !TextUtils.isEmpty(momentUrl);
    }

    @Override
    public void destroyModuleApplication() {
        // Clearing both caches forces the next getMomentHttpEngine or getAudioHub call to rebuild
        // with the current URL and token.
        momentEngine = null;
        audioHub = null;
    }

    /**
     * 获得Directory访问引擎
     */
    public static HttpEngine getDirectoryEngine() {
        return CollaborationHeart.getDirectoryEngineInstance();
    }

    /**
     * 获得瞬间访问引擎。
     */
    public static HttpEngine getMomentHttpEngine() {

        // The check runs once outside the lock for speed and again inside, so concurrent callers
        // create at most one engine. For example, after the stored token changes from A to B, the
        // next call sees that the engine still holds A and builds a new one with B. With no moment
        // URL configured, it returns null even if an older engine exists.
        if ((momentEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(momentEngine.getAccessToken()))) {
            synchronized (sync) {
                if ((momentEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(momentEngine.getAccessToken()))) {
                    String momentUrl = DirectoryConfiguration.getDefaultMomentService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(momentUrl)) {
                        return null;
                    }
                    momentEngine = new HttpEngine(momentUrl,
                            DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        }
        return momentEngine;
    }

    public static HttpEngine getAudioHub() {

        // Same check, rebuild and null-on-missing-URL rule as getMomentHttpEngine, using the audio
        // service URL.
        if ((audioHub == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(audioHub.getAccessToken()))) {
            synchronized (sync) {
                if ((audioHub == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(audioHub.getAccessToken()))) {
                    String audioServiceUrl = DirectoryConfiguration.getDefaultAudioService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(audioServiceUrl)) {
                        return null;
                    }
                    audioHub = new HttpEngine(audioServiceUrl,
                            DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        }
        return audioHub;
    }

    /**
     * Builds a new, uncached engine on every call. It returns null when no access token is stored
     * or no mimeNo service URL is configured.
     */
    public static HttpEngine getTempMimeNoEngineInstance() {
        if (!TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()))) {
            synchronized (sync) {
                String serverURL = DirectoryConfiguration.getDefaultMimeNoService(CollaborationHeart.getAppContext());

                if (!TextUtils.isEmpty(serverURL)) {
                    HttpEngine tempMimeNoEngineInstance = new HttpEngine(serverURL, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()),
                            Initialize.auth);
                    return tempMimeNoEngineInstance;
                }
            }
        }
        return null;
    }
    /**
     * 获取UserId，缓存为空时从DirectoryConfiguration获取
     */
    public static Guid getUserId(Context context) {
        return Guid.isNullOrEmpty(userId) ? DirectoryConfiguration.getUserId(context) : userId;
    }

    /**
     * Set by onModuleCreated to the module instance the host passes in.
     */
    public static ModuleApplication moduleApplicationInstance;

}
