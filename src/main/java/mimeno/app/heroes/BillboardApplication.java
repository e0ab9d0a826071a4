/*
 * Registers a module with the host application that shows a web page in BillboardFragment,
 * supplying its app id, title, action bar drawables and a single drawer menu entry. The host calls
 * onModuleCreated, which keeps the passed module in a static field and fills the inherited display
 * fields. getApplicationInstance builds an equivalent static set of title params from any Context,
 * so the fragment can style its action bar without a module instance. isWebServerAvailable reports
 * whether a default web app service address is configured, and several callbacks are left empty.
 */
package mimeno.app.heroes;

import android.common.Guid;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.app.R;
import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class BillboardApplication extends ModuleApplication
{
	/**
	 * Fixed id copied into appId by onModuleCreated; parsed once when the class loads.
	 */
	public static Guid heroesAppId = Guid.parse("AC62F06E-7C62-45A3-B4CC-95E6349A8B8E");
	/**
	 * Null until onModuleCreated stores the instance the host passes in.
	 */
	public static ModuleApplication moduleApplicationInstance;
	private static Object sync = new Object();
	
	/**
	 * Cache for getApplicationInstance: built on the first call and reused afterwards, so later
	 * calls with another Context still return the title resolved from the first one.
	 */
	private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
	public BillboardApplication(){
		
	}

	@Override
	public boolean isWebServerAvailable() {
		// isEmpty treats both null and "" as no service, so either case returns false.
		String webAppService=DirectoryConfiguration.getDefaultWebAppService(CollaborationHeart.getAppContext());
		return !TextUtils.isEmpty(webAppService);
	}

	@Override
	public void onEnterForeground() {
	}

	@Override
	public void onMenuItemSelected(int menuItemId) {
	}

	@Override
	public void notificationReceived(final String notification) {
		
	}

	@Override
	public void onModuleCreated(HostApplication application, ModuleApplication moduleApplication) {
		// hostApplication is assigned before the title is read, because that lookup goes through
		// the host's resources.
		BillboardApplication.moduleApplicationInstance = moduleApplication;
		this.hostApplication = application;
		this.appId = BillboardApplication.heroesAppId;
		this.fragment = new BillboardFragment();
		this.title = hostApplication.getResources().getString(R.string.heroes_title);
		this.actionBarResourceId = R.drawable.actionbar_billboard_menu_bg;
		this.actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
		this.actionBarIconResourceId = R.drawable.icon_menu_heroes;
	}

	/**
	 * Returns the cached params, creating them on the first call only; context is used just then,
	 * to resolve the title string, and the values match those set in onModuleCreated.
	 */
	public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
		if(moduleMainFragmentTitleParams == null){
			moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
			moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.heroes_title);
			moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.actionbar_billboard_menu_bg;
			moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
			moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_heroes;
		}
		return moduleMainFragmentTitleParams;
	}

	@Override
	public void destroyModuleApplication() {
		
	}

	@Override
	public ArrayList<ModuleMenuView> getModuleMenuViews() {
		ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
		// One drawer entry built from the module icon and title, with an empty list as its second
		// argument.
		ModuleMenuView item = new ModuleMenuView(
				new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_heroes,
						R.string.heroes_title), new ArrayList<>());
		moduleMenuViews.add(item);
		return moduleMenuViews;
	}

	@Override
	public void onDrawerMenuSelected(int iconResourceId, int titleResourceId,
			FragmentActivity activity) {
	}

	@Override
	public ProvideModuleAction provideModuleActionView() {
		// Callers of this method get null here and must handle it.
		return null;
	}

	@Override
	public void onNotify(Context context, Bundle extra) {
		super.onNotify(context, extra);
	}
}
