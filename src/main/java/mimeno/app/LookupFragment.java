/*
 * Runs the first login screen, where the user enters an email or phone number or picks WeChat or
 * an O365 sign-in, and decides which account type applies and what comes next. An email first goes
 * through a shared-domain check or a server detection call, which can hand off to
 * O365WebLoginActivity or a choice dialog; a phone number or a WeChat result goes straight to
 * accountCheck. accountCheck asks the registration server for the sign-up status and branches to
 * registration screens, approval dialogs, WeChat account creation or loginCompany. loginCompany
 * looks the user up and either moves the host LoginActivity to its next fragment or, for WeChat,
 * signs in through login(). Broadcast receivers registered in onCreateView and removed in
 * onDestroy feed WeChat results and registration outcomes back into this path, and
 * accountTypeOverAll plus the wechat fields carry state between the asynchronous steps.
 */
package mimeno.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.FormatValidation;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mimeno.app.login.ChangeCorporation;
import mimeno.app.login.CheckAccountStatus;
import mimeno.app.login.CreateSignUpAccount;
import mimeno.app.login.LoginHandler;
import mimeno.app.login.LookupHandler;
import mimeno.app.login.SignUpAccountStatus;
import mimeno.app.login.WechatLoginResult;
import mimeno.app.widget.BOLeanerLayout;
import mimeno.app.widget.BORelativeLayout;
import mimeno.app.wxapi.WXEntryActivity;
import mimeno.common.invokeitems.DetectAccount;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.ShareDomainWhite;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.FragmentPermissionHelper;
import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * Relies on onAttach having stored _hostActivity before onCreateView runs, because nearly every
 * method uses it for toasts, dialogs, stored login settings and starting activities.
 */
public class LookupFragment extends BOFragment {
	/**
	 * WeChat SDK handle, created and registered in onCreateView; wechatLogin checks it for an
	 * installed client that supports the API before it sends the auth request.
	 */
	private IWXAPI api;
	private ImageView _backgroundView;
	private ImageView _image;
	private EditText _accountName;
	private View _goNextButton;
	/**
	 * Account type of the lookup in progress: -99 means none, 1 an email account, 10 a phone
	 * account and 30 WeChat, as the lookup paths below set it; it survives a recreated view
	 * through onSaveInstanceState.
	 */
	private int accountTypeOverAll = -99;
	/**
	 * Filled from a successful WechatLoginResult broadcast and later read by accountCheck,
	 * createWechatAccount, loginCompany and login, which take them from these fields rather than
	 * as arguments; they stay null until a WeChat sign-in succeeds.
	 */
	private String wechatOpenId;
	private String wechatUnionId;
	private String wechatToken;
	private String wechatName;
	private String wechatHead;
	/**
	 * After a WeChat lookup finds a usable user, true opens EditInformationActivity and false
	 * signs in directly; the WeChat result receiver sets it false and the
	 * updateAccountNameAndLogin broadcast sets it true.
	 */
	private boolean wechatNeedEdit = false;
	/**
	 * Sign-up account id returned by the status check or by WeChat account creation; it is passed
	 * on to EditInformationActivity.
	 */
	private String wechatAccountId;
	private Activity _hostActivity;
	private RelativeLayout rootLayout;
	private RelativeLayout openOther;
	private Button closeOther;
	private BOLeanerLayout normalLogin;
	private BORelativeLayout otherLogin;
	/**
	 * Created in onCreateView and used only by login() for the final WeChat sign-in request.
	 */
	private LoginHandler loginHandler;
	/**
	 * Values of the behavior_status extra that BehaviorAccordRegisterResultReceiver switches on; 0
	 * is also what a missing extra yields.
	 */
	public static final int updateAccountName = 0;
	public static final int updateAccountNameAndLogin = 1;
	public static final int notUpdateAccountNameButLogin = 2;
	public static final int updateAccountNameAndGoO365Login = 4;
	private ImageView environmentControl1,environmentControl2;
	/**
	 * Replaced on every permission request, so onRequestPermissionsResult forwards results to the
	 * helper of the latest request.
	 */
	private FragmentPermissionHelper fragmentPermissionHelper;
	/**
	 * RESULT_REGISTER goes with this fragment's own startActivityForResult; the other two codes
	 * are used with the host activity's, so those results reach the host's onActivityResult.
	 */
	private static final int RESULT_REGISTER = 100;
	private static final int RESULT_O365WEB_LOGIN = 101;
	private static final int RESULT_SET_ENVIRONMENT = 102;
	private WebView o365Webview;

	private long environmentControlTime=-1;  // the time stand for environment test period

	/**
	 * mPageName is inherited from BOFragment; this sets the page name it holds for this screen.
	 */
	public LookupFragment() {
		mPageName = "LookupFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		final View rootView = inflater.inflate(R.layout.fragment_lookup, null);

		if (rootView == null)
			return null;
		// initial accountTypeOverAll when screen rotated
		if (savedInstanceState != null) {
			// Falls back to -99 when the key is absent, matching the field's unset value.
			accountTypeOverAll = savedInstanceState.getInt("accountTypeOverAll", -99);
		}

		rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);

		normalLogin = (BOLeanerLayout) rootView.findViewById(R.id.normal_login);
		otherLogin = (BORelativeLayout) rootView.findViewById(R.id.other_login);
		// The alternative login panel starts hidden; otherLoginAnimation(0) slides it in and
		// otherLoginAnimation(1) slides it back out.
		otherLogin.setVisibility(View.GONE);
		otherLogin.setClickCallBack(true);
		openOther = (RelativeLayout) rootView.findViewById(R.id.open_other);
		openOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				otherLoginAnimation(0);
			}
		});
		closeOther = (Button) rootView.findViewById(R.id.close_other);
		closeOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				otherLoginAnimation(1);
			}
		});

		_backgroundView = (BitmapMemoryImageView)rootView.findViewById(R.id.background);
       	     _backgroundView.setImageResource(R.drawable.look_up_bac);
		_image=(ImageView)rootView.findViewById(R.id.logo_in_cloud);
		environmentControl1=(ImageView)rootView.findViewById(R.id.environment_image1);
		// A long press on the first image opens a short window in which a click on the second
		// image opens ControlEnvironmentActivity; the two listeners near the end of the class
		// share environmentControlTime for this.
		environmentControl1.setOnTouchListener(environment1TouchListener);
		environmentControl2=(ImageView)rootView.findViewById(R.id.environment_image2);
		environmentControl2.setOnClickListener(environment2ClickListener);

		Animation animation= AnimationUtils.loadAnimation(_hostActivity,R.anim.logo_up_and_show);

		if(animation!= null){
			_image.startAnimation(animation);
		}
		
		// The same app id is used when creating the API object, when registering it with the
		// WeChat client, and in the OpenId/AppId credentials that accountCheck,
		// createWechatAccount and login send to the server.
		api = WXAPIFactory.createWXAPI(_hostActivity, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");

		_accountName = (EditText) rootView.findViewById(R.id.input_account_name);
		_accountName.requestFocus();

		//set saved accountName
		if(FormatValidation.isEmail(LoginConfiguration.getAccountName(_hostActivity))||FormatValidation.isMobile(LoginConfiguration.getAccountName(_hostActivity))){
			// Only a stored name that is a valid email or mobile number is shown; any other stored
			// value, including the empty name left by resetAccountData, leaves the field blank.
			_accountName.setText(LoginConfiguration.getAccountName(_hostActivity));
		}

		_goNextButton = rootView.findViewById(R.id.go_next);
       // 0xCC is 204 of 255, so the button background is drawn about 80% opaque.
       _goNextButton.getBackground().setAlpha(0xCC);
		_goNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               // isFastDoubleClick drops rapid repeat taps, but the analytics event below is still
               // sent for every tap, including the dropped ones.
               if(!Utils.isFastDoubleClick()){
				   KeyboardManager.hideKeyboard(_hostActivity, v);
				   respondsToLookUpButton();
			   }
				MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Login_Home_Level_1_Login));

			}
		});

		// phone register
		rootView.findViewById(R.id.phone_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                    if(!Utils.isFastDoubleClick()){
	                    KeyboardManager.hideKeyboard(_hostActivity, v);
	                    Intent registerWindow=new Intent(_hostActivity, RegisterPhoneActivity.class);
		
	                    // The extra is added only when the typed text yields a non-empty phone
	                    // number, so input that does not parse as one opens the registration form
	                    // without a prefilled number.
	                    String accountStr = FormatValidation.getPhoneNumber(_accountName.getText().toString().trim(), false);
				    if(!TextUtils.isEmpty(accountStr)){
					   registerWindow.putExtra("phone",accountStr);
				    }
		
		               startActivity(registerWindow);
                   }
			}
		});

		rootView.findViewById(R.id.scan_qr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                  if(!Utils.isFastDoubleClick()){
	                 KeyboardManager.hideKeyboard(_hostActivity, v);
					  // The -1 and null arguments matter only to the READ_PHONE_STATE branches of
					  // the callback; for CAMERA a grant opens AddCompanyCaptureActivity.
					  checkPhoneStatePermission(-1, null, Manifest.permission.CAMERA);
                  }
			}
		});

		rootView.findViewById(R.id.wechat_login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                          if(!Utils.isFastDoubleClick()){
	                          // wechatLogin shows the loading view itself; the panel slides back
	                          // at once while the WeChat result arrives later by broadcast.
	                          wechatLogin();
							  otherLoginAnimation(1);
                          }
					}
				});
		// click to login o365 global
		rootView.findViewById(R.id.o365_global).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick()) {
							// Account type 365 marks a global O365 sign-in and 366 a China one;
							// detectAccount and showDetectAccountChoose store the same pair before
							// opening the web login.
							LoginConfiguration.setAccountType(_hostActivity, 365);
							startO365WebLoginActivity(true,null,null);
							otherLoginAnimation(1);
						}
					}
				});

		// click to login o365 china
		rootView.findViewById(R.id.o365_china).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick()) {
							LoginConfiguration.setAccountType(_hostActivity, 366);
							startO365WebLoginActivity(false,null,null);
							otherLoginAnimation(1);
						}
					}
				});

		// change the opacity of accountName_EditText
		_accountName.getBackground().setAlpha(0xCC);
		// look up right away when the start login flag is set
		if(LoginConfiguration.getStartLoginActivityFlag(_hostActivity)){
			// The flag is cleared before the lookup starts, so the automatic lookup fires once
			// even if the view is created again.
			LoginConfiguration.setStartLoginActivityFlag(_hostActivity, false);
			respondsToLookUpButton();
		}

		// start o365 login activity when an o365 login is in progress
		if(LoginConfiguration.isO365Login(_hostActivity)){
			// When an O365 login is already marked as in progress, the web login is reopened for
			// the same region instead of waiting for input.
			startO365WebLoginActivity(LoginConfiguration.isO365Global(_hostActivity),null,null);
		}

		loginHandler = new LoginHandler(_hostActivity);

		//注册广播接受者behaviorAccordRegisterResultReceiver
		IntentFilter filter = new IntentFilter(BEHAVIOR_RECEIVER_TAG);

		// Both receivers are created once and unregistered in onDestroy, not when the view is
		// destroyed, so they keep delivering for as long as the fragment exists.
		if (behaviorAccordRegisterResultReceiver == null) {
			behaviorAccordRegisterResultReceiver = new BehaviorAccordRegisterResultReceiver();
		}
		_hostActivity.registerReceiver(behaviorAccordRegisterResultReceiver, filter);

		IntentFilter wechatFilter = new IntentFilter(WECHAT_LOGIN_TAG);

		if (wechatLoginResultReceiver == null) {
			wechatLoginResultReceiver = new WechatLoginResultReceiver();
		}
		// Context.RECEIVER_NOT_EXPORTED is only available from API 33 (TIRAMISU), hence the
		// version split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			_hostActivity.registerReceiver(wechatLoginResultReceiver, wechatFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			_hostActivity.registerReceiver(wechatLoginResultReceiver, wechatFilter, RECEIVER_PERMISSION, null);
		}

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Compares the window root height with this layout's height and hides the
				// open-other button when the gap exceeds 300 pixels; for example a root of 1920
				// and a layout of 1100 give 820, so it is hidden, while equal heights give 0 and
				// it is shown.
				int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
				if (heightDiff > 300) {
					openOther.setVisibility(View.GONE);
				} else {
					openOther.setVisibility(View.VISIBLE);
				}
			}
		});
		return rootView;
	}

	/**
	 * Sets up an in-app O365 sign-in page: JavaScript and DOM storage on, a client that watches
	 * redirects and load errors, then the authorize URL from loadUrl(). Every failure path
	 * dismisses the loading view, stops loading and reopens O365WebLoginActivity for the region
	 * stored in LoginConfiguration.
	 */
	private void initWebView() {
		o365Webview.getSettings().setJavaScriptEnabled(true);
		o365Webview.getSettings().setLoadWithOverviewMode(true);
		o365Webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// onPageStarted fires for each navigation during sign-in, so the check keeps a
				// single loading view instead of stacking new ones.
				if(!LoadingView.isShow())
					LoadingView.show(_hostActivity, _hostActivity, R.string.text_o365_login_up);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// reject request before o365 login page loaded if login is failed
				if (url.contains("error=access_denied")) {
					// A denied authorization clears cookies before the login is reopened, so the
					// next attempt starts without the cookies of the rejected one.
					LoadingView.dismiss();
					clearCookie();

					_hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startO365WebLoginActivity(LoginConfiguration.isO365Global(_hostActivity), null, null);
						}
					});

					o365Webview.stopLoading();
				}

				// when get the response url, we need to reject the request to web and proceed to lookup request
				if (url.startsWith("http://o365-china.sign-in.example") || url.startsWith("http://o365-global.sign-in.example")) {
					// Both prefixes are the redirect_uri values that loadUrl sends, so a load
					// starting with either one carries the authorization result in its query
					// string.
					int indexStart = url.indexOf("?");
					int indexEnd = url.indexOf("&");
					// Only a '?' followed later by a '&' is handled; when no '&' exists indexEnd
					// is -1, the comparison fails and the URL is passed on untouched.
					if (indexStart != -1 && indexStart != -1 && indexStart < indexEnd) {
						// For a query of ?code=ABC&state=x the substring is ?code=ABC, the split
						// gives [?code, ABC] and authCode is ABC; the value of the first parameter
						// is taken whatever its name.
						String substring = url.substring(indexStart, indexEnd);
						String[] strs = substring.split("=");
						if (strs.length > 1) {
							final String authCode = strs[1];
							_hostActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// An empty code reopens the web login; otherwise the host,
									// assumed to be LoginActivity, continues with lookUpO365.
									if (!TextUtils.isEmpty(authCode)) {
										((LoginActivity) getActivity()).lookUpO365(authCode, false);
									} else {
										startO365WebLoginActivity(LoginConfiguration.isO365Global(_hostActivity), null, null);
									}
								}
							});

							o365Webview.stopLoading();
						}
					}
				}

				// Returns the default WebViewClient decision for every URL, including the ones
				// handled above.
				return super.shouldOverrideUrlLoading(view, url);
			}

			/**
			 * execute to judge whether load the page success or not
			 * */
			@Override
			public void onPageFinished(WebView view, String url) {

				// landing on the login page again means the login failed
				if (url.equals("https://login.microsoftonline.com/common/login") || url.equals("https://login.partner.microsoftonline.cn/common/login")) {
					LoadingView.dismiss();

					_hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startO365WebLoginActivity(LoginConfiguration.isO365Global(_hostActivity), null, null);
						}
					});
					o365Webview.stopLoading();
				} else {
					// a load error occurred
					if (isError) {
						LoadingView.dismiss();
						_hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startO365WebLoginActivity(LoginConfiguration.isO365Global(_hostActivity), null, null);
							}
						});
						o365Webview.stopLoading();
						// Reset so the next finished page is judged afresh; onReceivedError sets
						// it again if that load also fails.
						isError = false;
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Only records the failure; onPageFinished acts on it, where every failure path
				// reopens the login screen.
				isError = true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				if (handler != null) {
					handler.cancel();
				}
			}
		});

		// DOM storage is set after the client but before loadUrl, so it already applies to the
		// first page.
		o365Webview.getSettings().setDomStorageEnabled(true);
		o365Webview.loadUrl(loadUrl());
	}

	/**
	 * Clean the cookie in the Http request when reload web
	 * */
	public void clearCookie() {
		// removeAllCookie clears every cookie in the WebView cookie store, not only those from the
		// sign-in pages.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.hasCookies();
		cookieManager.removeAllCookie();
	}

	/**
	 * Builds the authorization url for the global or the china O365 login.
	 */
	public String loadUrl() {
		// UrlUtility.format fills {0} with the client id and {1} with the redirect URI; the
		// redirect values must stay in step with the prefixes shouldOverrideUrlLoading checks, or
		// the returned code is never picked up.
		String url;
		if (LoginConfiguration.isO365Global(_hostActivity)) {
			url = UrlUtility.format("https://login.windows.net/common/oauth2/authorize?response_type=code&client_id={0}&redirect_uri={1}", "YOUR_O365_GLOBAL_CLIENT_ID", "http://o365-global.sign-in.example");
		} else {
			url = UrlUtility.format("https://login.chinacloudapi.cn/common/oauth2/authorize?response_type=code&client_id={0}&redirect_uri={1}", "YOUR_O365_CHINA_CLIENT_ID", "http://o365-china.sign-in.example");
		}
		return url;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Sets the static flag on WXEntryActivity each time this fragment resumes, so whatever
		// else changes it, it is true again after a resume.
		WXEntryActivity.LOOKUP_OR_CAPTURE = true;
	}


	/**
	 * Handles the WeChat authorization outcome broadcast under WECHAT_LOGIN_TAG; an intent without
	 * a WechatLoginResult extra is ignored.
	 */
	class WechatLoginResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable serializableExtra = intent.getSerializableExtra("WechatLoginResult");
			if(serializableExtra != null && serializableExtra instanceof WechatLoginResult){
				WechatLoginResult loginResult = (WechatLoginResult)serializableExtra;
                   switch(loginResult.code){
					   case SUCCESS:
						   // The identity is stored before accountCheck runs because the later
						   // steps (account creation, lookup, login) read these fields; the union
						   // id is the account name that gets checked.
						   wechatOpenId = loginResult.openId;
						   wechatUnionId = loginResult.unionId;
						   accountTypeOverAll = 30;
						   wechatToken = loginResult.accessToken;
						   wechatName = loginResult.nickName;
						   wechatHead = loginResult.headImageUrl;
						   accountCheck(wechatUnionId,30);
						   // Set after accountCheck returns; loginCompany reads it only inside its
						   // lookup callback, so a plain WeChat sign-in skips the edit screen.
						   wechatNeedEdit = false;
						   break;
					   case CANCEL:
						   LoadingView.dismiss();
						   break;
					   case ERROR:
						   LoadingView.dismiss();
						   String errorStr = loginResult.errorStr;
						   // An error text naming WechatClientNotExistException gets the install
						   // prompt; any other error gets the generic WeChat failure toast.
						   if(errorStr.toString().contains("WechatClientNotExistException")){
							   Toast.makeText(_hostActivity, R.string.please_install_wechat,Toast.LENGTH_LONG).show();
						   }else{
							   Toast.makeText(_hostActivity, R.string.wechat_login_failed,Toast.LENGTH_LONG).show();
						   }
						   break;
					   // A cancel and a possibly disabled network both just close the loading
					   // view, without a message.
					   case MAYBE_NETWORD_DISABLE:
						   LoadingView.dismiss();
						   break;
						   default:
							   break;
				   }
			}
		}
	}

	/**
	 * JsStr and UserName are added only when jsStr is non-empty, so a username passed without a
	 * detection script is dropped; the activity is started through the host, so
	 * RESULT_O365WEB_LOGIN comes back to the host's onActivityResult.
	 */
	private void startO365WebLoginActivity(boolean isO365Global,String jsStr,String userName){
		Intent intent = new Intent(_hostActivity,O365WebLoginActivity.class);
		intent.putExtra("IsO365Global",isO365Global);
		if(!TextUtils.isEmpty(jsStr)){
			intent.putExtra("JsStr",jsStr);
			intent.putExtra("UserName",userName);
		}
		_hostActivity.startActivityForResult(intent,RESULT_O365WEB_LOGIN);
		_hostActivity.overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
	}

	/**
	 * Flag 0 slides normalLogin up by its own height while otherLogin rises from one height below
	 * into place; any other flag reverses both. Each slide lasts 500 ms with fillAfter so the
	 * panels stay at their end positions, and visibility and click callbacks are settled when
	 * showAction ends.
	 */
	private void otherLoginAnimation(int flag) {
		KeyboardManager.hideKeyboard(_hostActivity);
		TranslateAnimation hiddenAction = null;
		TranslateAnimation showAction = null;
		// Both panels get setClickCallBack(true) while sliding; onAnimationEnd gives false only to
		// the panel left visible.
		normalLogin.setClickCallBack(true);
		otherLogin.setClickCallBack(true);
         if(flag == 0){
        	 // otherLogin is made visible before its slide-in starts, since a GONE view would not
        	 // draw the animation.
        	 otherLogin.setVisibility(View.VISIBLE);
 			 hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
 			 showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
 			 hiddenAction.setDuration(500);
 			 hiddenAction.setFillAfter(true);
 			 showAction.setDuration(500);
 			 showAction.setFillAfter(true);
           }else{
        	 // normalLogin is made visible first so its slide back down is drawn.
        	 normalLogin.setVisibility(View.VISIBLE);
        	 showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
 			 hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        	 showAction.setDuration(500);
 			 hiddenAction.setDuration(500);
        	 showAction.setFillAfter(true);
        	 hiddenAction.setFillAfter(true);
           }

		if (flag == 0) {
			normalLogin.startAnimation(hiddenAction);
			otherLogin.startAnimation(showAction);
		} else {
			normalLogin.startAnimation(hiddenAction);
			otherLogin.startAnimation(showAction);
		}

		final int finalFlag = flag;
		// The listener sits on showAction, which always runs on otherLogin; both animations share
		// the 500 ms duration, so they finish together.
		showAction.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (finalFlag == 0) {
					normalLogin.setVisibility(View.GONE);
					otherLogin.setVisibility(View.VISIBLE);
					normalLogin.setClickCallBack(true);
					otherLogin.setClickCallBack(false);
				} else {
					normalLogin.setVisibility(View.VISIBLE);
					otherLogin.setVisibility(View.GONE);
					normalLogin.setClickCallBack(false);
					otherLogin.setClickCallBack(true);
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The lifecycle calls onAttach before onCreateView, so _hostActivity is set before any
		// view, listener or receiver here uses it.
		_hostActivity = activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the account type so onCreateView can restore it when the fragment is recreated.
		outState.putInt("accountTypeOverAll", accountTypeOverAll);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the two registrations in onCreateView; both receivers are removed here.
		_hostActivity.unregisterReceiver(behaviorAccordRegisterResultReceiver);
		_hostActivity.unregisterReceiver(wechatLoginResultReceiver);
	}

	/**
	 * Classifies the typed account: an email in a shared domain goes to accountCheck as type 1,
	 * any other email to detectAccount, a parseable phone number to accountCheck as type 10 with
	 * the normalized number, and anything else gets an error toast. The loading view is shown
	 * before branching and each asynchronous path dismisses it.
	 */
	private void respondsToLookUpButton() {
		final String userName = _accountName.getText().toString().trim();

		if(TextUtils.isEmpty(userName)) {
			Toast.makeText(_hostActivity, R.string.account_name_required, Toast.LENGTH_SHORT).show();
		} else {
			LoadingView.show(_hostActivity, _hostActivity, R.string.alert_message_look_up);

			// For example, a shared-domain email skips detection and is checked directly as an
			// email account.
			if(FormatValidation.isEmail(userName)) {

				if(ShareDomainWhite.isInShareDomainWhite(userName)) {
					accountTypeOverAll = 1;
					accountCheck(userName, 1);
				} else {
					detectAccount(userName);
				}
			} else {
				// The normalized number, not the raw text, is what accountCheck receives; null
				// means the text is neither an email nor a phone number.
				String accountName = FormatValidation.getPhoneNumber(userName, false);
				if(accountName != null) {
					accountTypeOverAll = 10;
					accountCheck(accountName,10);
				} else {
					LoadingView.dismiss();
					Toast.makeText(_hostActivity, R.string.account_name_wrong, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Asks the server which kind of account an email belongs to. Definite O365 results open the
	 * web login for that region with the returned script and the email, ambiguous ones open a
	 * choice dialog, and any other result with code 0 is checked as an email account (type 1). A
	 * nonzero code toasts login_failed and a transport failure only dismisses the loading view.
	 */
	public void detectAccount(final String userName) {

		DetectAccount detectAccount = new DetectAccount(userName);
		CollaborationHeart.getGlobalEngineInstance()
				.invokeAsync(
						detectAccount,
						3,
						true,
						new HttpEngineHandleStatusCallBack(_hostActivity, R.string.login_failed, true) {
							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
								DetectAccount detectAccount = (DetectAccount)item;
								DetectAccount.Result detectResult = detectAccount.getOutput();

								if (detectResult.code == 0) {
									// The loading view is dismissed before each O365 hand-off or
									// dialog, but not on the email fallback, where accountCheck
									// keeps it up until its own callback.
									if ("GlobalO365".equals(detectResult.AccountDetectionResult)) {
										LoadingView.dismiss();
										LoginConfiguration.setAccountType(_hostActivity, 365);
										startO365WebLoginActivity(true, detectResult.JS, userName);
									}
									else if ("ChinaO365".equals(detectResult.AccountDetectionResult)) {
										LoadingView.dismiss();
										LoginConfiguration.setAccountType(_hostActivity, 366);
										startO365WebLoginActivity(false, detectResult.JS, userName);
									}
									// can be Global or Corporation domain mail
									else if ("GlobalO365OrCorporationDomainMail".equals(detectResult.AccountDetectionResult)) {
										LoadingView.dismiss();
										showDetectAccountChoose(true, userName, detectResult.JS);
									}
									// can be China or Corporation domain mail
									else if ("ChinaO365OrCorporationDomainMail".equals(detectResult.AccountDetectionResult)) {
										LoadingView.dismiss();
										showDetectAccountChoose(false, userName, detectResult.JS);
									} else {
										accountTypeOverAll = 1;
										accountCheck(userName, 1);
									}
								} else {
									Toast.makeText(_hostActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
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
	 * Lets the user choose between the O365 login for the detected region and checking the email
	 * as an ordinary account. Tapping an item only records the choice and the positive button acts
	 * on it; itemNum starts at 0, the O365 entry, so confirming without tapping an item takes the
	 * O365 route.
	 */
	public void showDetectAccountChoose(final boolean isGlobal, final String userName, final String js) {
		int title = R.string.dialog_detect_account_title;
		String[] chooses = new String[]{
				_hostActivity.getResources().getString(R.string.dialog_detect_account_china),
				_hostActivity.getResources().getString(R.string.dialog_detect_account_ioffice)
		};

		if (isGlobal) {
			chooses = new String[]{
					_hostActivity.getResources().getString(R.string.dialog_detect_account_global),
					_hostActivity.getResources().getString(R.string.dialog_detect_account_ioffice)
			};
		}

		DialogUtility.showSingleChoiceDialog(_hostActivity, 0, title, chooses, new DialogInterface.OnClickListener() {
			private int itemNum;
			private final int o365 = 0;
			private final int ioffice = 1;
			private boolean isO365Global;

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the item index for item taps and DialogInterface.BUTTON_POSITIVE for
				// the confirm button, so both kinds of click arrive in this one switch.
				switch (which) {
					case 0:
						itemNum = o365;
						break;
					case 1:
						itemNum = ioffice;
						break;
					case DialogInterface.BUTTON_POSITIVE:

						if (itemNum == o365) {
							if (isGlobal) {
								isO365Global = true;
								LoginConfiguration.setAccountType(_hostActivity, 365);
							} else {
								isO365Global = false;
								LoginConfiguration.setAccountType(_hostActivity, 366);
							}
							startO365WebLoginActivity(isO365Global, js, userName);
						} else {
							// The loading view was dismissed before this dialog opened, so it is
							// shown again for the status check.
							LoadingView.show(_hostActivity, _hostActivity, R.string.alert_message_look_up);
							accountTypeOverAll = 1;
							accountCheck(userName, 1);
						}

						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Clears the stored type back to -99 and the stored name and password to empty strings, then
	 * empties the input field, so the next lookup starts from scratch.
	 */
	private void resetAccountData() {
		LoginConfiguration.setAccountType(_hostActivity, -99);
		LoginConfiguration.setAccountName(_hostActivity, "");
		LoginConfiguration.setPassword(_hostActivity, "");
		_accountName.setText("");
	}

	/**
	 * Checks the sign-up status of an account on the registration server and routes by it: not yet
	 * existing, still verifying, verified, waiting for approval, or already in a corporation,
	 * which goes on to loginCompany. A type of -99 never reaches the server; it shows an error and
	 * resets stored account data. Codes -10, -20 and -403 get specific toasts and any other
	 * nonzero code the generic failure.
	 */
	public void accountCheck(final String userName, final int accountType) {

		if (accountType == -99) {
			LoadingView.dismiss();
			Toast.makeText(_hostActivity, R.string.account_name_wrong, Toast.LENGTH_SHORT).show();
			resetAccountData();
		} else {
			accountTypeOverAll = accountType;
			CheckAccountStatus checkAccountStatus = null;
			// WeChat checks also send the open id and app id; every other type sends only the type
			// and name.
			if (accountType != 30) {
				checkAccountStatus = new CheckAccountStatus(accountType, userName, false);
			} else {
				checkAccountStatus = new CheckAccountStatus(accountType, userName, false, wechatOpenId, "YOUR_WECHAT_APP_ID");
			}
			CollaborationHeart.getRegisterGlobalEngine().invokeAsync(
					checkAccountStatus,
					3,
					true,
					new HttpEngineHandleStatusCallBack(_hostActivity, R.string.login_failed, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
							CheckAccountStatus checkAccountStatus = (CheckAccountStatus) item;
							CheckAccountStatus.CheckAccountStatusResult result = checkAccountStatus.getOutput();

							// Every branch under code 0 closes the loading view except the
							// corporation branch, where loginCompany takes over that job.
							if (result.code == 0) {

								// get current accountStatus
								SignUpAccountStatus signUpAccountStatus = result.SignUpAccountStatus;
								// Recorded for every status so a later WeChat edit screen can send
								// it.
								wechatAccountId = result.SignUpAccountId;
								if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist) {
									signUpAccountStatusNotExistDeal(accountType);
									LoadingView.dismiss();
								} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying) {
									signUpAccountStatusVerifyingDeal(accountType, userName, result.IsSharedDomain, result.SignUpAccountId);
									LoadingView.dismiss();
								} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerified) {
									LoadingView.dismiss();
									Intent registerWebActivity = new Intent(_hostActivity, RegisterWebActivity.class);
									registerWebActivity.putExtra("Url", CollaborationHeart.addJoinCorporationNewApi(result.SignUpAccountId));
									startActivity(registerWebActivity);
								} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusWaitingForApproval) {
									signUpAccountStatusWaitingForApprovalDeal(userName, result.SignUpAccountId, accountType, result.IsSharedDomain, result.CorporationName);
									LoadingView.dismiss();
								} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusAssociatedCorporation) {
									loginCompany(accountType, userName);
								}
							} else if (result.code == -10) {
								// Codes -10 and -20 report a malformed email or phone number, -403
								// an expired email registration, each with its own toast.
								Toast.makeText(_hostActivity, R.string.register_email_format_wrong, Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							} else if (result.code == -20) {
								Toast.makeText(_hostActivity, R.string.register_phone_format_wrong, Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							} else if (result.code == -403) {
								Toast.makeText(_hostActivity, R.string.register_email_expired, Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							} else {
								Toast.makeText(_hostActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
						}
					}
			);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (fragmentPermissionHelper != null) {
			fragmentPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Requests a single permission and routes the outcome: READ_PHONE_STATE leads to loginCompany
	 * with the given type and name, any other permission, here CAMERA, to
	 * AddCompanyCaptureActivity. Granted, pre-granted and not-needed outcomes run the same action;
	 * explanation and permanent decline show a dialog with a message chosen by permission.
	 */
	private void checkPhoneStatePermission(final int accountType, final String userName, String permissionStr) {
		// A new helper replaces the field on every call, and onRequestPermissionsResult forwards
		// to it, so only the latest request receives results.
		fragmentPermissionHelper = FragmentPermissionHelper.getInstance(_hostActivity, this, new OnPermissionCallback() {
			@Override
			public void onPermissionGranted(@NonNull String[] permissionName) {
				// Only the first name is checked because request is called with one permission at
				// a time.
				if (permissionName[0].equals(Manifest.permission.READ_PHONE_STATE)) {

					loginCompany(accountType, userName);
				}else {
					Intent cameraWindow=new Intent(_hostActivity, AddCompanyCaptureActivity.class);
					startActivity(cameraWindow);
				}
			}

			@Override
			public void onPermissionDeclined(@NonNull String[] permissionName) {
				if (permissionName[0].equals(Manifest.permission.READ_PHONE_STATE)) {

					LoadingView.dismiss();
				} else {
					Toast.makeText(_hostActivity, R.string.why_need_camera_permission_for_scan, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPermissionPreGranted(@NonNull String permissionsName) {
				if (permissionsName.equals(Manifest.permission.READ_PHONE_STATE)) {

					loginCompany(accountType, userName);
				}
				else {
					Intent cameraWindow=new Intent(_hostActivity, AddCompanyCaptureActivity.class);
					startActivity(cameraWindow);
				}
			}

			@Override
			public void onPermissionNeedExplanation(@NonNull final String permissionName) {

				// The loading view is closed before the explanation dialog so it does not cover
				// it.
				LoadingView.dismiss();
				int messageId = R.string.why_need_camera_permission_for_scan;
				if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
					messageId = R.string.look_up_error_with_no_permission;
				}
				AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(_hostActivity, getString(R.string.permission_request_title), getString(R.string.permission_allow_prompt), getString(messageId), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
							// For the phone-state case the loading view is shown again, since the
							// lookup resumes once the permission is granted.
							LoadingView.show(_hostActivity, _hostActivity);
						}
						fragmentPermissionHelper.requestAfterExplanation(permissionName);
					}
				});

				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}

			@Override
			public void onPermissionReallyDeclined(@NonNull String permissionName) {

				LoadingView.dismiss();
				int messageId = R.string.why_need_camera_permission_for_scan;
				if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
					messageId = R.string.look_up_error_with_no_permission;
				}
				AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(_hostActivity, getString(R.string.permission_request_title), getString(R.string.permission_allow_prompt), getString(messageId), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a permanent decline only the system settings screen can grant the
						// permission, so the dialog's button opens it.
						fragmentPermissionHelper.openSettingsScreen();
					}
				});

				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}

			@Override
			public void onNoPermissionNeeded(@NonNull Object permissionName) {
				if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {

					loginCompany(accountType, userName);
				}
				else {
					Intent cameraWindow=new Intent(_hostActivity, AddCompanyCaptureActivity.class);
					startActivity(cameraWindow);
				}
			}
		});

		// Starts the request; its outcome arrives in one of the callbacks above.
		fragmentPermissionHelper.setForceAccepting(false).request(permissionStr);
	}

	/**
	 * Handles an account the server does not know: email and phone types ask whether to register
	 * and open the matching registration screen, and WeChat creates the account right away without
	 * asking.
	 */
	private void signUpAccountStatusNotExistDeal(final int accountType) {
		if (accountType == 1) {
			DialogUtility.showPositiveNegativeAlertDialogWithListener(_hostActivity, R.string.not_legal_account, R.string.not_legal_account_now, R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					Intent registerWindow=new Intent(_hostActivity, RegisterActivity.class);
					// Uses the current text of the input field, so the registration form gets what
					// was typed.
					registerWindow.putExtra("email",_accountName.getText().toString().trim());
					startActivity(registerWindow);
					dialog.dismiss();
				}
				}
			});
		} else if (accountType == 10) {
			DialogUtility.showPositiveNegativeAlertDialogWithListener(_hostActivity, R.string.not_legal_phone_account, R.string.not_legal_account_now, R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(DialogInterface.BUTTON_POSITIVE ==which){
						Intent registerWindow=new Intent(_hostActivity, RegisterPhoneActivity.class);
						registerWindow.putExtra("phone",_accountName.getText().toString().trim());
						startActivity(registerWindow);
						dialog.dismiss();
					}
				}
			});
		} else if (accountType == 30) {
			createWechatAccount();
		}
	}

	/**
	 * Handles an account whose registration is still being verified: a shared-domain email opens
	 * the join-corporation web page, other emails reopen RegisterActivity with isJudge set, phones
	 * ask before reopening phone registration, and WeChat creates the account.
	 */
	private void signUpAccountStatusVerifyingDeal(final int accountType,final String userName,final boolean isSharedDomain,final String accountId) {
		if (accountType == 1) {
				if(isSharedDomain){
					Intent registerWebActivity = new Intent(_hostActivity, RegisterWebActivity.class);
					registerWebActivity.putExtra("Url", CollaborationHeart.addJoinCorporationNewApi(accountId));
					startActivity(registerWebActivity);
				}else{
					Intent registerWindow=new Intent(_hostActivity, RegisterActivity.class);
					registerWindow.putExtra("email",userName);
					registerWindow.putExtra("isJudge",true);
					startActivity(registerWindow);
				}
		} else if (accountType == 10) {
			DialogUtility.showPositiveNegativeAlertDialogWithListener(_hostActivity, R.string.not_legal_phone_account, R.string.not_legal_account_now, R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(DialogInterface.BUTTON_POSITIVE ==which){
						Intent registerWindow=new Intent(_hostActivity, RegisterPhoneActivity.class);
						registerWindow.putExtra("phone",_accountName.getText().toString().trim());
						// Started for a result with RESULT_REGISTER, while this fragment's
						// onActivityResult only calls super.
						startActivityForResult(registerWindow, RESULT_REGISTER);
						dialog.dismiss();
					}
				}

            });
		} else if (accountType == 30) {
			createWechatAccount();
		}
	}

	/**
	 * Tells the user the account awaits approval, naming the corporation when the server returned
	 * one, and offers to revoke the application where allowed.
	 */
	private void signUpAccountStatusWaitingForApprovalDeal(final String userName,final String accountId,final int accountType,final boolean isSharedDomain,final String corporationName) {
		String message = _hostActivity.getResources().getString(R.string.not_legal_account_waiting_approval);
		if(!TextUtils.isEmpty(corporationName)){
			message = _hostActivity.getResources().getString(R.string.not_legal_account_waiting_approval_have_corporation_name,corporationName);
		}
		// Email accounts outside a shared domain only get a confirm dialog; every other case can
		// revoke the application through the negative button, which calls changeCorporation.
		if (accountType == 1) {
			if(isSharedDomain){
				DialogUtility.showPositiveNegativeAlertDialogWithListener(_hostActivity, message, R.string.dialog_confirm, R.string.revoke_apply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(DialogInterface.BUTTON_NEGATIVE==which){
						   changeCorporation(userName,accountId,accountType);
						}
						dialog.dismiss();
					}

				});
			}else{
				DialogUtility.showSingleButtonDialog(_hostActivity, message, _hostActivity.getResources().getString(R.string.dialog_confirm));
			}
		}else{
			DialogUtility.showPositiveNegativeAlertDialogWithListener(_hostActivity, message, R.string.dialog_confirm, R.string.revoke_apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(DialogInterface.BUTTON_NEGATIVE==which){
						changeCorporation(userName,accountId,accountType);
					}
					dialog.dismiss();
				}

			});
		}
	}

	/**
	 * Revokes a pending application for the given sign-up account id and reports success or
	 * failure by toast; loading covers the request and is dismissed in both callbacks.
	 */
	private void changeCorporation(final String userName,String accountId,final int accountType) {
		LoadingView.show(_hostActivity, _hostActivity,R.string.change_coporationing);
		ChangeCorporation changeCorporation = new ChangeCorporation(accountId);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(changeCorporation,
				3,
				true,
				new HttpEngineHandleStatusCallBack(_hostActivity,HttpEngineHandleStatusCallBack.RequestType.Operation,true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						ChangeCorporation changeCorporation = (ChangeCorporation)item;
						ChangeCorporation.ChangeCorporationResult result = changeCorporation.getOutput();

						// Only code 0 counts as success; any other code shows the failure toast.
						if(result.code == 0){
						   Toast.makeText(_hostActivity, R.string.change_corporation_success, Toast.LENGTH_SHORT).show();
						}else{
						   Toast.makeText(_hostActivity, R.string.change_corporation_failed, Toast.LENGTH_SHORT).show();
						}
						LoadingView.dismiss();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

						LoadingView.dismiss();
					}
				});

	}
	/**
	 * Builds the sign-up body for a WeChat account, for example {AccountType: 30, AccountName:
	 * <union id>, UserName, UserPortraitUrl, Password}, where the name and portrait are left out
	 * when empty. On success it opens the join-corporation web page for the new account and stores
	 * its id.
	 */
	private void createWechatAccount() {

		JsonWriter jw = new JsonWriter();
		jw.beginObject();
		jw.name("AccountType").value(30L);
		jw.name("AccountName").value(wechatUnionId);
		if(!TextUtils.isEmpty(wechatName)){
			jw.name("UserName").value(wechatName);
		}
		if(!TextUtils.isEmpty(wechatHead)){
			jw.name("UserPortraitUrl").value(wechatHead);
		}
		JsonWriter jwTem = new JsonWriter();
		jwTem.beginObject();
		jwTem.name("OpenId").value(wechatOpenId);
		jwTem.name("AppId").value("YOUR_WECHAT_APP_ID");
		jwTem.endObject();
		// The inner writer holding OpenId and AppId is closed and its result passed as the
		// Password value, the same OpenId/AppId pair that login() sends later.
		jw.name("Password").value(jwTem.close());
		jw.endObject();

		CreateSignUpAccount item = new CreateSignUpAccount(jw);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(
				item,
				3,
				true,
				new HttpEngineHandleStatusCallBack(_hostActivity, R.string.register_failed, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						CreateSignUpAccount create = (CreateSignUpAccount)item;
						CreateSignUpAccount.CreateSignUpAccountResult output = create.getOutput();
						// Any nonzero code shows register_failed; the loading view closes either
						// way.
						if(output.code == 0){

							Intent intent = new Intent(_hostActivity, RegisterWebActivity.class);
							intent.putExtra("isWechat", true);
							intent.putExtra("Url", CollaborationHeart.addJoinCorporationNewApi(output.SignUpAccountId));
							wechatAccountId = output.SignUpAccountId;
							startActivity(intent);
						}else{
							Toast.makeText(_hostActivity, R.string.register_failed, Toast.LENGTH_SHORT).show();
						}
						LoadingView.dismiss();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
		});
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Looks up the user in the directory and finishes the lookup step: failures log and reset the
	 * shared CollaborationHeart state, a disabled user gets a dialog with a call option, WeChat
	 * users go on to EditInformationActivity or login(), and others move the host LoginActivity to
	 * its next fragment with the user.
	 */
	public void loginCompany(final int accountType,final String userName) {
		LookupHandler handler = new LookupHandler(_hostActivity);
		// Only WeChat lookups send an open id; every other type sends null.
		final String lookUpOpenId = accountType==30 ? wechatOpenId : null;
		handler.lookup(accountType, userName, lookUpOpenId, new LookupHandler.LookupCallback() {

			@Override
			public void onFailure(final int errorCode, HttpInvokeItem item) {

				// The log line includes the request body only for POST requests.
				if(item.getMethod().equals("POST"))
				{
					Logger.error("MainActivity", "errorCode:" + errorCode + ", Url : " + item.getRelativeUrl()+" Method : POST." +
							" Content "+item.getRequestBody());
				}
				else
				{
					Logger.error("MainActivity", "errorCode:" + errorCode + ", Url : " + item.getRelativeUrl()+" Method : GET.");
				}
				
				LoadingView.dismiss();
				// Reset after any lookup failure so a later attempt starts from fresh shared
				// state.
				CollaborationHeart.resetCollaborationHeart(_hostActivity);

				// Only ERRORCODE_HTTP and ERRORCODE_INVALID_EMAIL re-enable the button; any other
				// code just closes the loading view and resets state.
				if (LookupHandler.ERRORCODE_HTTP == errorCode) {
					_goNextButton.setEnabled(true);
				} else if (LookupHandler.ERRORCODE_INVALID_EMAIL == errorCode) {
					if (accountType == 1) {
						Toast.makeText(_hostActivity, R.string.not_legal_account, Toast.LENGTH_SHORT).show();
					} else if (accountType == 10) {
						Toast.makeText(_hostActivity, R.string.not_legal_phone_account, Toast.LENGTH_SHORT).show();
					} else if (accountType == 30) {
						Toast.makeText(_hostActivity, R.string.not_legal_wechat_account, Toast.LENGTH_SHORT).show();
					}
					LoginConfiguration.setAccountName(_hostActivity, "");
					_goNextButton.setEnabled(true);
				}
			}

			@Override
			public void onSuccess(final DirectoryUser user) {

				// Everything that touches views and dialogs runs on the UI thread, whatever thread
				// delivers the callback.
				_hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An empty id means the lookup found no user, reported as an illegal
						// account.
						if (user.id.isEmpty()) {							
							Toast.makeText(_hostActivity, R.string.not_legal_account, Toast.LENGTH_SHORT).show();
							LoadingView.dismiss();
						} else {
							// A disabled account cannot go on; the dialog offers to dial the
							// customer service number.
							if (user.disabled) {
								DialogUtility.showAlertDialog(_hostActivity, R.string.sign_in_failed7, R.string.contact_customer_service, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// The catch covers devices with nothing to handle the
											// dial intent.
											startActivity(SystemUtility.createDialIntent(_hostActivity.getResources().getString(R.string.expire_moblie)));
										} catch (Exception e) {
											Toast.makeText(_hostActivity, R.string.no_app_for_open_url, Toast.LENGTH_SHORT).show();
										}
										dialog.dismiss();
									}
								});
								LoadingView.dismiss();
							} else {
								_goNextButton.setEnabled(true);
								// Saved before login(), which reads the account type back from
								// LoginConfiguration instead of taking it as an argument.
								LoginConfiguration.setAccountType(_hostActivity, accountType);
								
								if(accountType==30){
	    							// The edit screen receives the WeChat profile, the sign-up
	    							// account id and the open id so the user can adjust the
	    							// profile before signing in.
	    							if(wechatNeedEdit){
	    								LoadingView.dismiss();
	    								Intent editInformationIntent = new Intent(_hostActivity,EditInformationActivity.class);
	    								editInformationIntent.putExtra("wechatName", wechatName);
	    								editInformationIntent.putExtra("wechatHead", wechatHead);
	    								editInformationIntent.putExtra("accountId", wechatAccountId);
	    								editInformationIntent.putExtra("wechatOpenId", wechatOpenId);
	    								startActivity(editInformationIntent);
	    							}else{
	    								login();
	    							}
								}else{
									// The user id is stored before the host switches fragments, so
									// the next step can read it.
									if(_hostActivity != null){
										LoginActivity loginActivity = (LoginActivity)_hostActivity;
										DirectoryConfiguration.setUserId(_hostActivity,user.id);
										loginActivity.goNextFragment(accountType, user);
									}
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
	 * Signs in a WeChat user using the stored account type and name with the OpenId/AppId pair as
	 * the password. Success starts MainActivity, finishes the host and clears the login fragments;
	 * failure logs, resets shared state and shows a message chosen by HTTP status or error code.
	 */
	private void login(){

		// Set before the request, so it is already stored whether or not the sign-in succeeds.
		LoginConfiguration.setNeedFetchGroupTalkFromServer(_hostActivity, true);

		JsonWriter jw = new JsonWriter();
		jw.beginObject();
		jw.name("OpenId").value(wechatOpenId);
		jw.name("AppId").value("YOUR_WECHAT_APP_ID");
		jw.endObject();

		// loginCompany has just saved 30 for WeChat; -99 means no type was saved, so stored
		// credentials are reset instead of sending a request.
		int accountType = LoginConfiguration.getAccountType(_hostActivity);
		if (accountType == -99) {
			LoadingView.dismiss();
			Toast.makeText(_hostActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
			resetAccountData();
		} else {
			// The stored account name is what gets sent; this method never reads the input field.
			loginHandler.login(accountType,
					LoginConfiguration.getAccountName(_hostActivity),
					jw.close(),
					new LoginHandler.LoginCallback() {

						@Override
						public void onSuccess() {

							LoadingView.dismiss();
							// Auto sign-in is switched off after a successful manual login.
							LoginConfiguration.setAutoSignIn(_hostActivity, false);


								Intent loginIntent = new Intent(_hostActivity, MainActivity.class);
								loginIntent.putExtra("isLoginCompleted", true);
								loginIntent.putExtra("isLoginUser", true);
								_hostActivity.startActivity(loginIntent);
								// Finishing the host ends the login flow, and the shared
								// loginFragments list is cleared too, so the login screens held
								// there are dropped as well.
								_hostActivity.finish();
								
								if(!BOFragmentManager.loginFragments.isEmpty()){
									BOFragmentManager.loginFragments.clear();
								}
						}

						@Override
						public void onFailure(int errorCode, int statusCode, HttpInvokeItem httpInvokeItem) {


							// httpInvokeItem can be null, in which case only the error code is
							// logged.
							if(httpInvokeItem != null)
							{
								if(httpInvokeItem.getMethod().equals("POST"))
								{
									// the request body holds the credentials, so it is not logged
									Logger.error("LookupFragment", "errorCode:" + errorCode + ", statusCode:" +statusCode+", Url : " + httpInvokeItem.getRelativeUrl()+" Method : POST.");
								}
								else
								{
									Logger.error("LookupFragment", "errorCode:" + errorCode + ", statusCode:" +statusCode+", Url : " + httpInvokeItem.getRelativeUrl()+" Method : GET.");
								}
							}else{
								Logger.error("LookupFragment", "errorCode:" + errorCode );
							}
							
						
							
							LoadingView.dismiss();
							CollaborationHeart.resetCollaborationHeart(_hostActivity);

							// These three HTTP statuses end with the generic failure toast before
							// errorCode is looked at.
							if (statusCode == 500 || statusCode == 404 || statusCode == 403) {
								Toast.makeText(_hostActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
								return;
							}

							// Codes 13, 14 and 15 all show the network message, 13 and 14 long and
							// 15 short; codes outside 11 to 17 show nothing.
							switch (errorCode) {
								case 11:
									// Code 11 picks its message by the stored account type: email,
									// phone or WeChat.
									if (LoginConfiguration.getAccountType(_hostActivity) == 1) {
										Toast.makeText(_hostActivity, R.string.not_legal_account, Toast.LENGTH_SHORT).show();
									} else if (LoginConfiguration.getAccountType(_hostActivity) == 10) {
										Toast.makeText(_hostActivity, R.string.not_legal_phone_account, Toast.LENGTH_SHORT).show();
									} else if (LoginConfiguration.getAccountType(_hostActivity) == 30) {
										Toast.makeText(_hostActivity, R.string.not_legal_wechat_account, Toast.LENGTH_SHORT).show();
									}
									break;
								case 12:
									Toast.makeText(_hostActivity, R.string.sign_in_failed2, Toast.LENGTH_SHORT).show();
									break;
								case 13:
									Toast.makeText(_hostActivity, R.string.error_msg_invalid_network, Toast.LENGTH_LONG).show();
									break;
								case 14: {
									Toast.makeText(_hostActivity, R.string.error_msg_invalid_network, Toast.LENGTH_LONG).show();
									break;
								}
								case 15: {
									Toast.makeText(_hostActivity, R.string.error_msg_invalid_network, Toast.LENGTH_SHORT).show();
									break;
								}
								case 16:
									Toast.makeText(_hostActivity, R.string.sign_in_failed6, Toast.LENGTH_SHORT).show();
									break;
								case 17:
									Toast.makeText(_hostActivity, R.string.sign_int_failed403, Toast.LENGTH_LONG).show();
									break;
								default:
									break;
							}
						}
					});
		}
	}

	/**
	 * Opens email registration after logging the analytics event, prefilling the email only when
	 * the input parses as one.
	 */
	private void respondsToRegisterButton() {

		MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Register_Email));

		Intent registerWindow=new Intent(_hostActivity, RegisterActivity.class);	
		String accountStr = _accountName.getText().toString().trim();
		// Text that is not a valid email is not passed on, so the form opens blank.
		if(FormatValidation.isEmail(accountStr)){
			registerWindow.putExtra("email",accountStr);
		}
		startActivity(registerWindow);
	}

	/**
	 * Loads the background drawable into a bitmap through ImageUtils and sets it on the given
	 * view.
	 */
	private void setBackground(ImageView imageView) {
		Bitmap bitmap = ImageUtils.readBitMap(_hostActivity,R.drawable.look_up_bac); 
		imageView.setImageBitmap(bitmap); 
	}

	/**
	 * Starts WeChat authorization when a supported client is installed; otherwise it only shows
	 * the install prompt. The outcome is not returned here; this fragment reacts to it only
	 * through WechatLoginResultReceiver.
	 */
	private void wechatLogin() {
		// Both checks must pass: an installed client that does not support the API also gets the
		// install prompt.
		if(api.isWXAppInstalled()&&api.isWXAppSupportAPI()){
			LoadingView.show(_hostActivity,_hostActivity,R.string.alert_message_look_up);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The state string travels with the auth request and comes back with its response.
			req.state = "ioffice";
			api.sendReq(req);
		}else{
			Toast.makeText(_hostActivity, R.string.please_install_wechat, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the card reader scanner in its own task setup.
	 */
	private void startCardReaderScanActivity(){
      Intent intent = new Intent(_hostActivity,CardReaderScanActivity.class);
      // CLEAR_TOP closes activities above an existing CardReaderScanActivity instead of stacking a
      // second one, and NEW_TASK applies the task rules to the launch.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
	}

	/**
	 * Intent actions the two receivers listen for; senders must use exactly these strings.
	 */
	public static String BEHAVIOR_RECEIVER_TAG = "behavior_accord_register_result_receiver";
	public static String WECHAT_LOGIN_TAG = "wechat_login_result";
	/** Held by this app alone (signature level): below API 33 it keeps other apps' broadcasts out. */
	public static final String RECEIVER_PERMISSION = "mimeno.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	/**
	 * Created lazily in onCreateView and kept for unregistering in onDestroy.
	 */
	private BehaviorAccordRegisterResultReceiver behaviorAccordRegisterResultReceiver;
	private WechatLoginResultReceiver wechatLoginResultReceiver;

	/**
	 * Reacts to registration outcomes broadcast under BEHAVIOR_RECEIVER_TAG: it can refresh the
	 * input field from the stored name, re-run a lookup, or send the stored name through O365
	 * detection.
	 */
	class BehaviorAccordRegisterResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which is updateAccountName, so a bare broadcast only
			// refreshes the input field.
			int behaviorAccordRegisterResult = intent.getIntExtra("behavior_status", 0);

			switch (behaviorAccordRegisterResult) {
				case updateAccountName:
					//if needed reset the LoginConfiguration.accountName, change the accountName in editText
					_accountName.setText(LoginConfiguration.getAccountName(_hostActivity));
					break;
				case updateAccountNameAndLogin:
					// For WeChat the union id is checked again; every other type re-runs the
					// normal lookup on the stored name.
					if (accountTypeOverAll == 30) {
						LoadingView.show(_hostActivity, _hostActivity, R.string.alert_message_look_up);
						accountCheck(wechatUnionId, accountTypeOverAll);
						// Set after accountCheck returns; the lookup callback then opens
						// EditInformationActivity for WeChat instead of signing in directly.
						wechatNeedEdit = true;
					} else {
						//change the accountName in editText to the saved one and look it up
						_accountName.setText(LoginConfiguration.getAccountName(_hostActivity));
						respondsToLookUpButton();
					}

					break;

				case updateAccountNameAndGoO365Login:
					String accountName = LoginConfiguration.getAccountName(_hostActivity);
					_accountName.setText(accountName);

					// detectAccount expects the loading view to be up, as respondsToLookUpButton
					// ensures before calling it.
					LoadingView.show(_hostActivity, _hostActivity, R.string.alert_message_look_up);
					detectAccount(accountName);
					break;

				// notUpdateAccountNameButLogin (2) and every other value fall through here and do
				// nothing.
				default:
					break;
			}
		}
	}

    /**
     * Set by onReceivedError and read and cleared by onPageFinished in the O365 web client.
     */
    private boolean isError = false;
	/**
	 * Records when the first image is pressed; on release a hold of at least 3000 ms re-stamps the
	 * time as the start of the click window, and a shorter hold disarms it with -1. For example,
	 * down at 0 and up at 3500 stores 3500, while up at 2000 stores -1.
	 */
	View.OnTouchListener environment1TouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				environmentControlTime=System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				
				// The stamp taken at release starts the 3000 ms window in which the second image's
				// click counts.
				if((System.currentTimeMillis()-environmentControlTime)>=3000){
					environmentControlTime=System.currentTimeMillis();
				}else {
					environmentControlTime=-1;
				}
				break;
			}
			// Returns true to consume every event, so the image gets the whole down-up sequence.
			return true;
		}
	};
	
	/**
	 * Opens ControlEnvironmentActivity only within 3000 ms of an armed release; continuing the
	 * example, a click at 5000 gives 1500 and opens it, while a click at 7000 gives 3500 and
	 * disarms the window.
	 */
	View.OnClickListener environment2ClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(environmentControlTime!=-1){
				// The activity is started through the host with RESULT_SET_ENVIRONMENT, so its
				// result reaches the host's onActivityResult.
				if(System.currentTimeMillis()-environmentControlTime<=3000){
					Intent intent =new Intent(_hostActivity, ControlEnvironmentActivity.class);
					_hostActivity.startActivityForResult(intent, RESULT_SET_ENVIRONMENT);
				}else{
					environmentControlTime=-1;
				}
			}
		}
	};

}
