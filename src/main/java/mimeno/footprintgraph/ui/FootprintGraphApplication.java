/*
 * Plugs the footprint graph module into a host application. onModuleCreated fills the inherited
 * fields (fragment, title, action-bar drawables, app id) and caches the host's application context
 * in a static field. A shared static HttpEngine is built lazily from the configured service
 * address and access token, rebuilt when the token changes, and dropped by
 * destroyModuleApplication. onNotify turns a notification bundle into a launch of the footprint
 * detail screen, but only once onModuleCreated has set appContext.
 */
package mimeno.footprintgraph.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ModuleMenuView.DrawerMenu;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class FootprintGraphApplication extends ModuleApplication {

    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;

    public static Context appContext;

    /**
     * Fixed id that onModuleCreated copies into the inherited appId.
     */
    public static Guid footprintGraphAppId = Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7");

    @Override
    public void onModuleCreated(HostApplication hostApplication, ModuleApplication moduleApplication) {
        moduleApplicationInstance = moduleApplication;
        appId = footprintGraphAppId;
        this.hostApplication = hostApplication;
        fragment = new FootprintGraphFragment();
        title = this.hostApplication.getResources().getString(R.string.foot_print_graph_name);
        actionBarResourceId = R.drawable.footprint_graph_actionbar_select_bg;
        actionBarBackgroundResourceId = R.drawable.actionbar_footprint_bg;
        actionBarIconResourceId = R.drawable.icon_menu_footprint_graph;
        // onNotify checks this field, so notifications that arrive before the module is created do
        // nothing.
        appContext = this.hostApplication.getApplicationContext();
    }

    @Override
    public void onEnterForeground() {

    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();

        DrawerMenu mainMenu = new DrawerMenu(R.drawable.icon_menu_footprint_graph, R.string.foot_print_graph_name);
        ArrayList<DrawerMenu> subMenuList = new ArrayList<DrawerMenu>();
        // The sub-menu list stays empty, so the drawer shows a single entry with no children.
        ModuleMenuView moduleMenuView = new ModuleMenuView(mainMenu, subMenuList);
        moduleMenuViews.add(moduleMenuView);

        return moduleMenuViews;
    }

    @Override
    public void onMenuItemSelected(int selectedMenu) {

    }

    @Override
    public void notificationReceived(String result) {

    }

    @Override
    public void onDrawerMenuSelected(int mainMenuItem, int subMenuItem, FragmentActivity activity) {

    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        return null;
    }

    @Override
    public boolean isWebServerAvailable() {
        // Availability depends only on whether a footprint graph service address is configured; a
        // null or empty address counts as unavailable.
        if(TextUtils.isEmpty(DirectoryConfiguration.getDefaultFootprintGraphService(CollaborationHeart.getAppContext())))
            return false;
        return true;
    }

    /**
     * 通知入口
     */
    @Override
    public void onNotify(Context context, Bundle bundle) {
        super.onNotify(context, bundle);
        Guid footprintId = (Guid) bundle.getSerializable("FootprintId");
        // Defaults to false when the bundle lacks the flag; it is passed on unchanged to the
        // detail screen.
        boolean openInNotification = bundle.getBoolean("openInNotification", false);
        if (Guid.isNullOrEmpty(footprintId) == false && appContext != null) {
            Intent i = new Intent();
            // The target activity is named by string, and the intent carries the same two keys it
            // was read from.
            i.setClassName(context, "mimeno.footprintgraph.ui.FootprintDetailActivity");
            i.putExtra("FootprintId", footprintId);
            i.putExtra("openInNotification", openInNotification);
            context.startActivity(i);
        }
    }

    /************************************************** public Methods *********************************************************/
    public static HttpEngine footprintGraphEngine;
    private static Object sync = new Object();
    public static ModuleApplication moduleApplicationInstance;

    public static HttpEngine getFootprintGraphEngineInstance() {
        // Double-checked test: the cheap check runs without the lock and is repeated under sync,
        // so concurrent callers build at most one engine per token. The engine is rebuilt whenever
        // the stored access token no longer equals the one the current engine holds.
        if (footprintGraphEngine == null ||
                DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(footprintGraphEngine.getAccessToken()) == false) {
            synchronized (sync) {
                if (footprintGraphEngine == null ||
                        DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(footprintGraphEngine.getAccessToken()) == false) {
                    String foot = DirectoryConfiguration.getDefaultFootprintGraphService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(foot)) {
                        // With no service address configured, callers get null and must handle it;
                        // any previously built engine stays in the field.
                        return null;
                    }
                    footprintGraphEngine = new HttpEngine(foot, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        }

        return footprintGraphEngine;
    }

    @Override
    public void destroyModuleApplication() {
        if (footprintGraphEngine != null) {
            // Clearing the field makes the next getFootprintGraphEngineInstance call build a fresh
            // engine.
            footprintGraphEngine = null;
        }
    }


    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        // Built only on the first call; later calls ignore their context argument, so the title
        // string is resolved once.
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.foot_print_graph_name);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.footprint_graph_actionbar_select_bg;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_footprint_bg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_footprint_graph;
        }
        return moduleMainFragmentTitleParams;
    }
}
