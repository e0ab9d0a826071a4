/*
 * Signs a user in with a user name and auth code and, once accepted, loads the user record, the
 * app profile and stored user preferences. Sign-in failures are mapped from the server's result
 * code to this class's error constants; codes -5 and -6 instead run an install request and then
 * retry sign-in with the same flag. After a successful sign-in two requests start side by side:
 * the user-detail chain, which ends in getAppProfile and is the only path to onSuccess, and the
 * preferences request, whose outcome is never reported. Every outcome goes through the callback
 * stored by loginO365.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import mimeno.app.MainApplication;
import mimeno.app.R;
import mimeno.common.entity.PreferencesMap;
import mimeno.common.invokeitems.AppProfile;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.callbacks.OnSignInCompleted;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetAccountUser;
import collaboration.infrastructure.invokeitems.GetUserPreferencesInvokeItem;
import collaboration.infrastructure.invokeitems.Install;
import collaboration.infrastructure.invokeitems.Login;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.util.DeviceUtil;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import org.json.JSONObject;

public class O365LoginHandler {
	/**
	 * Error constants for onFailure's first argument; the second carries an HTTP status, a network
	 * code or -1.
	 */
	public static final int ERROR_INVALID_USERNAME = 11;
	public static final int ERROR_INVALID_PASSWORD = 12;
	public static final int ERROR_GET_USER = 13;
	public static final int ERROR_GET_APPPROFILE = 14;
	public static final int ERROR_INVALID_HTTP = 15;
	public static final int ERROR_LEAVE_OFFICE = 16;
	public static final int ERROR_EMAIL_EXPIRED = 17;
	private Context mContext;
    
	public O365LoginHandler(Context context){
		this.mContext = context;
	}
	
	/**
	 * Set by loginO365 and read by every async step, so that method must run before any of them
	 * finish.
	 */
	private LoginO365Callback mCallback;
	/**
	 * Every sign-in starts with isFromVendor set to false. A retry after install passes along the
	 * same flag.
	 */
	public void loginO365(final String userName, final String authCode, LoginO365Callback callback)
	{
		this.mCallback = callback;
		O365LoginHandler.this.signInWithO365(userName, authCode, false);
	}
	
	private void signInWithO365(final String userName, final String authCode, final boolean isFromVendor)
	{
		// Three outcomes: success continues loading, a network failure reports ERROR_INVALID_HTTP
		// with its code, and a server refusal goes through the result-code switch.
		Initialize.signInO365(mContext, userName, authCode, isFromVendor, new OnSignInCompleted() {
			
			@Override
			public void onSignSuccess(Guid userId, String accessToken) {
				// The user id is stored and the user initialized before the HTTP engines are
				// rebuilt and before either follow-up request is sent.
				DirectoryConfiguration.setUserId(mContext, userId);

				CollaborationHeart.initializeUser(mContext, userId);
				MainApplication.initializeHttpEngines();
				
				// Both requests start without waiting for each other; only the first one leads to
				// onSuccess.
				O365LoginHandler.this.getCurrentUserDetail(userId);
				O365LoginHandler.this.getUserPreferences(accessToken, userId);
			}

			@Override
			public void onSignNetWorkFailed(int code) {
				// The network code goes in the status slot and no item is passed, so handlers must
				// accept a null item.
				mCallback.onFailure(ERROR_INVALID_HTTP, code, null);
			}

			@Override
			public void onSignFailed(HttpInvokeItem item, boolean fromCache) {
				Login.Result result = ((Login)(item)).getOutput();
				// The server's numeric code is narrowed to int for the switch; -1 and -3 both map
				// to ERROR_INVALID_USERNAME, and any unlisted code falls to ERROR_INVALID_HTTP.
				int code = (int) result.code;
		
				switch(code)
				{
					case -403:
						mCallback.onFailure(ERROR_EMAIL_EXPIRED,  item.getStatusCode(), item);
						break;
					case -1:
						mCallback.onFailure(ERROR_INVALID_USERNAME, item.getStatusCode(), item);
						break;
					case -2:
						mCallback.onFailure(ERROR_INVALID_PASSWORD, item.getStatusCode(), item);
						break;
					case -3:
						mCallback.onFailure(ERROR_INVALID_USERNAME,  item.getStatusCode(), item);
						break;
					case -4:
						mCallback.onFailure(ERROR_LEAVE_OFFICE, item.getStatusCode(), item);
						break;
					case -5:
					case -6:
						// No failure is reported here; the outcome comes from the install request
						// or from the repeated sign-in.
						installApp(userName, authCode, isFromVendor);
						break;
					default:
						mCallback.onFailure(ERROR_INVALID_HTTP,  item.getStatusCode(), item);
				}
			}
		});
	}
	
	private void getCurrentUserDetail(Guid userId)
	{
		CollaborationHeart.getDirectoryRepository().getUser(userId,new DirectoryRepository.OnUserData() {
			
			@Override
			public void onSuccess(DirectoryUser user, boolean fromCurrentCache) {
				// A null user with a successful call reports ERROR_GET_USER with -1, while a
				// failed call reports ERROR_INVALID_HTTP.
				if (user != null)
				{
					getAppProfile();
				} else
				{
					mCallback.onFailure(ERROR_GET_USER, -1,  null);
				}
			}
			
			@Override
			public void onFailure() {
				mCallback.onFailure(ERROR_INVALID_HTTP, -1, null);
			}
		});
	}
	
	/**
	 * The isO365 flag is handed back unchanged to signInWithO365 as isFromVendor.
	 */
	private void installApp(final String userName, final String authCode, final boolean isO365 ) {

 		// Uses the stored corporation id, so install depends on an earlier step having stored one.
 		Install installInvokeItem = new Install(MainApplication.getInstance(), 
 				DirectoryConfiguration.getCorporationId(mContext), CollaborationHeart.appId, CollaborationHeart.appClientId, R.raw.vendor_id, DeviceUtil.getDeviceNativeId(mContext));
 		
 		DirectoryApplication.getDirectoryEngineInstance().invokeAsync(installInvokeItem, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
						Install.Result installResult = ((Install)item).getOutput();
						DirectoryConfiguration.setClientInstallationId(mContext, installResult.clientInstallationId);
						DirectoryConfiguration.setPlanetDeviceId(mContext, installResult.deviceId);
						
						// The install ids are stored first; the account-user request and the
						// sign-in retry then run side by side, and the former only initializes the
						// user.
						getAccountUser(userName);
						signInWithO365(userName, authCode, isO365);
					}
	
					@Override
					public void handleFailure(HttpInvokeItem item, boolean fromCache) {
						// Failures served from cache are ignored, so only a live failure reaches
						// the callback.
						if(!fromCache)
						{
							mCallback.onFailure(ERROR_INVALID_HTTP, item.getStatusCode(), item);
						}
					}
				});
	}
   
	private void getAppProfile()
	{
		// Built from the stored installation id and corporation id, which sign-in or install must
		// have set.
		AppProfile appProfile = new AppProfile(DirectoryConfiguration.getClientInstallationId(mContext), DirectoryConfiguration.getCorporationId(mContext));
		CollaborationHeart.getMimeNoEngine().invokeAsync(appProfile, 3, true, new HttpEngineCallback()  {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
				// The profile is handed to the application before onSuccess so callers see it
				// applied.
				MainApplication.getInstance().handleGetAppProfileResult(item, true);
				
				mCallback.onSuccess();
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean fromCache) {
				mCallback.onFailure(ERROR_GET_APPPROFILE, item.getStatusCode(), item);
			}
		});
	}
	
	public void getAccountUser(final String accountname){
		// The account type is fixed at 365 here; a failure leaves nothing changed and reports
		// nothing.
		GetAccountUser getAccountUser = new GetAccountUser(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()), accountname, 365);
		CollaborationHeart.getDirectoryEngineInstance().invokeAsync(getAccountUser, 0, true, 
					new HttpEngineCallback() {
					
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
					DirectoryUser user = ((GetAccountUser)(item)).getOutput();
					CollaborationHeart.initializeUser(mContext, user.id);	
				}
			
				@Override
				public void handleFailure(HttpInvokeItem item, boolean fromCache) {

				}
		});
    }
	
	public void getUserPreferences(String accessToken, Guid userId) {
		GetUserPreferencesInvokeItem getUserPreferencesInvokeItem = new GetUserPreferencesInvokeItem(userId);
		// The token is placed on the shared directory engine before the request is queued on that
		// same engine.
		CollaborationHeart.getDirectoryEngineInstance().setAccessToken(accessToken);
		CollaborationHeart.getDirectoryEngineInstance().invokeAsync(getUserPreferencesInvokeItem, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
						GetUserPreferencesInvokeItem getInvokeItem = ((GetUserPreferencesInvokeItem) item);
						
						JSONObject jsonObject = getInvokeItem.getOutput();
						// A null output leaves stored preferences untouched; absent keys default
						// to false or the empty string.
						if (jsonObject != null) {
							PreferencesMap map = new PreferencesMap();
							
							map.putBoolean("userGuideUserList", jsonObject.optBoolean("userGuideUserList", false))
								.putBoolean("userGuideTaskList", jsonObject.optBoolean("userGuideTaskList", false))
								.putBoolean("userGuideTalkList", jsonObject.optBoolean("userGuideTalkList", false))
								.putBoolean("userGuideSpaceList", jsonObject.optBoolean("userGuideSpaceList", false))
								.putBoolean("userGuideNewsList", jsonObject.optBoolean("userGuideNewsList", false))
								.putBoolean("userGuideDatacubeList", jsonObject.optBoolean("userGuideDatacubeList", false))
								.putBoolean("userGuideFootprintGraph", jsonObject.optBoolean("userGuideFootprintGraph", false))
								.putBoolean("userGuideLiveVote", jsonObject.optBoolean("userGuideLiveVote", false))
								.putBoolean("userGuideMindRadar", jsonObject.optBoolean("userGuideMindRadar", false))
								.putBoolean("userGuideMoss", jsonObject.optBoolean("userGuideMoss", false))
								.putBoolean("userGuideCalendarGrid", jsonObject.optBoolean("userGuideCalendarGrid", false))
								.putBoolean("userGuideConchShell", jsonObject.optBoolean("userGuideConchShell", false))
								.putBoolean("userGuideWishingWell", jsonObject.optBoolean("userGuideWishingWell", false))
								.putBoolean("userGuideNewsPlayground", jsonObject.optBoolean("userGuideNewsPlayground", false))
								.putBoolean("userGuideUserDepartment", jsonObject.optBoolean("userGuideUserDepartment", false))
								.putBoolean("userHasUpdatedUserInfo", jsonObject.optBoolean("userHasUpdatedUserInfo", false))
								.putBoolean("HasLoginedEver_3.0.5", jsonObject.optBoolean("HasLoginedEver_3.0.5", false))
								.putString("USER_PREFERENCE_CURRENT_DEVICE_ID", jsonObject.optString("userDeviceId", ""))
								.putString("mossUserXiaofeiId", jsonObject.optString("mossUserXiaofeiId", ""))
								;
							
							CollaborationHeart.setUserPreferencesMap(mContext, map);
						}
					}
		
					@Override
					public void handleFailure(HttpInvokeItem item, boolean fromCache) {
						
					}
				});
	}
	
	public interface LoginO365Callback{
		void onSuccess();
		
		/**
		 * item may be null when the failure did not come from an HTTP response.
		 */
		void onFailure(int errorcode, int code,  HttpInvokeItem item);
	}
}
