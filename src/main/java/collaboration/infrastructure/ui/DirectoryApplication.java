package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

/**
 * The contacts directory module: colleagues, phone contacts and external users, shown by
 * DirectoryFragment. Its engine is the directory service's engine that CollaborationHeart keeps.
 */
public class DirectoryApplication extends ModuleApplication {

    // The id the user-guide preferences give the user list ("userGuideUserList").
    public static Guid directoryAppId = Guid.parse("B0DBA916-E3D2-4CE3-9350-05458E76C7D8");

    public static ModuleApplication moduleApplicationInstance;

    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;

    @Override
    public void onModuleCreated(HostApplication app, ModuleApplication instance) {
        moduleApplicationInstance = instance;
        super.hostApplication = app;
        super.appId = directoryAppId;
        fragment = new DirectoryFragment();
        title = app.getResources().getString(R.string.directory_title);
        actionBarResourceId = R.drawable.btn_iface_selector;
        actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
        actionBarIconResourceId = R.drawable.icon_menu_iface;
    }

    /**
     * Built once from the first caller's context, then the same object is returned.
     */
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.directory_title);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.btn_iface_selector;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_iface;
        }
        return moduleMainFragmentTitleParams;
    }

    /**
     * The directory service engine; null while no directory service is configured.
     */
    public static HttpEngine getDirectoryEngineInstance() {
        return CollaborationHeart.getDirectoryEngineInstance();
    }

    /**
     * The synced phone address book is kept per corporation and user, so switching accounts never
     * shows another account's sync states.
     */
    public static String getSyncedAddressBookDbName() {
        Context context = CollaborationHeart.getAppContext();
        return "SyncedAddressBook_" + DirectoryConfiguration.getCorporationId(context) + "_"
                + DirectoryConfiguration.getUserId(context) + ".db";
    }

    @Override
    public boolean isWebServerAvailable() {
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultDirectoryService(CollaborationHeart.getAppContext()));
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
        moduleMenuViews.add(new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_iface, R.string.directory_title),
                new ArrayList<ModuleMenuView.DrawerMenu>()));
        return moduleMenuViews;
    }

    @Override
    public void onDrawerMenuSelected(int mainMenuPosition, int subMenuPosition, FragmentActivity activity) {
    }

    @Override
    public void onMenuItemSelected(int menuId) {
    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        return null;
    }

    @Override
    public void onEnterForeground() {
    }

    @Override
    public void notificationReceived(String data) {
    }
}
