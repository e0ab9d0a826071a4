/*
 * Drives the password step of sign-in for an account whose name and type are already held in
 * LoginConfiguration. The view first shows the DirectoryUser passed in the arguments, then
 * replaces it with the user fetched through LoginHandler. The sign-in button sends the typed
 * password to LoginHandler.login; on success it starts a KPI session, opens MainActivity and
 * closes the host. The forget-password link either asks the server for a reset or opens a phone
 * reset screen, depending on the stored account type. A back button returns to the previous login
 * fragment and resets the HTTP engines.
 */
package mimeno.app;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.kpi.BeginSession;
import mimeno.app.login.LoginHandler;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetAccountUser;
import collaboration.infrastructure.invokeitems.ResetPasswordInvokeItem;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONObject;

/**
 * Every view callback casts _hostActivity to LoginActivity, so this fragment only works when
 * hosted by that activity.
 */
public class LoginFragment extends BOFragment {
	private Button _signInButton;
	private ImageButton _back;
	private EditText _password;

	private ImageView login_img_bg;

	private TextView _name;
	/**
	 * Built at the end of onCreateView; initUserInfo and the login path both need it, so it must
	 * exist before they run.
	 */
	private LoginHandler loginHandler;

	private BitmapMemoryImageView avatar;
	private BitmapMemoryImageView coverImage;

	/**
	 * Assigned in onAttach, which Android calls before onCreateView. Every LoginConfiguration read
	 * or write, Toast and dialog here uses it as the Context.
	 */
	private Activity _hostActivity;

	// 上次重置密码的时间
	private Date lastResetTime;
	/**
	 * 30 * 1000 = 30000 ms, the shortest gap allowed between two password-reset requests.
	 */
	private static final long HALF_MINUTE = 30 * 1000;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//清空密码，保证真正的登录才设置密码
		LoginConfiguration.setPassword(_hostActivity,"");
		View rootView = inflater.inflate(R.layout.fragment_login, null);
		// 背景图片
		login_img_bg = (ImageView) rootView.findViewById(R.id.login_img_bg);
		// The background is decoded through ImageUtils.readBitMap and set as a Bitmap rather than
		// applied as a resource id.
		Bitmap bitmap = ImageUtils.readBitMap(_hostActivity, R.drawable.login_background_img);
		login_img_bg.setImageBitmap(bitmap);

		_back = (ImageButton) rootView.findViewById(R.id.back_to_forward);
		coverImage = (BitmapMemoryImageView) rootView.findViewById(R.id.cover_image);
		avatar = (BitmapMemoryImageView) rootView.findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.default_avatar);
		// Going back also calls MainApplication.resetHttpEngines and resetCollaborationHeart, so
		// the next account starts without the state held for this one.
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardManager.hideKeyboard(_hostActivity);
				((LoginActivity) _hostActivity).goBackFragment();
				MainApplication.resetHttpEngines();
				CollaborationHeart.resetCollaborationHeart(CollaborationHeart.getAppContext());
				MobclickAgent.onEvent(_hostActivity,_hostActivity.getResources().getString(R.string.Login_Home_Change_Account));
			}
		});

		_password = (EditText) rootView.findViewById(R.id.input_password);
		_name = (TextView) rootView.findViewById(R.id.name);
		// The focus goes to the password field so typing can begin at once.
		_password.requestFocus();

		_signInButton = (Button) rootView.findViewById(R.id.sign_in_button);
		_signInButton.setEnabled(true);
		_signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button is disabled at once so that repeated taps cannot start a second
				// login. Each outcome of respondsToLoginButton turns it back on, except the branch
				// that leaves the fragment.
				_signInButton.setEnabled(false);
				LoginActivity loginFragmentActivity = (LoginActivity) _hostActivity;
				// If the host reports a load already in progress, nothing is sent and only the
				// analytics event is recorded.
				if (loginFragmentActivity.isLoading == false) {
					KeyboardManager.hideKeyboard(_hostActivity, v);
					respondsToLoginButton();
				}
				MobclickAgent.onEvent(_hostActivity,_hostActivity.getResources().getString(R.string.Login_Home_Level_2_Login));
			}
		});

		View tryOut = rootView.findViewById(R.id.try_out);
		tryOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryOutApps();
			}
		});

		rootView.findViewById(R.id.forget_pass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date now = new Date();
				// The check only runs after one successful reset response has set lastResetTime.
				// For example, a reset that completed 20 seconds ago gives 20000 < 30000, so the
				// "too fast" alert is shown and no request is sent.
				if (lastResetTime != null && DateTimeUtility.getDateDiffInMilliSeconds(now,lastResetTime) < HALF_MINUTE){
					DialogUtility.showAlertDialogWithSingleButton(_hostActivity,R.string.dialog_reset_password_too_fast);
				} else {
					// Account type 1 resets by server request after a confirm dialog. The dialog
					// text is formatted with the stored account name.
					if (LoginConfiguration.getAccountType(_hostActivity) == 1) {
						String explain = _hostActivity.getResources().getString(R.string.dialog_reset_password_explain);
						explain = String.format(explain,LoginConfiguration.getAccountName(_hostActivity));
						DialogUtility.showPositiveNegativeAlertDialog(_hostActivity,explain,_hostActivity.getResources().getString(R.string.user_detail_enter),_hostActivity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doRestPassword();
							}
						});						
						MobclickAgent.onEvent(_hostActivity,_hostActivity.getResources().getString(R.string.Login_Home_Forget_Password));
					}
					else if(LoginConfiguration.getAccountType(_hostActivity) == 10) {
						startActivity(new Intent(_hostActivity, PhoneForgetPasswordActivity.class));
					}
				}
			}
		});

		// The handler is created before initUserInfo because initUserInfo calls
		// loginHandler.getAccountUser straight away.
		loginHandler = new LoginHandler(_hostActivity);
		initUserInfo();
		return rootView;
	}

	/**
	 * A refresh from the fragment manager reloads the account display through the same path as the
	 * first view creation.
	 */
	@Override
	public void refreshFragmentData() {
		super.refreshFragmentData();
		initUserInfo();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_hostActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The view is filled in two steps: first from the "DirectoryUser" argument, if arguments
	 * exist, for an immediate display, then again from the network result.
	 */
	private void initUserInfo() {
		if(getArguments()!=null){
			DirectoryUser user = (DirectoryUser) getArguments().get("DirectoryUser");
			getAccountInfo(user);
		}
		// The lookup uses the stored account name and type. On success it overwrites the name,
		// avatar and cover; on failure it leaves whatever was already shown.
		loginHandler.getAccountUser(LoginConfiguration.getAccountName(_hostActivity),LoginConfiguration.getAccountType(_hostActivity), new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
				DirectoryUser user = ((GetAccountUser) item).getOutput();
				getAccountInfo(user);
			}
			@Override
			public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) { }
		});
	}

	/** 显示账号信息*/
	private void getAccountInfo(DirectoryUser user) {
		// The avatar is requested as a png with portraitSizeM as both width and height. Until it
		// loads, the default_avatar set in onCreateView stays visible.
		_name.setText(user.name);
		String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeM, Constants.portraitSizeM,"png");
		BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);

		String emotions = user.emotionImagesJson;
		// The cover image is only loaded when emotionImagesJson is non-empty, parses to an object,
		// has "CoverId", and that Guid is not null or empty. In every other case coverImage keeps
		// its layout default.
		if(!TextUtils.isEmpty(emotions)){
			JSONObject json = JsonUtility.parseJsonObject(emotions);
			if (json != null && json.has("CoverId")) {
				Guid emotionId = JsonUtility.optGuid(json, "CoverId");
				if (!Guid.isNullOrEmpty(emotionId)) {
					int width = Constants.portraitSizeL;
					int height = Constants.portraitSizeL;
					String format = "jpg";
					String imgUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(emotionId, 3, width, height, format);
					BOImageLoader.getInstance().DisplayImage(imgUrl, coverImage);
				}
			}
		}
	}

	/**
	 * This writes -99 as the account type, which respondsToLoginButton checks for. It also clears
	 * the stored name and password.
	 */
	private void resetAccountData() {
		LoginConfiguration.setAccountType(_hostActivity, -99);
		LoginConfiguration.setAccountName(_hostActivity, "");
		LoginConfiguration.setPassword(_hostActivity, "");
	}

	/**
	 * There are three outcomes. An empty password only shows a toast. Account type -99 sends the
	 * user back to the previous fragment. Any other account type starts the login request.
	 */
	private void respondsToLoginButton() {
		final String password = _password.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(_hostActivity, R.string.account_password_required, Toast.LENGTH_SHORT).show();
			_signInButton.setEnabled(true);
		} else if (LoginConfiguration.getAccountType(_hostActivity) == -99) {
			// In this branch the stored account data is wiped and the HTTP engines are reset
			// before going back, the same steps as the back button.
			Toast.makeText(_hostActivity, R.string.get_access_token_failed, Toast.LENGTH_SHORT).show();
			resetAccountData();
			KeyboardManager.hideKeyboard(_hostActivity);
			((LoginActivity) _hostActivity).goBackFragment();
			MainApplication.resetHttpEngines();
			CollaborationHeart.resetCollaborationHeart(CollaborationHeart.getAppContext());
		} else {
			LoadingView.show(_hostActivity,_hostActivity, R.string.alert_message_login);
			// This flag is set before the request so that after login the group talks are fetched
			// from the server.
			LoginConfiguration.setNeedFetchGroupTalkFromServer(_hostActivity,true);
			loginHandler.login(LoginConfiguration.getAccountType(_hostActivity), LoginConfiguration.getAccountName(_hostActivity), password, new LoginHandler.LoginCallback() {
				@Override
				public void onSuccess() {
					LoadingView.dismiss();
					_signInButton.setEnabled(true);
					// Auto sign-in is switched off after a password login.
					LoginConfiguration.setAutoSignIn(_hostActivity, false);
					
					BeginSession beginSession = new BeginSession(DirectoryConfiguration.getPlanetDeviceId(_hostActivity),
							DirectoryConfiguration.getClientInstallationId(_hostActivity));
					// The KPI session request runs without waiting. Login goes on to MainActivity
					// whatever its result, and a failure is ignored.
					DirectoryApplication.getDirectoryEngineInstance().invokeAsync(beginSession, 3, true, new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
							BeginSession.Result result = ((BeginSession) item).getOutput();
							// The session id is only saved when the result code is 0.
							if (result.code == 0) {
								DirectoryConfiguration.setKPISessionId(_hostActivity, result.sessionId);
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item, boolean fromCache) {
						}
					});
					
					// The two extras tell MainActivity that it was opened from a completed user
					// login. Finishing the host removes the login screens from the back stack.
					Intent intent = new Intent(_hostActivity, MainActivity.class);
					intent.putExtra("isLoginCompleted", true);
					intent.putExtra("isLoginUser", true);	
					_hostActivity.startActivity(intent);
					_hostActivity.finish();

					BOFragmentManager.loginFragments.clear(); // 清除login阶段的fragment管理
				}

				@Override
				public void onFailure(int errorCode,int statusCode,HttpInvokeItem item) {
					// POST failures are logged with only the URL and method, so the request body
					// never reaches the log.
					if(item!=null){
						if(item.getMethod().equals("POST")){
							// 请求体含有密码，不写入日志
							Logger.error("LoginFragment", "errorCode:"+ errorCode+", statusCode:"+statusCode+", Url : "+item.getRelativeUrl()+" Method : POST.");						
						}else{
							Logger.error("LoginFragment", "errorCode:"+ errorCode+", statusCode:"+statusCode+", Url : "+item.getRelativeUrl()+" Method : GET.");													
						}						
					}else{
						Logger.error("LoginFragment", "errorCode:"+ errorCode);											
					}
					LoadingView.dismiss();
					_signInButton.setEnabled(true);
					// The HTTP status is checked before errorCode. For example, statusCode 403
					// with errorCode 17 shows login_failed, not the case-17 message.
					if (statusCode == 500 || statusCode == 404 || statusCode == 403) { // 500是服务器出错，404是url出错，403是权限出错
						Toast.makeText(_hostActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
					} else {
						switch (errorCode) {
						// For code 11 the message depends on the account type (1, 10 or 30). Any
						// other type gets no toast.
						case 11:
							if (LoginConfiguration.getAccountType(_hostActivity) == 1) {
								Toast.makeText(_hostActivity, R.string.not_legal_account,Toast.LENGTH_SHORT).show();
							} else if (LoginConfiguration.getAccountType(_hostActivity) == 10) {
								Toast.makeText(_hostActivity,R.string.not_legal_phone_account,Toast.LENGTH_SHORT).show();
							} else if (LoginConfiguration.getAccountType(_hostActivity) == 30) {
								Toast.makeText(_hostActivity,R.string.not_legal_wechat_account,Toast.LENGTH_SHORT).show();
							}
							break;
						case 12:
							Toast.makeText(_hostActivity,R.string.sign_in_failed2,Toast.LENGTH_SHORT).show();
							break;
						case 13:
							Toast.makeText(_hostActivity,R.string.error_msg_invalid_network,Toast.LENGTH_LONG).show();
							break;
						case 14:
							Toast.makeText(_hostActivity,R.string.error_msg_invalid_network,Toast.LENGTH_LONG).show();
							break;
						case 15:
							Toast.makeText(_hostActivity,R.string.error_msg_invalid_network,Toast.LENGTH_SHORT).show();
							break;
						case 16:
							Toast.makeText(_hostActivity,R.string.sign_in_failed6,Toast.LENGTH_SHORT).show();
							break;
						case 17: // 403错误
							Toast.makeText(_hostActivity,R.string.sign_int_failed403,Toast.LENGTH_LONG).show();
							break;
						// Codes not listed here show no message; the button has already been
						// re-enabled above.
						default:
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * This requests a reset for the stored account name within the stored corporation id.
	 */
	private void doRestPassword() {
		ResetPasswordInvokeItem resetInvokeItem = new ResetPasswordInvokeItem(DirectoryConfiguration.getCorporationId(_hostActivity), LoginConfiguration.getAccountName(_hostActivity), 1);
		DirectoryApplication.getDirectoryEngineInstance().invokeAsync(resetInvokeItem, 3, true, new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
	        @Override
	        public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
	        	// The throttle timestamp is set on any successful HTTP response, even when
	        	// output.code is negative.
	        	lastResetTime = new Date();
	        	
	        	HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
	        	// A code of 0 or more counts as success and shows a dialog naming the account. A
	        	// negative code shows a short failure toast.
	        	if (output.code >=0){
	        		String resultMsg = _hostActivity.getResources().getString(R.string.dialog_reset_password_success);
	        		resultMsg = String.format(resultMsg,LoginConfiguration.getAccountName(_hostActivity));
					DialogUtility.showAlertDialogWithSingleButton(_hostActivity,resultMsg);
	        	}
	        	else  {
	        		Toast.makeText(_hostActivity, R.string.dialog_reset_password_fail, Toast.LENGTH_SHORT).show();
	        	}				
	        }
	        @Override
	        public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) { }
        });
	}
	
	/**
	 * Trying out the apps only shows an explanatory dialog; no other action is taken.
	 */
	private void tryOutApps() {
		DialogUtility.showAlertDialogWithSingleButton(_hostActivity,R.string.dialog_msg_try_out);
	}
}
