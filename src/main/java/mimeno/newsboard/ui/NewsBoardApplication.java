/*
 * Registers the news board as a host module, supplying its fragment, title, drawer entry and
 * action bar drawables, and owns a shared HttpEngine for the news service. The engine is built
 * lazily from the configured service URL and the stored access token, rebuilt whenever that token
 * changes, and dropped when the module is destroyed. Callers must handle a null engine when no
 * service is configured.
 */
package mimeno.newsboard.ui;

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
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class NewsBoardApplication extends ModuleApplication {
    public static Guid newsBoardAppId = Guid.parse("90B7E531-1B10-4C06-A77C-92E73A9A8BBF");
    public static ModuleApplication moduleApplicationInstance;
    /**
     * Lock used only by getNewsEngine so that two threads do not both build an engine.
     */
    private static Object sync = new Object();
    public static HttpEngine newsEngine;
    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;

    @Override
    public void onEnterForeground() {

    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        return null;
    }

    @Override
    public void onModuleCreated(HostApplication app, ModuleApplication instance) {
        // Keeps the instance in a static field and fills the inherited title and drawable fields
        // with the same values getApplicationInstance uses.
        moduleApplicationInstance = instance;
        super.hostApplication = app;
        super.appId = newsBoardAppId;
        fragment = new NewsBoardFragment();
        title = app.getResources().getString(R.string.new_board_title);
        actionBarResourceId = R.drawable.news_actionbar_select_bg;
        actionBarBackgroundResourceId = R.drawable.actionbar_inews_bg;
        actionBarIconResourceId = R.drawable.icon_menu_inews;
    }

    /**
     * Builds the title params on the first call and returns that same cached object afterwards;
     * the context is used only on that first call, for the title string.
     */
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.new_board_title);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.news_actionbar_select_bg;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_inews_bg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_inews;
        }
        return moduleMainFragmentTitleParams;
    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
        // A single drawer entry with the module icon and title and an empty submenu list.
        ModuleMenuView moduleMenuView = new ModuleMenuView(
                new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_inews, R.string.new_board_title), new ArrayList<ModuleMenuView.DrawerMenu>());
        moduleMenuViews.add(moduleMenuView);
        return moduleMenuViews;
    }

    @Override
    public void onMenuItemSelected(int id) {

    }

    @Override
    public void notificationReceived(String action) {

    }

    @Override
    public void onDrawerMenuSelected(int menu, int submenu, FragmentActivity activity) {

    }


    public static HttpEngine getNewsEngine(){
      // Checked once outside and again inside the lock, so a call that finds a current engine
      // skips locking; the engine is replaced whenever the stored token no longer equals the one
      // it was built with.
      if (newsEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(newsEngine.getAccessToken())){
          synchronized(sync){
              if (newsEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(newsEngine.getAccessToken())){
                  String newsBoardService = DirectoryConfiguration.getDefaultNewsBoardService(CollaborationHeart.getAppContext());
                  // With no service URL configured the method returns null and leaves any existing
                  // engine in the field as it is.
                  if (TextUtils.isEmpty(newsBoardService))
                      return null;
                  newsEngine = new HttpEngine(newsBoardService, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
              }
          }
      }
        return newsEngine;
    }

    @Override
    public boolean isWebServerAvailable() {
        // Uses the same empty-URL test that makes getNewsEngine return null.
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultNewsBoardService(CollaborationHeart.getAppContext()));
    }

    @Override
    public void destroyModuleApplication() {
        // Clearing the field makes the next getNewsEngine call build a fresh engine.
        newsEngine = null;
    }
}
