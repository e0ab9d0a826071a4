/*
 * Handles sign-in and token renewal against the directory and app-profile HTTP engines held by
 * CollaborationHeart, saving results through DirectoryConfiguration and LoginConfiguration. The
 * static auth listener reacts to authorization failures. For O365 logins it refreshes the token
 * while the request's failed count is below 3; otherwise it signs in again with the stored account
 * name and password. On success it sets the engine's token, re-sends the failed request, and posts
 * notification 8288 with the new token, or an empty string on failure. In the password path, the
 * re-send happens only when the item's expire-callback flag is set. Password sign-in and O365
 * refresh both chain into getAppProfile, so their callers get onSignSuccess only after the profile
 * is stored; signInO365 reports success directly.
 */
package collaboration.infrastructure;

import android.app.ActivityManager;
import android.common.AuthorizationFailedListener;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeContext;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import mimeno.common.ModuleApplication;
import mimeno.common.invokeitems.AppProfile;
import mimeno.common.invokeitems.RefreshTokenWithO365;

import collaboration.infrastructure.callbacks.OnSignInCompleted;
import collaboration.infrastructure.invokeitems.Login;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.List;

public class Initialize {

	/**
	 * Every branch reads its configuration through CollaborationHeart.getAppContext() at the
	 * moment of failure, instead of capturing a context up front.
	 */
	public static AuthorizationFailedListener auth = new AuthorizationFailedListener() {

		@Override
		public void onAuthorizationFailed(final HttpEngine httpEngine,
				final HttpInvokeContext httpInvokeContext) {
			if (LoginConfiguration
					.isO365Login(CollaborationHeart.getAppContext())) {
				// The failed count lives on the request item, so retries are capped per request.
				// For example, counts 0, 1 and 2 each increment and trigger a refresh, while at 3
				// the failure goes straight to the request's own callback.
				if (httpInvokeContext.item.getFailedCount() < 3) {
					httpInvokeContext.item.increaseFailedCount();
					Initialize.refreshTokenO365(
							CollaborationHeart.getAppContext(),
							new OnSignInCompleted() {

								@Override
								public void onSignSuccess(Guid UserId,
										String accessToken) {
									Logger.error("TAG-------->", "access token refreshed");
									// Requests flagged as O365 are re-sent with the stored O365
									// token, which the refresh has just rewritten; others use the
									// refreshed directory token passed in here.
									httpEngine.setAccessToken(httpInvokeContext.item.getIsO365()
											? DirectoryConfiguration.getO365AccessToken(CollaborationHeart.getAppContext())
											: accessToken);
									// Re-sends the original request with its original invoke type,
									// thread choice and callback, so the caller receives the
									// retried result through the same callback.
									httpEngine
											.invokeAsync(
													httpInvokeContext.item,
													httpInvokeContext.invokeType,
													httpInvokeContext.isCallbackOnUIThread,
													httpInvokeContext.callback);
									httpInvokeContext.item
											.setAccessTokenExpireCallback(false);
									// 发通知， 设置下 accessToken 值
									NotificationCenter
											.getInstance()
											.postNotification(
													8288,
													accessToken);
								}

								@Override
								public void onSignNetWorkFailed(int statusCode) {
									// Posts an empty token so listeners of 8288 learn that no new
									// token was produced, then fails the original request through
									// its callback when there is one.
									NotificationCenter
											.getInstance()
											.postNotification(
													8288,
													"");
									if (httpInvokeContext.callback != null) {
										httpInvokeContext.callback.handleFailure(
												httpInvokeContext.item, false);
									}
								}

								@Override
								public void onSignFailed(HttpInvokeItem item,
										boolean isCache) {
								}
							});
				} else {
					if (httpInvokeContext.callback != null) {
						httpInvokeContext.callback.handleFailure(
								httpInvokeContext.item, false);
					}
				}
			} else {
				// Non-O365 logins recover with a full password sign-in, using the account type,
				// name and password stored in LoginConfiguration.
				Initialize.signIn(
						LoginConfiguration.getAccountType(CollaborationHeart
								.getAppContext()),
						CollaborationHeart.getAppContext(),
						LoginConfiguration.getAccountName(CollaborationHeart
								.getAppContext()),
						LoginConfiguration.getPassword(CollaborationHeart
								.getAppContext()), new OnSignInCompleted() {

							@Override
							public void onSignSuccess(Guid UserId,
									String accessToken) {
								// Persists the new token before re-sending, so later reads from
								// DirectoryConfiguration match the token now set on the engine.
								DirectoryConfiguration.setAccessToken(
										CollaborationHeart.getAppContext(),
										accessToken);
								httpEngine.setAccessToken(accessToken);
								// Unlike the O365 branch, the request is re-sent only when the
								// item's expire-callback flag is set, and the flag is cleared
								// right after the re-send.
								if (httpInvokeContext.item
										.isAccessTokenExpireCallback()) {
									httpEngine.invokeAsync(
											httpInvokeContext.item,
											httpInvokeContext.invokeType,
											httpInvokeContext.isCallbackOnUIThread,
											httpInvokeContext.callback);
									httpInvokeContext.item
											.setAccessTokenExpireCallback(false);
								}
								// 发通知， 设置下 accessToken 值
								NotificationCenter
										.getInstance()
										.postNotification(
												8288,
												accessToken);
							}

							@Override
							public void onSignNetWorkFailed(int statusCode) {
								// 发通知， 设置下 accessToken 值
								NotificationCenter
										.getInstance()
										.postNotification(
												8288,
												"");
							}

							@Override
							public void onSignFailed(HttpInvokeItem item,
									boolean isCache) {
								// 发通知， 设置下 accessToken 值
								NotificationCenter
										.getInstance()
										.postNotification(
												8288,
												"");
							}

						});
			}

		}
	};

	/**
	 * Exchanges the stored corporation id and current access token for fresh tokens. On success it
	 * stores the directory token, the user id and one of two O365 token sets, then continues into
	 * getAppProfile, whose outcome reaches signInCompleted. A network failure reports the item's
	 * status code instead.
	 */
	public static void refreshTokenO365(final Context context,
			final OnSignInCompleted signInCompleted) {

		CollaborationHeart
				.getDirectoryEngineInstance()
				.invokeAsync(
						new RefreshTokenWithO365(
								DirectoryConfiguration
										.getCorporationId(context),
								DirectoryConfiguration
										.getAccessToken(context)),
						3,
						true,
						new HttpEngineCallback() {

							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								RefreshTokenWithO365.Result result = ((RefreshTokenWithO365) item)
										.getOutput();
								DirectoryConfiguration.setAccessToken(context,
										result.accessToken);
								DirectoryConfiguration.setUserId(context,
										result.userId);
								// The Graph flag picks which service's token, URL and resource id
								// become the defaults; for example, false stores the Files set.
								if (result.isGraphOrFiles) {
									DirectoryConfiguration.setO365AccessToken(
											context,
											result.O365OfficeGraphAccessToken);
									DirectoryConfiguration
											.setDefaultMossService(context,
													result.O365OfficeGraphServiceUrl);
									DirectoryConfiguration
											.setDefaultMossResultId(context,
													result.O365OfficeGraphResourceId);

								} else {
									DirectoryConfiguration.setO365AccessToken(
											context,
											result.O365FilesAccessToken);
									DirectoryConfiguration
											.setDefaultMossService(context,
													result.O365FilesServiceUrl);
									DirectoryConfiguration
											.setDefaultMossResultId(context,
													result.O365FilesResourceId);
								}
								Initialize.getAppProfile(
										result.userId,
										result.accessToken,
										context, signInCompleted);
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								signInCompleted.onSignNetWorkFailed(item
										.getStatusCode());
							}
						});
	}

	/**
	 * Fetches the app profile for this installation and corporation. onSignSuccess fires only
	 * after handleGetAppProfileResult has stored the profile, so success handlers can already read
	 * the profile settings.
	 */
	public static void getAppProfile(final Guid userId,
			final String accessToken, final Context context,
			final OnSignInCompleted signInCompleted) {
		AppProfile appProfile = new AppProfile(
				DirectoryConfiguration.getClientInstallationId(context),
				DirectoryConfiguration.getCorporationId(context));
		CollaborationHeart.getMimeNoEngine().invokeAsync(appProfile, 3,
				true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						handleGetAppProfileResult(context, item);
						signInCompleted.onSignSuccess(userId, accessToken);

					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						signInCompleted
								.onSignNetWorkFailed(item.getStatusCode());
					}
				});
	}

	/**
	 * Copies each parsed profile field into LoginConfiguration and also stores the raw response
	 * body alongside them.
	 */
	public static void handleGetAppProfileResult(Context context,
			HttpInvokeItem item) {
		AppProfile.Result result = ((AppProfile) item).getOutput();
		LoginConfiguration.setVersionName(context, result.versionName);
		LoginConfiguration.setShowReminder(context, result.showReminder);
		LoginConfiguration.setShowFeatureRenewal(context,
				result.showFeatureRenewal);
		LoginConfiguration.setClickAction(context, result.clickAction);
		LoginConfiguration.setContent(context, result.content);
		LoginConfiguration.setWebUrl(context, result.webUrl);
		LoginConfiguration.setHasAdministrators(context,
				result.hasAdministrators);
		LoginConfiguration.setIsAdministrator(context, result.isAdmin);
		LoginConfiguration.setAppProfileString(context, item.getResponseBody());
	}

	/**
	 * Returns the label of the application that owns the most recent running task, or "(unknown)"
	 * when there is no task or its package cannot be resolved.
	 */
	public static String getTopActivityStackName(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager mPackageManager = context.getPackageManager();

		// An empty task list has no top activity to name.
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		if (tasks.isEmpty())
			return "(unknown)";
		String packageName = tasks.get(0).topActivity
				.getPackageName();
		ApplicationInfo mApplicationInfo = null;
		// A package that cannot be found leaves mApplicationInfo null, which falls through to
		// "(unknown)" below.
		try {
			mApplicationInfo = mPackageManager.getApplicationInfo(packageName,
					0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return (String) ((mApplicationInfo != null) ? mPackageManager
				.getApplicationLabel(mApplicationInfo) : "(unknown)");
	}

	/**
	 * Signs in with the account type, name and password, plus the stored corporation id,
	 * installation id and system language. Result code 0 means success; any other code goes to
	 * onSignFailed. Transport failures go to onSignNetWorkFailed with the HTTP status.
	 */
	public static void signIn(int accountType, final Context context,
			final String accountNameString, final String passwordString,
			final OnSignInCompleted signInCompleted) {
		Login login = new Login(accountType, accountNameString,
				passwordString,
				DirectoryConfiguration.getCorporationId(context),
				DirectoryConfiguration.getClientInstallationId(context),
				AppProfileUtils.getSystemLanguageId());
		CollaborationHeart.getDirectoryEngineInstance().invokeAsync(login, 3,
				true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						Login.Result result = ((Login) item).getOutput();
						int resultCode = (int) result.code;

						if (resultCode == 0) {
							String accessToken = result.accessToken;

							// On success, notifications are re-enabled, and the token, user id and
							// credentials are stored before the profile fetch, so the auth
							// listener can later sign in again with these credentials.
							ModuleApplication.setDisableNotification(false);
							DirectoryConfiguration.setAccessToken(context,
									accessToken);
							DirectoryConfiguration.setUserId(context,
									result.userId);
							LoginConfiguration.setAccountName(context,
									accountNameString);
							LoginConfiguration.setPassword(context,
									passwordString);
							getAppProfile(result.userId, accessToken, context,
									signInCompleted);
						} else {
							signInCompleted.onSignFailed(item, isCache);
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						signInCompleted.onSignNetWorkFailed(item
								.getStatusCode());
					}
				});
	}

	/**
	 * Sends the auth code in place of a password, using account type 365 when isO365Global is set
	 * and 366 otherwise. Unlike signIn, it stores the full O365 token set and calls onSignSuccess
	 * directly, without fetching the app profile.
	 */
	public static void signInO365(final Context context,
			final String accountNameString, final String authCode,
			boolean isAutoSignIn, final OnSignInCompleted signInCompleted) {
		Login login = new Login(
				LoginConfiguration.isO365Global(context) ? 365 : 366,
				accountNameString,
				authCode,
				DirectoryConfiguration.getCorporationId(context),
				DirectoryConfiguration.getClientInstallationId(context),
				LoginConfiguration.isO365Global(context),
				AppProfileUtils.getSystemLanguageId());

		CollaborationHeart.getDirectoryEngineInstance().invokeAsync(login, 3,
				true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						Login.Result result = ((Login) item).getOutput();
						int resultCode = (int) result.code;

						if (resultCode == 0) {
							String accessToken = result.accessToken;

							ModuleApplication.setDisableNotification(false);
							DirectoryConfiguration.setAccessToken(context,
									accessToken);

							DirectoryConfiguration.setO365IsGraphOrFiles(context,
									result.isGraphOrFiles);
							LoginConfiguration.setAccountName(context,
									accountNameString);
							// Uses the same selection as refreshTokenO365: the Graph flag, stored
							// just above, decides which token, service URL and resource id become
							// the defaults.
							if(result.isGraphOrFiles){
								DirectoryConfiguration.setO365AccessToken(
										context, result.O365OfficeGraphAccessToken);
								DirectoryConfiguration.setDefaultMossService(context,
										result.O365OfficeGraphServiceUrl);
								DirectoryConfiguration
										.setDefaultMossResultId(context,
												result.O365OfficeGraphResourceId);
							}else{
								DirectoryConfiguration.setO365AccessToken(
										context, result.O365FilesAccessToken);
								DirectoryConfiguration.setDefaultMossService(context,
										result.O365FilesServiceUrl);
								DirectoryConfiguration
										.setDefaultMossResultId(context,
												result.O365FilesResourceId);
							}
							// The root-site token and collector service URL are stored for both
							// choices of token set.
							DirectoryConfiguration.setO365RootSiteAccessToken(
									context, result.O365RootSiteAccessToken);

							DirectoryConfiguration
									.setDefaultMossCollectorService(context,
											result.O365RootSiteServiceUrl);

							DirectoryConfiguration.setUserId(context,
									result.userId);

							signInCompleted.onSignSuccess(result.userId,
									accessToken);
						} else {
							signInCompleted.onSignFailed(item, isCache);
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						signInCompleted.onSignNetWorkFailed(item
								.getStatusCode());
					}
				});
	}
}
