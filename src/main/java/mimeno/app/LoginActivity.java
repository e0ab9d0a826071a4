/*
 * Drives the sign-in screen: each time the activity is created or receives a new intent,
 * onPostResume runs startLogin once, which reads an optional VIEW intent (a "/login" path and an
 * accountName query) and picks the lookup or login fragment from stored LoginConfiguration state.
 * The Office 365 path starts in onActivityResult, where an auth code from request 101 goes to
 * lookUpO365; its success calls signO365, and that call's success records analytics, requests a
 * KPI session, refreshes Moss contacts and opens MainActivity. Both failure paths log the error,
 * set the account type to -99, reset CollaborationHeart and clear WebView cookies. Later fragment
 * choices read that -99 marker.
 */
package mimeno.app;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Toast;

import mimeno.app.kpi.BeginSession;
import mimeno.app.login.LookupHandler;
import mimeno.app.login.O365LoginHandler;
import mimeno.app.login.O365LookupHandler;
import mimeno.app.mossui.MossUtil;
import mimeno.app.mossui.UpdateMossContactTask;
import mimeno.common.entity.PreferencesMap;

import cn.maketion.uploadSdk.MkxBackAuth;
import cn.maketion.uploadSdk.MkxServer;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends FragmentActivity {

	/**
	 * Request codes matched in onActivityResult. Code 101 must return an "AuthCode" extra. Code
	 * 102 clears the stored account name and notifies LookupFragment.
	 */
	private static final int RESULT_O365WEB_LOGIN = 101;
	private static final int RESULT_SET_ENVIRONMENT = 102;

	/**
	 * The same object as this, assigned in onCreate. Anonymous callbacks use it as their Context.
	 */
	private Activity activity;

	public boolean isLoading;

	private MkxServer server;
	public static final String pkey = "YOUR_MKX_PKEY";
	public static final String pname = "YOUR_MKX_PNAME";
	public static final String psign = "YOUR_MKX_PSIGN";

	/**
	 * Compared for exact equality with the intent URI's path. A path of "/login" sets
	 * isStartLogin, but "/login/" or "/Login" does not.
	 */
	private final String LOGIN = "/login";
	private boolean isStartLogin;
	private String accountName;
	/**
	 * Set by onCreate and onNewIntent and cleared by onPostResume. This makes startLogin run once
	 * per creation or new intent instead of on every resume.
	 */
	private boolean isActivityCreated = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		activity = this;

		isActivityCreated = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onPostResume reads getIntent(), so without this the previous intent's data would be
		// parsed again.
		setIntent(intent);
		isActivityCreated = true;
	}

	public void startLogin(Intent intent) {

		// Reset first, so an intent without the "/login" path never keeps a true value from an
		// earlier call.
		isStartLogin = false;
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			final Uri url = intent.getData();

			if (url != null) {
				if (LOGIN.equals(url.getPath())) {
					isStartLogin = true;
				}

				// Read whenever the URI is present, whatever its path. getQueryParameter yields
				// null when the parameter is absent.
				accountName = url.getQueryParameter("accountName");
			}
		}

		// Checked in order. A stored name with O365 login shows Lookup and forces the start flag
		// to false. A stored name with no "isSignTo" extra, a live directory engine and an account
		// type other than -99 shows Login. Anything else, including a failed login that stored
		// -99, shows Lookup with the flag taken from the URI.
		if (!TextUtils.isEmpty(LoginConfiguration.getAccountName(this))
				&& LoginConfiguration.isO365Login(this)) {
			LoginConfiguration.setStartLoginActivityFlag(this, false);
			BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
					R.id.container, "Lookup", new LookupFragment(), true);
		} else if (!TextUtils.isEmpty(LoginConfiguration.getAccountName(this))
				&& !getIntent().getBooleanExtra("isSignTo", false)
				&& DirectoryApplication.getDirectoryEngineInstance() != null
				&& LoginConfiguration.getAccountType(this) != -99) {
			BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
					R.id.container, "Login", new LoginFragment(), true);
		} else {
			LoginConfiguration.setStartLoginActivityFlag(this, isStartLogin);

			BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
					R.id.container, "Lookup", new LookupFragment(), true);
		}
	}

	public void goNextFragment(int type, DirectoryUser user) {
		LoginFragment fragment = new LoginFragment();
		Bundle bundle = new Bundle();
		// LoginFragment receives the user as a Serializable argument under the key
		// "DirectoryUser".
		bundle.putSerializable("DirectoryUser", user);

		fragment.setArguments(bundle);
		BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
				R.id.container, "Login", fragment, true);
	}

	public void goBackFragment() {
		BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
				R.id.container, "Lookup", new LookupFragment(), true);
	}

	@Override
	public void onBackPressed() {

		// Non-O365 users trigger the EXIT intent to MainActivity and this activity finishes. O365
		// users keep the activity alive and the whole task moves to the background.
		if (!LoginConfiguration.isO365Login(activity)) {
			exitApplication();
			finish();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void exitApplication() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity and removes activities above it, so that
		// instance receives the EXIT and isLoginUser extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		intent.putExtra("isLoginUser", true);
		startActivity(intent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Also guards against the startLogin fragment transaction repeating when the activity
		// merely returns from the background.
		if (isActivityCreated) {
			startLogin(getIntent());
			isActivityCreated = false;
		}
	}

	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

	private void createShortcut() {
		// Runs at most once per stored flag. The install broadcast is sent only when ifAddShortCut
		// finds no launcher entry, and the flag is set right after sending.
		if (!LoginConfiguration.isShortCutCreated(this)) {
			if (!ifAddShortCut()) {
				addShortCut();
				LoginConfiguration.setCreateShortCut(this, true);
			}
		}
	}

	private boolean hasShortcut() {
		String url;
		if (getSystemVersion() < 8)
			url = "content://com.android.launcher.settings/favorites?notify=true";
		else
			url = "content://com.android.launcher.settings/favorites?notify=true";
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();

			cursor = resolver.query(Uri.parse(url), new String[] { "title",
					"iconResource" }, "title=?",
					new String[] { getString(R.string.app_name) }, null);

			// A row titled with the app name counts as an existing shortcut.
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			// A query failure is also reported as "exists", so callers would not try to add one.
			return true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/* 删除快捷方式 */
	private void deleteShortcut() {
		// The uninstall broadcast names the shortcut by app title and a MAIN intent aimed at this
		// activity class.
		Intent targetIntent = new Intent(Intent.ACTION_MAIN);
		targetIntent.setClassName(this, getClass().getName());

		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 快捷方式名称
		String title = getString(R.string.app_name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);

		sendBroadcast(shortcut);
	}

	private int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	public void addShortCut() {
		/* 创建快捷方式的Intent */
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		/* 快捷方式的名称 */
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
				.getString(R.string.app_name));

		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
		           this, R.drawable.ic_logo);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconRes);

		// Asks the launcher not to create a second icon with the same name.
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		// The shortcut launches LoginActivity as a launcher entry, resetting its task when needed.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, LoginActivity.class);

		System.out.println("createIcon");

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcut);
	}

	public boolean ifAddShortCut() {
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		// The first authority is tried first. Only a null cursor triggers the retry with the
		// second one, so a non-null but empty first cursor means no retry and a result of false.
		String AUTHORITY = "com.android.launchersettings";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");

		Cursor cursor = cr.query(CONTENT_URI, new String[] { "title",
				"iconResource" }, "title=?",
				new String[] { getString(R.string.app_name) }, null);
		// 如果在自定义桌面下查询不到结果,则返回的cursor为空,
		if (cursor == null) {
			AUTHORITY = "com.android.launcher.settings";
			CONTENT_URI = Uri.parse("content://" + AUTHORITY
					+ "/favorites?notify=true");
			cursor = cr.query(CONTENT_URI, new String[] { "title",
					"iconResource" }, "title=?",
					new String[] { getString(R.string.app_name) }, null);
		}

		if ((cursor != null) && (cursor.getCount() > 0)) {
			isInstallShortcut = true;
			System.out.println(getString(R.string.is_created));
		}

		// The cursor from whichever query ran last is closed before returning.
		if (cursor != null) {
			cursor.close();
		}

		return isInstallShortcut;
	}

	private void authenticateAccount(final String email) {
		// The server instance is obtained from the Application context, not from this activity.
		server = MkxServer.getServer(getApplication());
		server.auth(pkey, psign, email, new MkxBackAuth() {

			@Override
			public void onBack(int what, String vName) {

			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, such as a cancelled web login, is dropped before the request code is
		// checked.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == RESULT_O365WEB_LOGIN) {
			String authCode = data.getStringExtra("AuthCode");
			// A missing or empty auth code skips the lookup entirely.
			if (!TextUtils.isEmpty(authCode)) {
				lookUpO365(authCode, true);
			}
		} else if (requestCode == RESULT_SET_ENVIRONMENT) {
			// The stored name is cleared first, then a broadcast tagged for LookupFragment tells a
			// registered receiver to refresh its account name.
			LoginConfiguration.setAccountName(LoginActivity.this, "");
			Intent intentUpdate = new Intent();
			intentUpdate.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
			intentUpdate.putExtra("behavior_status", LookupFragment.updateAccountName);

			sendBroadcast(intentUpdate); // 发送广播到注册了BroadcastReceiver的接收者
		}
	}

	public void lookUpO365(final String authCode, boolean isShowLoading) {

		// The loading view is shown when asked, or when none is visible. With isShowLoading false
		// and a dialog already up, nothing new is shown.
		if (isShowLoading || !LoadingView.isShow()) {
			LoadingView.show(activity, activity, R.string.text_o365_login_up);
		}

		O365LookupHandler handler = new O365LookupHandler(activity);
		handler.lookupO365(authCode, new O365LookupHandler.O365LookupCallback() {

			@Override
			public void onSuccess(DirectoryUser user) {
				// Success chains straight into signO365 with the same auth code. The loading view
				// stays up until sign-in finishes.
				signO365(authCode);
			}

			@Override
			public void onFailure(final int errorCode, HttpInvokeItem item) {

				if (item != null) {
					// Both branches log the same fields, and only the method text differs.
					if (item.getMethod().equals("POST")) {
						Logger.error("LoginActivity", "errorCode:" + errorCode
								+ ", " + "Url : " + item.getRelativeUrl()
								+ " Method : " + "POST.");
					} else {
						Logger.error("LoginActivity", "errorCode:" + errorCode
								+ ", " + "Url : " + item.getRelativeUrl()
								+ " Method : " + "GET.");
					}
				} else {
					Logger.error("LoginActivity", "errorCode:" + errorCode);
				}

				LoadingView.dismiss();
				// -99 is the failure marker that startLogin's Login branch excludes, so the next
				// start falls back to Lookup.
				LoginConfiguration.setAccountType(activity, -99);

				CollaborationHeart.resetCollaborationHeart(LoginActivity.this);
				clearCookie();

				// ERRORCODE_INVALID_EMAIL means the account was rejected, so the remembered name is
				// cleared as well.
				if (LookupHandler.ERRORCODE_INVALID_EMAIL == errorCode) {
					Toast.makeText(activity, R.string.not_legal_account,
							Toast.LENGTH_SHORT).show();
					LoginConfiguration.setAccountName(activity, "");
				}
			}
		});
	}

	private void signO365(final String authCode) {

		// Set before the login request, so group talk data is fetched from the server after
		// signing in.
		LoginConfiguration.setNeedFetchGroupTalkFromServer(activity, true);

		O365LoginHandler handler = new O365LoginHandler(activity);
		handler.loginO365(LoginConfiguration.getAccountName(activity),
				authCode, new O365LoginHandler.LoginO365Callback() {

					@Override
					public void onSuccess() {
						LoadingView.dismiss();
						LoginConfiguration.setAutoSignIn(activity, false);

						MobclickAgent.onEvent(activity,
								getString(R.string.Login_O365_Login));
						
						BeginSession beginSession = new BeginSession(DirectoryConfiguration.getPlanetDeviceId(activity),
								DirectoryConfiguration.getClientInstallationId(activity));
						
						// The session request is asynchronous and is not awaited before
						// MainActivity opens. A session id is stored only when the result code is
						// 0.
						DirectoryApplication.getDirectoryEngineInstance().invokeAsync(beginSession, 3, true, new HttpEngineCallback() {

							@Override
							public void handleSuccess(HttpInvokeItem item, boolean isResponseFromCache) {
								BeginSession.Result result = ((BeginSession) item).getOutput();
								
								if (result.code == 0) {
									DirectoryConfiguration.setKPISessionId(activity, result.sessionId);
								}
							}

							@Override
							public void handleFailure(HttpInvokeItem item, boolean isResponseFromCache) {

							}
						});
						
						// Contact work runs inside try/catch, so an exception here is printed and
						// navigation to MainActivity still happens. An empty stored
						// "mossUserXiaofeiId" creates contacts, and any other value starts an
						// update task with that id.
						try {
							MossUtil.createOrUpdateLogFile();
							PreferencesMap preferencesMap = CollaborationHeart
									.getUserPreferencesMap(LoginActivity.this);

							if (preferencesMap != null) {

								final String mossXiaofeiId = preferencesMap
										.getString("mossUserXiaofeiId");

								if (TextUtils.isEmpty(mossXiaofeiId)) {
									MossUtil.createContacts();
								} else {
									new UpdateMossContactTask()
											.execute(mossXiaofeiId);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						Intent intent = new Intent(activity, MainActivity.class);
						intent.putExtra("isLoginCompleted", true);
						intent.putExtra("isLoginUser", true);
						startActivity(intent);
						// The login activity finishes after MainActivity starts, so Back from
						// MainActivity does not return here.
						activity.finish();
					}

					@Override
					public void onFailure(int errorCode, int statusCode,
										  HttpInvokeItem item) {

						if (item != null) {
							if (item.getMethod().equals("POST")) {
								Logger.error("LoginActivity", "errorCode:"
										+ errorCode + ", " + "statusCode:"
										+ statusCode + ", " + "Url : "
										+ item.getRelativeUrl()
										+ " Method : " + "POST.");
							} else {
								Logger.error("LoginActivity", "errorCode:"
										+ errorCode + ", " + "statusCode:"
										+ statusCode + ", " + "Url : "
										+ item.getRelativeUrl()
										+ " Method : " + "GET.");
							}
						} else {
							Logger.error("LoginActivity", "errorCode:"
									+ errorCode);
						}

						LoadingView.dismiss();

						// HTTP statuses 500, 404 and 403 take precedence. For example, statusCode
						// 403 with errorCode 17 shows login_failed, not sign_int_failed403. Error
						// codes 13 to 15 share the network message but differ in duration, and
						// codes outside 11 to 17 show no toast.
						if (statusCode == 500 || statusCode == 404
								|| statusCode == 403) {
							Toast.makeText(activity, R.string.login_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							switch (errorCode) {
								case 11:
									Toast.makeText(activity,
											R.string.sign_in_failed1,
											Toast.LENGTH_SHORT).show();
									break;
								case 12:
									Toast.makeText(activity,
											R.string.o365_sign_in_failed2,
											Toast.LENGTH_SHORT).show();
									break;
								case 13:
									Toast.makeText(activity,
											R.string.error_msg_invalid_network,
											Toast.LENGTH_LONG).show();
									break;
								case 14:
									Toast.makeText(activity,
											R.string.error_msg_invalid_network,
											Toast.LENGTH_LONG).show();
									break;
								case 15:
									Toast.makeText(activity,
											R.string.error_msg_invalid_network,
											Toast.LENGTH_SHORT).show();
									break;
								case 16:
									Toast.makeText(activity,
											R.string.sign_in_failed6,
											Toast.LENGTH_SHORT).show();
									break;
								case 17:
									Toast.makeText(activity,
											R.string.sign_int_failed403,
											Toast.LENGTH_LONG).show();
									break;
							}
						}

						// The same reset as a failed lookup: the account is marked -99, the heart
						// is reset and cookies are cleared.
						LoginConfiguration.setAccountType(activity, -99);

						CollaborationHeart
								.resetCollaborationHeart(LoginActivity.this);
						clearCookie();
					}
				});
	}

	public void clearCookie() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.hasCookies();
		// Clears every cookie in the app's WebView cookie store, not only those from the O365 web
		// login.
		cookieManager.removeAllCookie();
	}

}
