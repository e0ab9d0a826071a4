/*
 * Defines a module that the host application loads, which shows a web page inside a
 * WebModuleFragment. onModuleCreated copies the inherited _url, _color and _name together with
 * registerAppId into the module's fields and builds the fragment from them. It then turns on the
 * search view and sets the action bar background. The module offers one drawer menu entry with no
 * sub-menus, provides no action view, and always reports its web server as available.
 */
package mimeno.app;

import android.common.Guid;
import android.support.v4.app.FragmentActivity;

import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import java.util.ArrayList;

/**
 * 网页模块应用，内容由WebModuleFragment显示
 */
public class WebModuleApplication extends ModuleApplication {
    public static ModuleApplication moduleApplicationInstance;
    public static String baseAppId = "74f1f8372d6547a1b1cddf10ec43fa";
    public String name, webUrl, _iconUrl;
    public Guid registerAppId; //注册的应用id

    @Override
    public void onModuleCreated(HostApplication hostApplication, ModuleApplication instance) {
        // The static field is written through this, so all instances share it and the most
        // recently created module wins.
        this.moduleApplicationInstance = instance;
        this.hostApplication = hostApplication;
        this.webUrl = _url;
        // _iconUrl is taken from the inherited _color value and passed to the fragment.
        this._iconUrl = _color;
        // registerAppId must be set before this call, because both appId and the fragment use it.
        this.appId = this.registerAppId;
        this.name = _name;
        this.fragment = new WebModuleFragment(this.registerAppId, webUrl, _iconUrl, this.name);
        this.actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
        this.hasSearchView = true;
    }

    @Override
    public void onEnterForeground() {
    }

    @Override
    public void onMenuItemSelected(int mainMenuId) {
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> menuViews = new ArrayList<ModuleMenuView>();
        // The single drawer entry uses the inherited iconUrl and _name, and an empty sub-menu
        // list.
        ModuleMenuView menuView = new ModuleMenuView(
                new ModuleMenuView.DrawerMenu(this.iconUrl, this._name),
                new ArrayList<>());
        menuViews.add(menuView);
        return menuViews;
    }

    @Override
    public void notificationReceived(String notification) {

    }

    @Override
    public void onDrawerMenuSelected(int mainMenuId, int subMenuId, FragmentActivity activity) {
    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        return null;
    }

    @Override
    public boolean isWebServerAvailable() {
        return true;
    }
}
