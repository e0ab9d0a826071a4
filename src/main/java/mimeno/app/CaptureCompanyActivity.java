/*
 * Lets the user join the company passed in the launching intent, either by registering through the
 * phone or email screens or by signing in through WeChat. A tap on the WeChat row sends an auth
 * request. Its outcome comes back as a broadcast on CAPTURE_WECHAT_LOGIN_TAG, which the inner
 * receiver turns into the WeChat identity fields before calling accountCheck. From there the
 * server responses chain through createWechatAccount, joinCorporation, loginCompany and login,
 * each step reading fields that an earlier step wrote. The loading view opened in wechatLogin
 * stays up across this whole async chain, and most end branches dismiss it.
 */
package mimeno.app;

import android.common.SystemUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.login.CheckAccountStatus;
import mimeno.app.login.CreateSignUpAccount;
import mimeno.app.login.JoinCorporation;
import mimeno.app.login.LoginHandler;
import mimeno.app.login.LookupHandler;
import mimeno.app.login.SignUpAccountStatus;
import mimeno.app.login.WechatLoginResult;
import mimeno.app.wxapi.WXEntryActivity;
import mimeno.common.entity.RegisterCorporation;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;

public class CaptureCompanyActivity extends BaseActivity implements View.OnClickListener {
	
    /**
     * Broadcast action the inner receiver is registered for; a sender must use this action and put
     * a WechatLoginResult under the "WechatLoginResult" extra, or onReceive ignores the intent.
     */
    public static final String CAPTURE_WECHAT_LOGIN_TAG = "capture_wechat_login_tag";
	
	/**
	 * Used to create and register the SDK instance, sent with the account check, and embedded as
	 * "AppId" in the password JSON that both createWechatAccount and login build, so the two must
	 * agree for the stored credential to match.
	 */
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	
	private Button phoneRegister, emailRegister;
	private RelativeLayout wechatLogin;
	private IWXAPI api;// 创建微信api
	
	/**
	 * The four WeChat identity fields are written only by the receiver on SUCCESS and are cleared
	 * in wechatLogin before each new request.
	 */
	private String wechatOpenId;
	private String wechatUnionId;
	private String wechatHead;
	private String wechatName;
	private RegisterCorporation corporation;
	private LoginHandler loginHandler;
	private WechatLoginResultReceiver wechatLoginResultReceiver;
	
	/**
	 * Server-side account id, set either by the Verified branch of accountCheck or by a successful
	 * createWechatAccount, then read by joinCorporation and forwarded to EditInformationActivity.
	 */
	private String wechatAccountId;
	
	private TextView companyName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.capture_company_view);
		
		initWechat();
		initAbTitleBar();
		initView();
		getData();
		// The receiver is registered here and unregistered in onDestroy, so WeChat results are
		// only handled while this activity exists.
		IntentFilter intentFilterWechat = new IntentFilter(CAPTURE_WECHAT_LOGIN_TAG);
		if(wechatLoginResultReceiver == null){
			wechatLoginResultReceiver = new WechatLoginResultReceiver();
		}
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// cannot reach it; on older versions a sender must instead hold
		// LookupFragment.RECEIVER_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(wechatLoginResultReceiver, intentFilterWechat, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(wechatLoginResultReceiver, intentFilterWechat, LookupFragment.RECEIVER_PERMISSION, null);
		}
		WXEntryActivity.LOOKUP_OR_CAPTURE = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wechatLoginResultReceiver);
	}
	
	private void initWechat() {
		// The SDK instance is created with signature checking on, and registerApp must run before
		// sendReq in wechatLogin can reach the WeChat client.
		api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
		api.registerApp(WECHAT_APP_ID);
	}

	private void initAbTitleBar() {
		AbTitleBar mAbTitleBar = getTitleBar();
		mAbTitleBar.setTitleText(R.string.register_add_corporation);
		mAbTitleBar.setLogo(R.drawable.qr_back_selector);
	}
	
	private void initView() {
		loginHandler = new LoginHandler(this);
		phoneRegister = (Button) findViewById(R.id.phone_register);
		emailRegister = (Button) findViewById(R.id.email_register);
		wechatLogin = (RelativeLayout) findViewById(R.id.wechat_login_rl);
		companyName = (TextView) findViewById(R.id.company_name);
		
		phoneRegister.setOnClickListener(this);
		emailRegister.setOnClickListener(this);
		wechatLogin.setOnClickListener(this);
	}
	
	private void getData() {
		// The extra may be absent; then the company label keeps its layout default and the
		// register intents below are sent without a corporation.
		corporation = getIntent().getParcelableExtra("corporation");
		if(corporation != null)
			companyName.setText(corporation.name);
	}

	@Override
	public void onClick(View v) {
		// Debounces rapid taps so one tap cannot open two register screens or send two auth
		// requests.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.phone_register) {
			Intent regPhoneIntent = new Intent(CaptureCompanyActivity.this,RegisterPhoneActivity.class);
			if(corporation != null)
				regPhoneIntent.putExtra("corporation", corporation);
			startActivity(regPhoneIntent);
			// Finishing after handing off means Back from the register screens does not return
			// here.
			finish();
		} else if (id == R.id.email_register) {
			Intent regMailIntent = new Intent(CaptureCompanyActivity.this, RegisterActivity.class);
			if(corporation != null)
				regMailIntent.putExtra("corporation", corporation);
			startActivity(regMailIntent);
			finish();
		} else if (id == R.id.wechat_login_rl) {
			wechatLogin();
		}
	}
	
	/**
	 * wechat auth login
	 */
	private void wechatLogin() {
		// Both checks must pass; otherwise only a toast is shown and no loading view is opened.
		if(api.isWXAppInstalled() && api.isWXAppSupportAPI()){
			// This loading view is the one that later callbacks dismiss; a branch that does not
			// dismiss it leaves it showing.
			LoadingView.show(this, this, R.string.alert_message_look_up);
			wechatUnionId = null;
			wechatOpenId = null;
			wechatHead = null;
			wechatName = null;
			// The auth request returns nothing here; its result arrives asynchronously through
			// WechatLoginResultReceiver.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "ioffice";
			api.sendReq(req);
		}else{
			Toast.makeText(this, R.string.please_install_wechat, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the server what state the account is in and picks the next step from the returned
	 * status, for example NotExist or Verifying leads to createWechatAccount, Verified stores the
	 * id and goes to joinCorporation, and AssociatedCorporation goes to loginCompany with isLogin
	 * true so it ends in login().
	 */
	public void accountCheck(final String userName, final int accountType) {
		CheckAccountStatus checkAccount = new CheckAccountStatus(accountType, userName, false, wechatOpenId, WECHAT_APP_ID);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(checkAccount, 3, true, new HttpEngineHandleStatusCallBack(this, R.string.login_failed, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
				CheckAccountStatus.CheckAccountStatusResult result = ((CheckAccountStatus) item).getOutput();
				if (result.code == 0) {
					SignUpAccountStatus status = result.SignUpAccountStatus;
					if (status == SignUpAccountStatus.SignUpAccountStatusNotExist) {
						createWechatAccount();
					} else if (status == SignUpAccountStatus.SignUpAccountStatusVerifying) {
						createWechatAccount();
					} else if (status == SignUpAccountStatus.SignUpAccountStatusVerified) {
						wechatAccountId = result.SignUpAccountId;
						joinCorporation();
					} else if (status == SignUpAccountStatus.SignUpAccountStatusWaitingForApproval) {
						String waitingMessage = getString(R.string.not_legal_account_waiting_approval_simple);
						if(!TextUtils.isEmpty(result.CorporationName))
							waitingMessage = getString(R.string.not_legal_account_waiting_approval_simple_have_corporation_name, result.CorporationName);
						showToast(waitingMessage);
						LoadingView.dismiss();
					} else if (status == SignUpAccountStatus.SignUpAccountStatusAssociatedCorporation) {
						loginCompany(30, wechatUnionId, wechatOpenId, true);
					}
				} else if (result.code == -10) {
					Toast.makeText(CaptureCompanyActivity.this, R.string.register_email_format_wrong, Toast.LENGTH_SHORT).show();
					LoadingView.dismiss();
				} else if (result.code == -20) {
					Toast.makeText(CaptureCompanyActivity.this, R.string.register_phone_format_wrong, Toast.LENGTH_SHORT).show();
					LoadingView.dismiss();
				} else if (result.code == -403) {
					Toast.makeText(CaptureCompanyActivity.this, R.string.register_email_expired, Toast.LENGTH_SHORT).show();
					LoadingView.dismiss();
				} else {
					Toast.makeText(CaptureCompanyActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
					LoadingView.dismiss();
				}
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
			}
		});
	}
	
	/**
	 * Builds the sign-up body with account type 30 and the union id as account name; name and
	 * portrait are added only when non-empty, and the corporation fields only when an intent
	 * corporation exists.
	 */
	private void createWechatAccount() {
		JsonWriter json = new JsonWriter();
		json.beginObject();
		json.name("AccountType").value(30L);
		json.name("AccountName").value(wechatUnionId);
		if(!TextUtils.isEmpty(wechatName))
			json.name("UserName").value(wechatName);
		if(!TextUtils.isEmpty(wechatHead))
			json.name("UserPortraitUrl").value(wechatHead);
		if(corporation != null) {
			json.name("CorporationId").value(corporation.id);
			json.name("CorporationName").value(corporation.name);
			json.name("CorporationKind").value(corporation.kind);
			json.name("CorporationAlias").value(corporation.alias);
			json.name("CorporationScope").value(corporation.scope);
			json.name("CorporationIndustry").value(corporation.industry);
			json.name("CorporationWebsite").value(corporation.website);
			json.name("CorporationContacts").value(corporation.contacts);
			json.name("CorporationPhoneNumber").value(corporation.phoneNumber);
		}
		// The password is itself a JSON object of OpenId and AppId, serialized to a string by
		// close() and stored as a string value; login() builds the same shape so the credential
		// matches on later sign-in.
		JsonWriter pwdJson = new JsonWriter();
		pwdJson.beginObject();
		pwdJson.name("OpenId").value(wechatOpenId);
		pwdJson.name("AppId").value(WECHAT_APP_ID);
		pwdJson.endObject();
		
		String pwdStr = pwdJson.close();
		json.name("Password").value(pwdStr);
		json.endObject();
		
		CreateSignUpAccount create = new CreateSignUpAccount(json);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(create, 3, true, new HttpEngineHandleStatusCallBack(this, R.string.register_failed, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
				CreateSignUpAccount.CreateSignUpAccountResult createSignUpAccountResult = ((CreateSignUpAccount) item).getOutput();
				// Only code 0 continues the chain; the new account id must be stored before
				// joinCorporation reads it.
				if (createSignUpAccountResult.code == 0) {
					wechatAccountId = createSignUpAccountResult.SignUpAccountId;
					joinCorporation();
				} else {
					LoadingView.dismiss();
					Toast.makeText(CaptureCompanyActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
			}
		});
	}
	
	/**
	 * Requests membership of corporation.id for wechatAccountId, so one of the two earlier steps
	 * must have set that id first.
	 */
	private void joinCorporation() {
		JoinCorporation join = new JoinCorporation(corporation.id, wechatAccountId);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(join, 3, true, new HttpEngineHandleStatusCallBack(this, R.string.join_corporation_failed, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
				JoinCorporation.JoinCorporationResult result = ((JoinCorporation) item).getOutput();
				if (result.code == 0) {
					// When the company already has administrators the join needs approval, so the
					// user sees a dialog whose button closes this screen instead of continuing to
					// login.
					if (result.HasAdministrators) {
						DialogUtility.showAlertDialogCustomButtons(CaptureCompanyActivity.this, R.string.not_legal_account_waiting_approval, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CaptureCompanyActivity.this.finish();
								dialog.dismiss();
							}
						});
						LoadingView.dismiss();
					} else {
						// With no administrators the user proceeds at once; isLogin false makes
						// loginCompany open EditInformationActivity rather than calling login().
						loginCompany(30, wechatUnionId,wechatOpenId, false);
					}
				} else if (result.code == -1) {
					LoadingView.dismiss();
					showToast(R.string.not_legal_phone_account_cannot_join);
				} else if (result.code == -2) {
					LoadingView.dismiss();
					showToast(R.string.register_data_error_cannot_join);
				} else {
					LoadingView.dismiss();
					showToast(R.string.join_corporation_failed);
				}
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
			}
		});
	}
	
	/**
	 * Resolves the account through LookupHandler and, on success, either signs in (isLogin true)
	 * or opens the profile editing screen (isLogin false).
	 */
	public void loginCompany(final int accountType, final String userName,
			final String openId, final boolean isLogin) {
		LookupHandler lookupHandler = new LookupHandler(this);
		lookupHandler.lookup(accountType, userName, openId,
				new LookupHandler.LookupCallback() {
					@Override
					public void onFailure(int errorCode, HttpInvokeItem item) {
						// The request body is logged only for POST requests; GET requests log just
						// the URL.
						if (item.getMethod().equals("POST")) {
							Logger.error(
									"MainActivity",
									"errorCode:" + errorCode + ", Url : "
											+ item.getRelativeUrl()
											+ " Method : POST. Content "
											+ item.getRequestBody());
						} else {
							Logger.error(
									"MainActivity",
									"errorCode:" + errorCode + ", Url : "
											+ item.getRelativeUrl()
											+ " Method : GET.");
						}

						LoadingView.dismiss();
						// Only the invalid-account error code gets a user message; other lookup
						// failures just close the loading view after logging.
						if (LookupHandler.ERRORCODE_INVALID_EMAIL == errorCode) {
							if (accountType == 1) {
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.not_legal_account,
										Toast.LENGTH_SHORT).show();
							} else if (accountType == 10) {
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.not_legal_phone_account,
										Toast.LENGTH_SHORT).show();
							} else if (accountType == 30) {
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.not_legal_wechat_account,
										Toast.LENGTH_SHORT).show();
							}

							// Clears the saved account name and broadcasts updateAccountName on
							// LookupFragment's action, so that listener can refresh from the
							// emptied value.
							LoginConfiguration.setAccountName(CaptureCompanyActivity.this, "");
							Intent intent = new Intent();
							intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
							intent.putExtra("behavior_status", LookupFragment.updateAccountName);
							sendBroadcast(intent);
						}
					}

					@Override
					public void onSuccess(final DirectoryUser user) {
						// Switches to the UI thread before showing toasts or dialogs and starting
						// activities.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An empty user id is treated as no account for this WeChat
								// identity.
								if (user.id.isEmpty()) {
									Toast toast = Toast
											.makeText(
													CaptureCompanyActivity.this,
													R.string.not_legal_wechat_account,
													Toast.LENGTH_SHORT);
									toast.show();
									LoadingView.dismiss();
								} else {
									if (user.disabled) {
										DialogUtility
												.showAlertDialog(
														CaptureCompanyActivity.this,
														R.string.sign_in_failed7,
														R.string.contact_customer_service,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// The dial intent may have no handling app;
																// startActivity then throws and a toast is shown
																// instead.
																try {
																	CaptureCompanyActivity.this
																			.startActivity(SystemUtility
																					.createDialIntent(getString(R.string.expire_moblie)));
																} catch (Exception x) {
																	Toast.makeText(
																					CaptureCompanyActivity.this,
																					R.string.no_app_for_open_url,
																					Toast.LENGTH_SHORT)
																			.show();
																}
																dialog.dismiss();
															}
														});
										LoadingView.dismiss();
									} else {
										// login() reads the account type back from
										// LoginConfiguration, so it must be saved before that
										// call.
										LoginConfiguration.setAccountType(
												CaptureCompanyActivity.this, accountType);
										if (isLogin) {
											login();
										} else {
											Intent intent = new Intent(
													CaptureCompanyActivity.this,
													EditInformationActivity.class);
											intent.putExtra("wechatOpenId",
													wechatOpenId);
											intent.putExtra("wechatName",
													wechatName);
											intent.putExtra("wechatHead",
													wechatHead);
											intent.putExtra("accountId",
													wechatAccountId);
											startActivity(intent);
											// Unlike the login success path, this branch does not
											// finish the activity, so Back returns here.
											LoadingView.dismiss();
										}
									}
								}
							}
						});
					}
				});
	}
	
	/**
	 * Signs in with the account type and name stored in LoginConfiguration, using the same
	 * OpenId/AppId password JSON that createWechatAccount stored.
	 */
	private void login(){
		LoginConfiguration.setNeedFetchGroupTalkFromServer(CaptureCompanyActivity.this,true);

		JsonWriter pwdJson = new JsonWriter();
		pwdJson.beginObject();
		pwdJson.name("OpenId").value(wechatOpenId);
		pwdJson.name("AppId").value(WECHAT_APP_ID);
		pwdJson.endObject();
		
		String password = pwdJson.close();
		
		loginHandler.login(LoginConfiguration.getAccountType(this),
				LoginConfiguration.getAccountName(this), password,
				new LoginHandler.LoginCallback() {
					@Override
					public void onSuccess() {
						LoadingView.dismiss();
						// On success auto sign-in is turned off, MainActivity is opened with both
						// login flags, and this screen is finished.
						LoginConfiguration.setAutoSignIn(CaptureCompanyActivity.this, false);
						Intent intent = new Intent(CaptureCompanyActivity.this, MainActivity.class);
						intent.putExtra("isLoginCompleted", true);
						intent.putExtra("isLoginUser", true);
						startActivity(intent);
						finish();
						// The shared static list of login fragments is emptied only after the new
						// activity has been started.
						BOFragmentManager.loginFragments.clear();
					}

					@Override
					public void onFailure(int errorCode, int statusCode,
							HttpInvokeItem item) {
						// The callback may pass a null item, in which case only the error code can
						// be logged.
						if (item!=null){
							if (item.getMethod().equals("POST")) {
								Logger.error("CaptureCompanyActivity",
										"errorCode:" + errorCode + ", statusCode:"
												+ statusCode + ", Url : "
												+ item.getRelativeUrl() + " Method : POST. Content "
												+ item.getRequestBody());
							}else{
								Logger.error("CaptureCompanyActivity",
										"errorCode:" + errorCode + ", statusCode:"
												+ statusCode + ", Url : "
												+ item.getRelativeUrl() + " Method : GET.");
							}
						}else{
							Logger.error("CaptureCompanyActivity",
									"errorCode:" + errorCode);
						}

						LoadingView.dismiss();
						// The HTTP status is checked before errorCode, so for example statusCode
						// 403 with errorCode 17 shows login_failed, not the sign_int_failed403
						// message.
						if (statusCode == 500
								|| statusCode == 404
								|| statusCode == 403) {
							Toast.makeText(CaptureCompanyActivity.this,
									R.string.login_failed, Toast.LENGTH_SHORT)
									.show();
						} else {
							// Codes 13, 14 and 15 all show the network message, with a long toast
							// for 13 and 14 and a short one for 15; codes not listed show nothing
							// beyond closing the loading view.
							switch (errorCode) {
							case 12:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.sign_in_failed2,
										Toast.LENGTH_SHORT).show();
								break;
							case 11:
								// The message for code 11 depends on the stored account type; on
								// this screen loginCompany stores 30, which selects the WeChat
								// message.
								if (LoginConfiguration.getAccountType(CaptureCompanyActivity.this) == 1) {
									Toast.makeText(CaptureCompanyActivity.this,
											R.string.not_legal_account,
											Toast.LENGTH_SHORT).show();
								} else if (LoginConfiguration.getAccountType(CaptureCompanyActivity.this) == 10) {
									Toast.makeText(CaptureCompanyActivity.this,
											R.string.not_legal_phone_account,
											Toast.LENGTH_SHORT).show();
								} else if (LoginConfiguration.getAccountType(CaptureCompanyActivity.this) == 30) {
									Toast.makeText(CaptureCompanyActivity.this,
											R.string.not_legal_wechat_account,
											Toast.LENGTH_SHORT).show();
								}
								break;
							case 13:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.error_msg_invalid_network,
										Toast.LENGTH_LONG).show();
								break;
							case 14:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.error_msg_invalid_network,
										Toast.LENGTH_LONG).show();
								break;
							case 15:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.error_msg_invalid_network,
										Toast.LENGTH_SHORT).show();
								break;
							case 16:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.sign_in_failed6,
										Toast.LENGTH_SHORT).show();
								break;
							case 17:
								Toast.makeText(CaptureCompanyActivity.this,
										R.string.sign_int_failed403,
										Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
				});
	}
	
	/**
	 * Inner class so it can write the activity's WeChat fields directly; intents without a
	 * WechatLoginResult extra are ignored.
	 */
	class WechatLoginResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable serializable = intent.getSerializableExtra("WechatLoginResult");
			if(serializable != null && serializable instanceof WechatLoginResult){
				WechatLoginResult wechatLoginResult = (WechatLoginResult) serializable;
				switch (wechatLoginResult.code) {
				// All four identity fields are stored before accountCheck because the later steps
				// (createWechatAccount, loginCompany, EditInformationActivity extras, login) read
				// them.
				case SUCCESS:
					wechatOpenId = wechatLoginResult.openId;
					wechatUnionId = wechatLoginResult.unionId;
					wechatName = wechatLoginResult.nickName;
					wechatHead = wechatLoginResult.headImageUrl;
					
					accountCheck(wechatUnionId,30);
					break;
				// Cancel and the possible-network-failure case only close the loading view, with
				// no message to the user.
				case CANCEL:
					LoadingView.dismiss();
					break;
				case ERROR:
					LoadingView.dismiss();
					String errorString = wechatLoginResult.errorStr;
					// The install hint is chosen by looking for the exception name inside the
					// error text; any other error shows the generic WeChat login failure.
					if(errorString.toString().contains("WechatClientNotExistException")){
						Toast.makeText(CaptureCompanyActivity.this, R.string.please_install_wechat, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(CaptureCompanyActivity.this,R.string.wechat_login_failed, Toast.LENGTH_LONG).show();
					}
					break;
				case MAYBE_NETWORD_DISABLE:
					LoadingView.dismiss();
					break;
				}
			}
		}
	}
	
}
