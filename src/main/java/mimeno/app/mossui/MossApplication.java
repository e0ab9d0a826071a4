/*
 * Registers this module with the host application and keeps process-wide, lazily built HttpEngine
 * instances for the module's web service. onModuleCreated fills the inherited id, fragment, title
 * and action-bar fields. provideModuleActionView and getModuleMenuViews read those fields to give
 * the host an action entry that opens OtherMossActivity and one drawer menu. getMossEngine and
 * getOtherMossEngine rebuild their engine whenever the stored access token differs from the
 * engine's, and both use one shared lock. destroyModuleApplication clears the cached engines and
 * root URL so the next getter call rebuilds them from current configuration.
 */
package mimeno.app.mossui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.app.R;
import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class MossApplication extends ModuleApplication {
    /**
     * Fixed module identifier, copied into appId by onModuleCreated and sent to the host as
     * moduleId by provideModuleActionView.
     */
    public static final Guid mossAppId = Guid.parse("5051076d-8adf-401e-9ad8-2cc27f9508e4");
    /**
     * Replaced on every onModuleCreated call with the instance the host passes in.
     */
    public static ModuleApplication moduleApplicationInstance;
    /**
     * mossEngine points at the configured default service root, and otherMossEngine at the root
     * URL given to getOtherMossEngine; destroyModuleApplication nulls both.
     */
    public static HttpEngine mossEngine, otherMossEngine;

    /**
     * Has to run before provideModuleActionView, which reads appId and title set here.
     */
    @Override
    public void onModuleCreated(HostApplication hostApplication, ModuleApplication instance) {
        moduleApplicationInstance = instance;
        this.hostApplication = hostApplication;
        this.appId = mossAppId;
        this.fragment = new MossFragment();
        this.title = this.hostApplication.getResources().getString(R.string.app_moss_name);
        this.actionBarResourceId = R.drawable.moss_actionbar_selector_background;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_moss_bg;
        this.actionBarIconResourceId = R.drawable.icon_menu_moss_bg;
    }

    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;

    /**
     * Built once from the first caller's context and then returned unchanged, so later contexts
     * are ignored and the title keeps the string resolved on that first call; the drawable ids
     * match those set in onModuleCreated.
     */
    @SuppressWarnings("unused")
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.app_moss_name);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.moss_actionbar_selector_background;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_moss_bg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_moss_bg;
        }
        return moduleMainFragmentTitleParams;
    }

    public static HttpEngine getDirectoryEngine() {
        return CollaborationHeart.getDirectoryEngineInstance();
    }

    private static Object sync = new Object();

    /**
     * Double-checked rebuild: the outer test skips the lock while the cached engine's token equals
     * the stored token, and the inner test repeats it under the lock so that threads seeing a
     * stale engine build only one. For example, after the stored token changes from A to B, the
     * next call builds a new engine with B. When no default service URL is configured it returns
     * null and caches nothing, so callers must check for null.
     */
    public static HttpEngine getMossEngine() {
        if (mossEngine == null || !DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()).equals(mossEngine.getAccessToken()))
            synchronized (sync) {
                if (mossEngine == null || !DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()).equals(mossEngine.getAccessToken())) {
                    String httpRootUrl = DirectoryConfiguration.getDefaultMossService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(httpRootUrl)) {
                        return null;
                    } else {
                        mossEngine = new HttpEngine(httpRootUrl, DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                        return mossEngine;
                    }

                }
            }
        return mossEngine;
    }

    /**
     * Uses the same token test as getMossEngine, but rootUrl only matters when a new engine is
     * built: while the token still matches, the cached engine is returned whatever rootUrl is
     * passed. An empty rootUrl with a missing or stale engine returns null.
     */
    public static HttpEngine getOtherMossEngine(String rootUrl) {
        if (otherMossEngine == null || !DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()).equals(otherMossEngine.getAccessToken()))
            synchronized (sync) {
                if (otherMossEngine == null || !DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()).equals(otherMossEngine.getAccessToken())) {
                    if (TextUtils.isEmpty(rootUrl)) {
                        return null;
                    }
                    otherMossEngine = new HttpEngine(rootUrl, DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        return otherMossEngine;
    }

    public static Guid getUserId(Context context) {
        // Falls back to the user id stored in directory configuration whenever the static field is
        // null or empty.
        if (Guid.isNullOrEmpty(userId)) {
            return DirectoryConfiguration.getUserId(context);
        }
        return userId;
    }

    private static String httpRootUrl;
    private static Guid userId;

    public static String getHttpRootUrl() {
        // Only a null result is read again on the next call; any non-null value, even an empty
        // one, is kept until destroyModuleApplication clears it.
        if (httpRootUrl == null) {
            synchronized (sync) {
                httpRootUrl = DirectoryConfiguration.getDefaultMossService(CollaborationHeart.getAppContext());
            }
        }
        return httpRootUrl;
    }

    @Override
    public void onEnterForeground() {

    }

    @Override
    public boolean isProvideModuleActionView(Guid userId) {
        // The action view is offered for every user id.
        return true;
    }

    @Override
    public void onMenuItemSelected(int menuItemId) {

    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<>();
        ArrayList<ModuleMenuView.DrawerMenu> tuples = new ArrayList<>();
        // One top-level drawer entry with an empty sub-menu list.
        ModuleMenuView moduleMenuView = new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_isharepoint, R.string.app_moss_name), tuples);
        moduleMenuViews.add(moduleMenuView);
        return moduleMenuViews;
    }

    @Override
    public void notificationReceived(String message) {

    }

    @Override
    public void onDrawerMenuSelected(int mainMenuId, int subMenuId, FragmentActivity activity) {

    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        ProvideModuleAction provideModuleAction = new ProvideModuleAction();
        provideModuleAction.moduleId = appId;
        provideModuleAction.resourceId = R.drawable.ic_share_point_provide_action;
        provideModuleAction.text = this.title;
        // Built with the application context, so the action can start OtherMossActivity without an
        // activity at hand.
        provideModuleAction.intent = new Intent(CollaborationHeart.getAppContext(), OtherMossActivity.class);
        return provideModuleAction;
    }

    @Override
    public boolean isWebServerAvailable() {
        // True exactly when a default service URL is configured, the same condition under which
        // getMossEngine can build an engine.
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultMossService(CollaborationHeart.getAppContext()));
    }

    @Override
    public void destroyModuleApplication() {
        // Clearing these makes the getters rebuild from current configuration;
        // moduleMainFragmentTitleParams is left as it is.
        mossEngine = null;
        otherMossEngine = null;
        httpRootUrl = null;
    }
}
