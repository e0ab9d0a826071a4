/*
 * Plugs the conch shell module into a host application. onModuleCreated fills in the module's id,
 * home fragment, title and action bar drawables, while static helpers give other code shared title
 * parameters and a lazily built HTTP engine. The engine is rebuilt whenever the stored access
 * token no longer matches the one it was built with, and it is dropped when the module is
 * destroyed. Notifications that carry a breeze id open one of two detail screens, chosen by the
 * breeze type.
 */
package mimeno.conchshell.ui;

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
import mimeno.common.ProvideModuleAction;
import mimeno.conchshell.entity.BreezeType;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class ConchShellApplication extends ModuleApplication {
    public static HttpEngine conchShellEngine = null;
    public static ModuleApplication moduleApplicationInstance = null;
    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams = null;
    /**
     * Fixed module id, assigned to appId in onModuleCreated.
     */
    public static Guid conchShellAppId =Guid.parse("E96F01A4-0348-4C27-9707-918297E92C96");
    /**
     * Lock object guarding the engine rebuild in getConchShellEngineInstance.
     */
    private static Object sync = new Object();

    @Override
    public void onModuleCreated(HostApplication hostApplication,ModuleApplication moduleApplication) {
        // The passed module instance, not this, is what the static field keeps.
        moduleApplicationInstance = moduleApplication;
        this.hostApplication = hostApplication;
        this.appId = conchShellAppId;
        this.fragment = new ConchShellHomeFragment();
        this.title = this.hostApplication.getResources().getString(R.string.title_name);
        this.actionBarResourceId = R.drawable.conchshell_actionbar_select_bg;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_conchshell_bg;
        this.actionBarIconResourceId = R.drawable.icon_menu_conchshell;
    }

    @Override
    public void onMenuItemSelected(int i) {

    }

    @Override
    public boolean isWebServerAvailable() {
        // Available only when a default service address is configured; getConchShellEngineInstance
        // makes the same check before building an engine.
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultConchShellService(CollaborationHeart.getAppContext()));
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> list = new ArrayList<ModuleMenuView>();
        // A single drawer entry with the module icon and title and an empty submenu list.
        ModuleMenuView menuViewsDate =  new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_conchshell, R.string.title_name), new ArrayList<>());
        list.add(menuViewsDate);
        return list;
    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        return null;
    }

    @Override

    public void onDrawerMenuSelected(int mainMenuPosition, int subMenuPosition, FragmentActivity activity) {
    }


    /**
     * Builds the parameters on the first call and caches them, so the title comes from the first
     * caller's context and later contexts are ignored.
     */
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if(moduleMainFragmentTitleParams == null){
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.title_name);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.conchshell_actionbar_select_bg;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_conchshell_bg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_conchshell;
        }
        return moduleMainFragmentTitleParams;
    }

    public static HttpEngine getConchShellEngineInstance(){
        // The outer check skips the lock when the engine matches the current token; the inner
        // check repeats it under the lock so that threads which both saw a stale engine do not
        // both rebuild it. For example, if the token changes from A to B, the engine built with A
        // fails the comparison and a new one is built with B.
        if (conchShellEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(conchShellEngine.getAccessToken())) {
           synchronized (sync){
               if(conchShellEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(conchShellEngine.getAccessToken())) {
                   String news = DirectoryConfiguration.getDefaultConchShellService(CollaborationHeart.getAppContext());
                   // With no service address this returns null and leaves the cached engine alone,
                   // so callers must handle null.
                   if (TextUtils.isEmpty(news)) {
                       return null;
                   }
                   conchShellEngine = new HttpEngine(news, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()) , Initialize.auth);
               }
           }
        }
        return conchShellEngine;
    }

    @Override
    public void onNotify(Context context, Bundle bundle){
        super.onNotify(context, bundle);
        Guid breezeId = (Guid) bundle.getSerializable("BreezeId");
        long breezeType =bundle.getLong("BreezeType");
        // A missing or empty breeze id opens nothing.
        if (!Guid.isNullOrEmpty(breezeId)) {
            // Only BreezeType.User opens NotificationDetailActivity; any other type value opens
            // BreezeDetailActivity.
            if(breezeType==BreezeType.User) {
                Intent intent = new Intent(context,NotificationDetailActivity.class);
                intent.putExtra("BreezeId",breezeId);
                context.startActivity(intent);
            }else{
                Intent intent = new Intent(context,BreezeDetailActivity.class);
                intent.putExtra("BreezeId",breezeId);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void destroyModuleApplication() {
        // Clearing the reference makes the next getConchShellEngineInstance call build a fresh
        // engine.
        if(conchShellEngine != null){
            conchShellEngine = null;
        }
    }

    @Override
    public void onEnterForeground() {

    }

    @Override
    public void notificationReceived(String events) {

    }
}
