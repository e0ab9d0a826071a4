package mimeno.datacube.ui;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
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
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

/**
 * Module entry for the reports (DataCube) feature: its id, its main page and the HTTP engines of
 * the report service and of the online template shop, shared by every screen of the module.
 */
public class DataCubeApplication extends ModuleApplication {
    public static final Guid dataCubeAppId = Guid.parse("5D1A6C3E-7B28-4F0A-9C41-3E8D2B6F0A17");
    public static ModuleApplication moduleApplicationInstance;
    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
    private static HttpEngine dataCubeEngine;
    private static HttpEngine onlineShopEngine;
    private static String httpRootUrl;
    private static final Object sync = new Object();

    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.dc_title);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.dc_actionbar_select_bg;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_datacube_backbg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_datacube;
        }
        return moduleMainFragmentTitleParams;
    }

    /**
     * The report service's engine, rebuilt when the access token changes; null while no report
     * service is configured.
     */
    public static HttpEngine getDataCubeEngine() {
        String accessToken = DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext());
        if (dataCubeEngine == null || !accessToken.equals(dataCubeEngine.getAccessToken())) {
            synchronized (sync) {
                if (dataCubeEngine == null || !accessToken.equals(dataCubeEngine.getAccessToken())) {
                    String service = DirectoryConfiguration.getDefaultDataCubeService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(service)) {
                        return null;
                    }
                    dataCubeEngine = new HttpEngine(service, accessToken, Initialize.auth);
                }
            }
        }
        return dataCubeEngine;
    }

    /**
     * The online shop's engine, where the corporation takes ready-made report templates from.
     */
    public static HttpEngine getOnlineShopEngine() {
        String accessToken = DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext());
        if (onlineShopEngine == null || !accessToken.equals(onlineShopEngine.getAccessToken())) {
            synchronized (sync) {
                if (onlineShopEngine == null || !accessToken.equals(onlineShopEngine.getAccessToken())) {
                    String service = DirectoryConfiguration.getDefaultOnlineService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(service)) {
                        return null;
                    }
                    onlineShopEngine = new HttpEngine(service, accessToken, Initialize.auth);
                }
            }
        }
        return onlineShopEngine;
    }

    public static String getHttpRootUrl() {
        if (httpRootUrl == null) {
            synchronized (sync) {
                httpRootUrl = DirectoryConfiguration.getDefaultDataCubeService(CollaborationHeart.getAppContext());
            }
        }
        return httpRootUrl;
    }

    @Override
    public void onModuleCreated(HostApplication hostApplication, ModuleApplication moduleApplication) {
        moduleApplicationInstance = moduleApplication;
        this.hostApplication = hostApplication;
        this.appId = dataCubeAppId;
        this.fragment = new DataCubeFragment();
        this.title = hostApplication.getResources().getString(R.string.dc_title);
        this.actionBarResourceId = R.drawable.dc_actionbar_select_bg;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_datacube_backbg;
        this.actionBarIconResourceId = R.drawable.icon_menu_datacube;
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
        moduleMenuViews.add(new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_datacube, R.string.dc_title), new ArrayList<ModuleMenuView.DrawerMenu>()));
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

    /**
     * A push from the report service: the lists and an open report reload.
     */
    @Override
    public void notificationReceived(String data) {
        NotificationCenter.getInstance().postNotification(8260, null);
        NotificationCenter.getInstance().postNotification(8261, null);
    }

    @Override
    public boolean isWebServerAvailable() {
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultDataCubeService(CollaborationHeart.getAppContext()));
    }

    @Override
    public void destroyModuleApplication() {
        dataCubeEngine = null;
        onlineShopEngine = null;
        httpRootUrl = null;
    }
}
