package mimeno.livevote.ui;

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

/**
 * Module entry for the votes feature; holds the process-wide state (vote engine, title params,
 * user id) shared by its screens, and creates the module's main fragment, LvVoteHomeFragment.
 */
public class LiveVoteApplication extends ModuleApplication {
	public static final Guid voteAppId = Guid.parse("55560ff264884d89b7fd6641fba88d7f");
	public static ModuleApplication moduleApplicationInstance;
	private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
	public static HttpEngine voteHttpEngine;
	private static Object sync = new Object();

	@Override
	public void onModuleCreated(HostApplication hostApplication, ModuleApplication module) {
		moduleApplicationInstance = module;
		this.hostApplication = hostApplication;
		this.appId = voteAppId;
		this.fragment = LvVoteHomeFragment.newInstance();
		this.title = hostApplication.getResources().getString(R.string.app_livevote_name);
		this.actionBarResourceId = R.drawable.actionbar_menu_voting_bg;
		this.actionBarBackgroundResourceId = R.drawable.actionbar_voting_bg;
		this.actionBarIconResourceId = R.drawable.icon_menu_ivote;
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
		ModuleMenuView.DrawerMenu drawerMenu = new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_ivote, R.string.app_livevote_name);
		moduleMenuViews.add(new ModuleMenuView(drawerMenu, new ArrayList<ModuleMenuView.DrawerMenu>()));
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
	 * Built once on first call and reused afterwards; the title is read from the resources of the
	 * first context passed in.
	 */
	public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
		if (moduleMainFragmentTitleParams == null) {
			moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
			moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.app_livevote_name);
			moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.actionbar_menu_voting_bg;
			moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_voting_bg;
			moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_ivote;
		}
		return moduleMainFragmentTitleParams;
	}

	/**
	 * The engine of the corporation's vote service (DefaultLiveVoteService), rebuilt whenever the
	 * stored access token differs from the one it was built with; null while no service address
	 * is configured.
	 */
	public static HttpEngine getVoteHttpEngine() {
		Context context = CollaborationHeart.getAppContext();
		if (voteHttpEngine == null || !DirectoryConfiguration.getAccessToken(context).equals(voteHttpEngine.getAccessToken())) {
			synchronized (sync) {
				if (voteHttpEngine == null || !DirectoryConfiguration.getAccessToken(context).equals(voteHttpEngine.getAccessToken())) {
					String baseUrl = DirectoryConfiguration.getDefaultLiveVoteService(context);
					if (TextUtils.isEmpty(baseUrl)) {
						return null;
					}
					voteHttpEngine = new HttpEngine(baseUrl, DirectoryConfiguration.getAccessToken(context), Initialize.auth);
				}
			}
		}
		return voteHttpEngine;
	}

	/**
	 * The directory service's engine, shared with the rest of the app.
	 */
	public static HttpEngine getDirectoryEngine() {
		return CollaborationHeart.getDirectoryEngineInstance();
	}

	/**
	 * The signed-in user, as the directory configuration holds it.
	 */
	public static Guid getUserId(Context context) {
		return DirectoryConfiguration.getUserId(context);
	}

	@Override
	public boolean isWebServerAvailable() {
		return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultLiveVoteService(CollaborationHeart.getAppContext()));
	}

	@Override
	public void destroyModuleApplication() {
		// Dropping the engine makes the next getVoteHttpEngine call build one from the current
		// settings.
		voteHttpEngine = null;
	}
}
