/*
 * Registers the mind radar module with the host application and keeps static state that the
 * module's screens share. onModuleCreated fills the inherited fields with the module id, main
 * fragment, title and action bar drawables, and getModuleMenuViews gives one drawer entry with an
 * empty submenu. getApplicationInstance builds one cached set of title bar values from the same
 * resources. getMindRadarEngine builds an HttpEngine for the configured service address and
 * rebuilds it whenever the stored access token changes. destroyModuleApplication drops the cached
 * engine so that the next call builds a new one.
 */
package mimeno.mindradar.ui;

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

public class MindRadarApplication extends ModuleApplication {
	/**
	 * Fixed module id, copied into appId when the host creates the module.
	 */
	public static final Guid mindRadarAppId = Guid.parse("53B30CB2-06A6-43D6-9DFD-987322074BC6");
	/**
	 * Set to the module object the host passes to onModuleCreated, which need not be this
	 * instance.
	 */
	public static ModuleApplication moduleApplicationInstance;
	private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
	public static HttpEngine mindRadarEngine;
	/**
	 * getUserId checks this first; while it is null or empty, the id is read from
	 * DirectoryConfiguration on every call.
	 */
	private static Guid userId;
	/**
	 * Lock that keeps two threads from rebuilding mindRadarEngine at the same time.
	 */
	private static Object sync = new Object();
	

	@Override
	public void onModuleCreated(HostApplication hostApplication,ModuleApplication module) {
		moduleApplicationInstance = module;
		this.hostApplication = hostApplication;
		this.appId = mindRadarAppId;
		this.fragment = new MindRadarFragment();
		this.title = hostApplication.getResources().getString(R.string.app_mindradar_name) ;
		this.actionBarResourceId = R.drawable.actionbar_menu_mindradar_bg;
		this.actionBarBackgroundResourceId = R.drawable.actionbar_mindradar_bg;
		this.actionBarIconResourceId = R.drawable.icon_menu_isurvey;
	}

	@Override
	public void onEnterForeground() {
	}

	@Override
	public void onMenuItemSelected(int itemId) {
	}

	@Override
	public ArrayList<ModuleMenuView> getModuleMenuViews() {
		ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
		ModuleMenuView.DrawerMenu drawerMenu = new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_isurvey, R.string.app_mindradar_name);
		ArrayList<ModuleMenuView.DrawerMenu> subMenuList = new ArrayList<ModuleMenuView.DrawerMenu>();
		ModuleMenuView menuView = new ModuleMenuView(drawerMenu, subMenuList);
		moduleMenuViews.add(menuView);
		return moduleMenuViews;
	}

	@Override
	public void notificationReceived(String json) {
	}

	@Override
	public void onDrawerMenuSelected(int parentId, int id, FragmentActivity activity) {
	}

	@Override
	public ProvideModuleAction provideModuleActionView() {
		return null;
	}
	
	/**
	 * Built once, on the first call; later calls return the cached object whatever context they
	 * pass, so the title is resolved from the first caller's resources.
	 */
	public static ModuleMainFragmentTitleParams getApplicationInstance(Context context){
		if(moduleMainFragmentTitleParams==null){
			moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
			moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.app_mindradar_name);
			moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.actionbar_menu_mindradar_bg;
			moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_mindradar_bg;
			moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_isurvey;
		}
		return moduleMainFragmentTitleParams;
	}
	
	public static HttpEngine getMindRadarEngine() {
		// Double-checked rebuild. The outer test skips the lock when an engine exists and its
		// token still matches the stored one. The inner test repeats the check because another
		// thread may have rebuilt the engine while this one waited. Example: after the stored
		// token changes from A to B, the next call sees A != B and creates an engine carrying B.
		if (mindRadarEngine == null
				|| !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(mindRadarEngine.getAccessToken())) {
			synchronized (sync) {
				if (mindRadarEngine == null
						|| !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(mindRadarEngine.getAccessToken())) {
					String baseUrl = DirectoryConfiguration.getDefaultMindRadarService(CollaborationHeart.getAppContext());
					// With no service address configured this returns null and leaves any older
					// engine in place, so every caller must handle a null engine.
					if (TextUtils.isEmpty(baseUrl)) {
						return null;
					}
					mindRadarEngine = new HttpEngine(baseUrl, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
				}
			}
		}
		return mindRadarEngine;
	}
	
	public static Guid getUserId(Context context){
		if (Guid.isNullOrEmpty(userId)) {
			return DirectoryConfiguration.getUserId(context);
		}
		return userId;
	}
	
	@Override
	public boolean isWebServerAvailable() {
		// Uses the same address check that getMindRadarEngine uses before it builds an engine.
		return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultMindRadarService(CollaborationHeart.getAppContext()));
	}

	@Override
	public void destroyModuleApplication() {
		// The next getMindRadarEngine call finds null and builds a fresh engine.
		mindRadarEngine = null;
	}
}
