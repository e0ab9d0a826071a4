/*
 * Registers the wishing-well module with the host app and keeps the module's shared static state:
 * the title parameters, the HTTP engine and the service root URL. getWishingWellEngine and
 * getHttpRootUrl build these lazily from DirectoryConfiguration. The attachment URL builders all
 * combine relative paths with getHttpRootUrl. onModuleCreated must run before
 * provideModuleActionView, which reads the appId, title and hostApplication it sets.
 * destroyModuleApplication clears the engine and the root URL so that later calls read the
 * configuration again. onNotify opens the wish log screen for the wish named in a notification
 * bundle.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpCacheDb;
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

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

public class WishingWellApplication extends ModuleApplication {
	public static Activity currentActivity = null;
	public static ModuleApplication moduleApplicationInstance = null;
	public final static Guid WishingWellAppId = Guid.parse("EA27E685-13FD-40C0-B2FF-1229F4A854B6");
	private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
	public static HttpEngine wishingWellEngine = null;
	private static String httpRootUrl = null;
	private static Object sync = new Object();
	private static Guid userId;
	
	/**
	 * Builds the title parameters on the first call from that context's resources, then returns
	 * the same instance on every later call whatever context is passed.
	 */
	public static ModuleMainFragmentTitleParams getApplicationInstance(Context context){
		if(moduleMainFragmentTitleParams==null){
			moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
			moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.wishing_well_title);
			moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.ww_actionbar_select_bg;
			moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_itask_backbg;
			moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_wish;
		}
		return moduleMainFragmentTitleParams;
	}
	
	/**
	 * Rebuilds the shared engine when there is none or when the current access token no longer
	 * equals the engine's token. The check runs once outside the lock and again inside it, so
	 * threads that queued on the lock reuse the engine the first thread built. Returns null when
	 * no service URL is configured.
	 */
	public static HttpEngine getWishingWellEngine()
	{
		if(wishingWellEngine==null || ! DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(wishingWellEngine.getAccessToken())){
			synchronized (sync) {
				if(wishingWellEngine==null || ! DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(wishingWellEngine.getAccessToken()))
				{
					String wishingWellEngineUrl = DirectoryConfiguration.getDefaultWishingWellService(CollaborationHeart.getAppContext());
					if (TextUtils.isEmpty( wishingWellEngineUrl ))
					{
						return null;
					}
					wishingWellEngine = new HttpEngine(wishingWellEngineUrl, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
				}	
			}
		}	
		return wishingWellEngine;
	}
	
	/**
	 * Deletes the HttpCacheDb entry stored under the given key.
	 */
	public static void clearWishListCache(String cacheKey)
	{
		HttpCacheDb.remove(cacheKey);
	}
	
	/**
	 * Reads the service URL on the first call and keeps it until destroyModuleApplication resets
	 * it. If the configuration yields null, the field stays null and the next call reads it again.
	 */
	public static String getHttpRootUrl(){
		if(httpRootUrl == null){
			synchronized(sync){
				httpRootUrl = DirectoryConfiguration.getDefaultWishingWellService(CollaborationHeart.getAppContext());
			}
		}
		return httpRootUrl;
	}
	
	public static String getAttachmentUrl(Guid wishId,Guid attachmentId){
		String urlPattern = "Wishes/{0}/Logs/Attachments/{1}";
		// UrlUtility.format fills {0} and {1} with the wish id and attachment id, and combine then
		// prefixes the root URL.
		String url = UrlUtility.format(urlPattern, wishId,attachmentId);
		return UrlUtility.combine(getHttpRootUrl(), url);
	}
	
	public static String getUploadAttachmentUrl(Guid wishId,String mimetype){
		String urlPattern = "Wishes/{0}/Logs/Attachments/Add?mimeType={1}";
		// The MIME type goes into the query string of the upload path.
		String url = UrlUtility.format(urlPattern, wishId,mimetype);
		return UrlUtility.combine(getHttpRootUrl(), url);
	}
	public static String getPreviewImageUrl(Guid wishId,Guid attachmentId,int width,int height){
		String pattern = "Wishes/{0}/Logs/Attachments/{1}/Preview?width={2}&height={3}";
		// Width and height are turned into strings before being placed in {2} and {3}.
		String url =  UrlUtility.format(pattern, wishId,attachmentId,String.valueOf(width),String.valueOf(height));
		return UrlUtility.combine(getHttpRootUrl(), url);
	}
	
	
	@Override
	public void onModuleCreated(HostApplication hostApplication,ModuleApplication moduleApplication) {
		// Publishes the instance statically and fills the inherited fields with the same title and
		// drawables that getApplicationInstance uses.
		moduleApplicationInstance = moduleApplication;
		this.hostApplication = hostApplication;
		this.appId = WishingWellAppId;
	    this.fragment = new WWHomeFragment();
	    this.title = hostApplication.getResources().getString(R.string.wishing_well_title);
	    this.actionBarResourceId = R.drawable.ww_actionbar_select_bg;
	    this.actionBarBackgroundResourceId = R.drawable.actionbar_itask_backbg;
	    this.actionBarIconResourceId = R.drawable.icon_menu_wish;
	}
	
	@Override
	public void onEnterForeground() {
		
	}

	@Override
	public void onMenuItemSelected(int position) {
		
	}
	
	@Override
	public ArrayList<ModuleMenuView> getModuleMenuViews() {
		ArrayList<ModuleMenuView.DrawerMenu> children = new ArrayList<ModuleMenuView.DrawerMenu>();
		ModuleMenuView moduleMenuView = new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_wish,R.string.wishing_well_title), children);
		ArrayList<ModuleMenuView> moduleMenuList = new ArrayList<ModuleMenuView>();
		moduleMenuList.add(moduleMenuView);
		return moduleMenuList;
	}
	
	@Override
	public void onDrawerMenuSelected(int firstLevelMenuItemIndex, int secondLevelMenuItemIndex, FragmentActivity activity) {

	}

	@Override
	public void notificationReceived(String eventKey) {
		
	}
	
	@Override
	public ProvideModuleAction provideModuleActionView() {
		// Depends on appId, title and hostApplication from onModuleCreated; the action launches
		// WWAddCommonActivity.
		ProvideModuleAction p = new ProvideModuleAction();
		p.moduleId = appId;
		p.resourceId = R.drawable.ic_task_force_provide_action;
		p.text = title;
		p.intent = new Intent(hostApplication.getApplicationContext(), WWAddCommonActivity.class);
		return p;
	}
	
	@Override
	public boolean isProvideModuleActionView(Guid targetUserId) {
		return false;
	}
	
	@Override
	public boolean isWebServerAvailable(){
		// Matches the empty-URL test in getWishingWellEngine, so the server counts as available
		// exactly when an engine can be built.
		return !(TextUtils.isEmpty(DirectoryConfiguration.getDefaultWishingWellService(CollaborationHeart.getAppContext())));
	}
	@Override
	public void destroyModuleApplication() {
		// Nulling both caches forces the next getWishingWellEngine and getHttpRootUrl calls to
		// read the configuration again.
		wishingWellEngine = null;
		httpRootUrl = null;
	}
	
	@Override
	public void onNotify(Context context, Bundle data) {
		super.onNotify(context, data);
		// Opens the log screen only when the bundle carries a non-empty WishId; IsNotification
		// tells WWLogActivity how it was launched.
		Guid wishId = (Guid) data.getSerializable("WishId");
		if (!Guid.isNullOrEmpty(wishId)) {
			Intent logIntent = new Intent(context,WWLogActivity.class);
			logIntent.putExtra("IsNotification", true);
			logIntent.putExtra("WishId", wishId);
			context.startActivity(logIntent);
		}
	}
}
