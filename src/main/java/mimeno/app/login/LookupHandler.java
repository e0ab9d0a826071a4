/*
 * Resolves an account's corporation and then its directory user through a chain of asynchronous
 * requests, each started from the success callback of the one before. The chain runs lookup,
 * lookupCorporationServices, getCorporationInfo, then installApp only when needed, then
 * getAccountUser, and ends in exactly one call to the shared callback. Every step writes what it
 * learned into DirectoryConfiguration before starting the next, so later steps read stored values
 * rather than passed ones. The context is cast to Activity for every request, so callers must
 * supply an Activity.
 */
package mimeno.app.login;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import mimeno.app.MainApplication;
import mimeno.app.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.invokeitems.GetAccountUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.Install;
import collaboration.infrastructure.invokeitems.LookupCorporationServices;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.util.DeviceUtil;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class LookupHandler {
	/**
	 * Reported when the lookup answers with a nonzero code and also when the account-user request
	 * fails, so it covers more than a malformed email.
	 */
	public static final int ERRORCODE_INVALID_EMAIL = 1;
	/**
	 * Reported when the lookup, corporation or install request fails at the transport level.
	 */
	public static final int ERRORCODE_HTTP = 2;
	/**
	 * Assigned by lookup and read by every step; getCorporationInfo is public, so calling it
	 * before lookup leaves this null when a step finishes.
	 */
	protected LookupCallback mCallback;
	protected Context mContext;
	
	public LookupHandler(Context context){
		this.mContext = context;
	}
	
	/**
	 * refreshToken is only used for account type 30; other types send just the type and email.
	 */
	private void lookupCorporationServices(final int accountType ,final String email, String refreshToken){
		LookupCorporationServices lookupCorporationServices;
		// account type 30 signs in through WeChat and needs the WeChat app id
		if(accountType == 30){
			lookupCorporationServices = new LookupCorporationServices(accountType ,email, refreshToken, "WECHAT_APP_ID_PLACEHOLDER");	
		}else{
			lookupCorporationServices = new LookupCorporationServices(accountType ,email);
		}
		
		CollaborationHeart.getGlobalEngineInstance().invokeAsync(lookupCorporationServices, 3, true, new HttpEngineHandleStatusCallBack((Activity)mContext, R.string.login_failed, true){
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
				LookupCorporationServices.Result output =  ((LookupCorporationServices)item).getOutput();
				// A code of 0 continues the chain; any other value stops it and reports
				// ERRORCODE_INVALID_EMAIL.
				if (output.code == 0) {
					// Computed before the result is handed on, so it compares against the id
					// stored ahead of that call; for example, stored A and returned B gives true,
					// which later forces an install.
					boolean isChangedCorporation = !DirectoryConfiguration.getCorporationId(mContext).equals(output.CorporationId) ;
					MainApplication.getInstance().handleLookupCorporationServiceResult(output);
				
					CollaborationHeart.initializeCorporation(mContext);
					String certificateType = "";
					UploadFile.initialize(output.DefaultImageService, output.DefaultAudioService, certificateType);
					
					// Saved before the corporation request, so the account name stays stored even
					// if a later step fails.
					LoginConfiguration.setAccountName(mContext, email);
					
					getCorporationInfo(accountType, output.CorporationId, email, isChangedCorporation);
					
					
				} else {
					mCallback.onFailure(ERRORCODE_INVALID_EMAIL, item);
				}
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
				mCallback.onFailure(ERRORCODE_HTTP, item);
			}
		});
	}
	
	/**
	 * Needs mCallback already set by lookup, because both outcomes end in it or in a step that
	 * does.
	 */
	public void getCorporationInfo(final int accountType ,Guid corporationId, final String email, final boolean isChangedCorporation ){
		final GetCorporation getCorporationItem = new GetCorporation(corporationId);
					DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getCorporationItem, 3,true, 
							new HttpEngineHandleStatusCallBack((Activity)mContext, R.string.login_failed, true) {
								@Override
								public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
									DirectoryCorporation corporation = ((GetCorporation) item)
											.getOutput();
									final String posters = corporation.posters;
									DirectoryConfiguration.setCorporationInfoName(mContext, corporation.name);
									DirectoryConfiguration.setCorporationInfoReadableId(mContext, corporation.readableId);
									
									// Installs when no installation id is stored or the
									// corporation changed; a repeat sign-in to the same
									// corporation with a stored id skips straight to
									// getAccountUser.
									if(Guid.isNullOrEmpty(DirectoryConfiguration.getClientInstallationId(mContext)) || isChangedCorporation){
										installApp(accountType ,corporation.id ,email);
									}else{
										getAccountUser(accountType, email);
									}
								}

								@Override
								public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
									 mCallback.onFailure(ERRORCODE_HTTP,item);
								}
							});
	}	
	
	private void installApp(final int accountType, Guid corporationId, final String email) {		
		Install installInvokeItem = new Install(MainApplication.getInstance(), corporationId, 
						CollaborationHeart.appId, CollaborationHeart.appClientId, R.raw.vendor_id, DeviceUtil.getDeviceNativeId(mContext));
		DirectoryApplication.getDirectoryEngineInstance().invokeAsync(installInvokeItem, 3, true,
				new HttpEngineHandleStatusCallBack((Activity) mContext, R.string.login_failed, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
						Install.Result installResult = ((Install)item).getOutput();
						// Both ids are stored before getAccountUser runs, so that request and any
						// later one see this installation.
						DirectoryConfiguration.setClientInstallationId(mContext, installResult.clientInstallationId);
						DirectoryConfiguration.setPlanetDeviceId(mContext, installResult.deviceId);
						
						getAccountUser(accountType, email);
					}

	
					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
						 mCallback.onFailure(ERRORCODE_HTTP,item);
					}
				});
	}
	
	private void getAccountUser(int accountType, final String accountname){
		// The corporation id comes from stored configuration, not from an argument, so it depends
		// on the earlier steps having stored it.
		GetAccountUser getAccountUser = new GetAccountUser(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()), accountname, accountType);
		CollaborationHeart.getDirectoryEngineInstance().invokeAsync(getAccountUser, 3, true, 
					new HttpEngineHandleStatusCallBack((Activity)mContext, R.string.register_failed, false) {
				@Override
				public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
					DirectoryUser user = ((GetAccountUser)(item)).getOutput();
					// Id and name are stored before onSuccess so the callback can read them from
					// configuration.
					DirectoryConfiguration.setUserId(mContext, user.id);
					DirectoryConfiguration.setUserInfoName(mContext, user.name);
					
					mCallback.onSuccess(user);
				}

				@Override
				public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
					// This step reports ERRORCODE_INVALID_EMAIL, unlike the earlier request
					// failures, which report ERRORCODE_HTTP.
					mCallback.onFailure(ERRORCODE_INVALID_EMAIL, item);
				}
		});
	}

	/**
	 * Stores the callback, then starts the chain; openid is passed through as the refresh token.
	 */
	public void lookup(final int accountType ,final String email,String openid, LookupCallback callback){
		mCallback = callback;
		lookupCorporationServices(accountType ,email ,openid);
		
		
	}
	
	//check email invalid
	public interface LookupCallback{
		void onSuccess(DirectoryUser user);
		/**
		 * item is the request that ended the chain, so a caller can inspect it.
		 */
		void onFailure(int errorcode, HttpInvokeItem item);
	}
	
}
