/*
 * Runs a sign-up screen: the user enters an email, the server classifies it, and the form changes
 * to offer registration, a resent verification email, joining a corporation passed in by intent,
 * or a way back to login. A tap on tvJudge validates the address locally, then calls detectEmail,
 * or goes straight to verifyEmail for addresses in the shared-domain white list; detectEmail
 * itself falls through to verifyEmail for ordinary results. verifyEmail stores
 * signUpAccountStatus, accountId and IsSharedDomain, and onClick later branches on those fields
 * when the commit button is tapped. Editing the email after a check (isJudge true) hides the
 * result views and clears the password and name. Several exits save the email with
 * LoginConfiguration and broadcast to LookupFragment before finishing.
 */
package mimeno.app;

import android.app.AlertDialog;
import android.common.AppConstants;
import android.common.FormatValidation;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.login.CheckAccountStatus;
import mimeno.app.login.CheckAccountStatus.CheckAccountStatusResult;
import mimeno.app.login.CreateSignUpAccount;
import mimeno.app.login.CreateSignUpAccount.CreateSignUpAccountResult;
import mimeno.app.login.JoinCorporation;
import mimeno.app.login.SendVerifyEmail;
import mimeno.app.login.SendVerifyEmail.SendVerifyEmailResult;
import mimeno.app.login.SignUpAccountStatus;
import mimeno.app.login.StartVerification;
import mimeno.app.login.StartVerification.StartVerificationResult;
import mimeno.common.entity.RegisterCorporation;
import mimeno.common.invokeitems.DetectAccount;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.ShareDomainWhite;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.SwitchButton;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * @Description: 注册界面
 */
public class RegisterActivity extends BaseActivity implements android.view.View.OnClickListener {
    private AbTitleBar abTitleBar;
    private Button btCommit;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etName;
    /**
     * Set true when a server check of the email has answered; while true, the first edit to the
     * email field resets the form and sets it back to false. verifyEmail clears it again when the
     * server returns code -1.
     */
    private boolean isJudge;
    private TextView tvActivateOk;
    private View llPassword;
    private SwitchButton switchButton;
    /**
     * Sent to RegisterEmailActivity as "isRegisterOk". It is set true just before a new account is
     * registered and false just before the verification email is resent.
     */
    private boolean isRegisterOk;
    /**
     * Copied from each CheckAccountStatus, CreateSignUpAccount or StartVerification response. For
     * a Verifying account it decides between opening the join-corporation page and sending a
     * verification email.
     */
    private boolean IsSharedDomain;
    /**
     * Last status reported by the server. It stays null until a check succeeds, and a null status
     * matches no branch of the commit case in onClick, so the tap does nothing.
     */
    private SignUpAccountStatus signUpAccountStatus;
    private TextView tv_hint;
    /**
     * Sign-up account id from the last status check or account creation. It is read by sendEmail,
     * joinCorporation and the join-corporation URL.
     */
    private String accountId;
    /**
     * Trimmed address captured on each non-O365 click in onClick, and read later by the
     * asynchronous callbacks.
     */
    private String email;
    private View llActivate;
	private RelativeLayout o365Rl;
	private Button tvJudge;
	/**
	 * Optional corporation from the launching intent. When it is present, creation sends its
	 * fields, status checks send its id, and eligible accounts are joined to it.
	 */
	private RegisterCorporation corporation;
	private TextView o365LoginPrompt;
	private RelativeLayout o365Login;
	private TextView o365LoginText;
	// 是否需要服务端对邮件地址进行纠错
    private boolean isNeedCorrectMailAddress = true;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_register);
		
		// Launch extras: a prefilled email, a flag asking for an immediate check, and the optional
		// corporation.
		String emailSkip=getIntent().getStringExtra("email");
		boolean judgeSkip=getIntent().getBooleanExtra("isJudge", false);
		corporation = getIntent().getParcelableExtra("corporation");
		// 初始化标题栏
		initActionBar();
		// 初始化控件
		initView();
		// 初始化监听
		setListener();
		
		// A prefilled email shows its floating label at once, the same as the focus listener
		// would.
		if(!TextUtils.isEmpty(emailSkip)){
        	findViewById(R.id.register_email_text).setVisibility(View.VISIBLE);
            etEmail.setText(emailSkip);
        }
        if(judgeSkip){
            // The check starts without a tap and passes false, so the server is not asked to
            // correct the address. The button path passes isNeedCorrectMailAddress instead.
            detectEmail(emailSkip,false);
        }
	}
	/**
	 * @Description: 设置监听命令
	 */
	private void setListener() {
		// The activity's own onClick handles all three views and tells them apart by id.
		btCommit.setOnClickListener(this);
		o365Login.setOnClickListener(this);
		tvJudge.setOnClickListener(this);
		
	}

	/**
	 * @Description: 标题栏和Title
	 */
	private void initActionBar() {
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.btn_register_back_selector);
		abTitleBar.setTitleText(R.string.register_account);
		abTitleBar.getTitleTextButton().setTextColor(Color.WHITE);
		abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
		abTitleBar.setTextTitleCenter();
		abTitleBar.setLogoLine(R.drawable.actionbar_line);
		abTitleBar.setBackgroundResource(R.drawable.register_top);

		// The back logo behaves like the hardware back key: it saves the email as the account name
		// and finishes.
		abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCallback();
			}
		});
		//手动注册
		abTitleBar.clearRightView();
		// Right-side image button that opens the manual service page in RegisterWebActivity.
		ImageView deleteView = new ImageView(this);
		deleteView.setBackgroundResource(R.drawable.btn_manual_register_bg);
		LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		deleteParams.rightMargin = 10;
		deleteView.setLayoutParams(deleteParams);
		deleteView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Taps that Utils.isFastDoubleClick reports as too quick are ignored, so repeated
			    // taps do not each start a web activity.
			    if(!Utils.isFastDoubleClick()) {
                    MobclickAgent.onEvent(RegisterActivity.this, RegisterActivity.this
                            .getString(R.string.Register_Email_AI));
                    // URL is the global service base, then "/UI/ManualService?lcid=", then the
                    // system language id.
                    String path = AppConstants.getGlobalboService(RegisterActivity.this)
                            + "/UI/ManualService?lcid=" + AppProfileUtils.getSystemLanguageId();
                    Intent intent = new Intent(RegisterActivity.this, RegisterWebActivity.class);
                    intent.putExtra("Url", path);
                    // Request code 300; onActivityResult only calls super, so the returned result
                    // is not acted on here.
                    startActivityForResult(intent, 300);
                }
			}
		});
		abTitleBar.addRightView(deleteView);
	}

	/**
	 * Looks up the form views and wires their input behavior; the O365 panel starts hidden.
	 */
	private void initView() {
		etEmail = (EditText) findViewById(R.id.register_email);
		etPassword = (EditText) findViewById(R.id.register_password);
		etName = (EditText) findViewById(R.id.register_name);
		btCommit = (Button) findViewById(R.id.register_email_commit);//注册submit
		o365Rl = (RelativeLayout) findViewById(R.id.o365_rl);
		o365LoginPrompt = (TextView) findViewById(R.id.o365_login_prompt);
		o365Login = (RelativeLayout) findViewById(R.id.o365_login);//跳转到O365登录
		o365Rl.setVisibility(View.GONE);
		o365LoginText = (TextView) findViewById(R.id.o365_prompt);
		tvJudge = (Button) findViewById(R.id.register_judge);
		llPassword = findViewById(R.id.register_password_ll);
		llActivate = findViewById(R.id.register_email_activate);
		tvActivateOk = (TextView) findViewById(R.id.register_email_activate_ok);//注册文字说明txt
		//新提示
		tv_hint = (TextView) findViewById(R.id.tv_register_company_email_hint);
		

		switchButton = (SwitchButton) findViewById(R.id.switchButton);

		// setChecked runs before the listener is attached, so the field keeps its layout-defined
		// transformation until the first toggle. After that, unchecked shows plain text and
		// checked masks it.
		switchButton.setChecked(false);
		switchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); 
				}else{
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
				}
				
				// Changing the transformation method can reset the selection, so focusEnd puts the
				// cursor back after the text.
				focusEnd(etPassword);
			}
		});
		// Each field reveals its floating label when it gains focus; nothing in this class hides
		// those labels again.
		etEmail.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					findViewById(R.id.register_email_text).setVisibility(View.VISIBLE);
				}
			}
		});
		etPassword.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					findViewById(R.id.register_password_text).setVisibility(View.VISIBLE);
				}
			}
		});
		etName.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					findViewById(R.id.register_name_text).setVisibility(View.VISIBLE);
				}
				
			}
		});

		// Resets the form when the email changes after a check, so the commit button stays hidden
		// until the new address is checked.
		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the first edit after a check does the reset, because isJudge is cleared
				// here. tvJudge is re-enabled and recolored so the new address can be checked.
				if (isJudge) {
					llActivate.setVisibility(View.GONE);
					llPassword.setVisibility(View.GONE);
					btCommit.setVisibility(View.GONE);
					o365Rl.setVisibility(View.GONE);
					tvActivateOk.setVisibility(View.GONE);
					tvJudge.setTextColor(getResources().getColor(R.color.login_info_text));
					tvJudge.setEnabled(true);
					isJudge = false;
					etPassword.setText("");
					etName.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Puts the cursor after the last character. Empty text is left alone, because there is no
	 * position to move to.
	 */
	private void focusEnd(EditText editText) {
		String text = editText.getText().toString();
		if(!TextUtils.isEmpty(text)) {
			editText.setSelection(text.length());
		}
		
	}
	
	/**
	 * @Description: 设置点击事件
	 */
	@Override
	public void onClick(View v) {

		// The keyboard is hidden on every click, before any validation.
		KeyboardManager.hideKeyboard(mContext, v);
		// The O365 panel skips email validation and goes straight to onO365CallBack.
		if(v.getId() == R.id.o365_login){
			onO365CallBack();
		}else{
			// The other two buttons need an address that is non-empty and that
			// FormatValidation.isEmail accepts. On failure a toast is shown and the form stays as
			// it is.
			email = etEmail.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(this, R.string.register_account_name_required, Toast.LENGTH_SHORT).show();
				return;
			} else if (!FormatValidation.isEmail(email)) {
				Toast.makeText(this, R.string.register_email_format_wrong, Toast.LENGTH_SHORT).show();
				return;
			}

			// All result views are hidden before dispatch, so each branch or asynchronous callback
			// shows only the views it needs.
			llActivate.setVisibility(View.GONE);
			llPassword.setVisibility(View.GONE);
			btCommit.setVisibility(View.GONE);
			o365Rl.setVisibility(View.GONE);
			tvActivateOk.setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.register_judge:
				MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Next));
				// White-listed shared-domain addresses skip account detection; all others go
				// through detectEmail first.
				if(ShareDomainWhite.isInShareDomainWhite(email)){
					LoadingView.show(this, this, R.string.register_judge_email_info);
					verifyEmail(email,isNeedCorrectMailAddress);
				}else{
					detectEmail(email,isNeedCorrectMailAddress);
				}
				break;
			case R.id.register_email_commit:
				// The commit button's meaning follows the stored status. NotExist registers.
				// Verifying opens the join page for a shared domain and otherwise resends the
				// email. Verified opens the join page. WaitingForApproval and
				// AssociatedCorporation leave the screen as Back does.
				if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist) {
					//注册
					MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Register));
					isRegisterOk = true;
					registerEmail(email);
				} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying) {
					if (IsSharedDomain) {
						// 更新用户名
						if (!TextUtils.isEmpty(email)) {
							// Stores the email as the account name and broadcasts
							// updateAccountName to LookupFragment's receiver action. The same
							// steps recur in sendEmail, createEmailAccount and onCallback.
							LoginConfiguration.setAccountName(this, email);
							Intent intentUpdateName = new Intent();
							intentUpdateName.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
							intentUpdateName.putExtra("behavior_status", LookupFragment.updateAccountName);
							sendBroadcast(intentUpdateName);
						}
						MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Login));
						Intent intent = new Intent(this, RegisterWebActivity.class);
						// CollaborationHeart.addJoinCorporationNewApi builds the page URL from the
						// account id saved by the last check.
						intent.putExtra("Url", CollaborationHeart.addJoinCorporationNewApi(accountId));
						startActivity(intent);
						finish();
					} else {
						//发邮件
						MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Active));
						isRegisterOk = false;
						sendEmail(accountId);
					}
				} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerified) {
					//登录
					// 更新用户名
					if (!TextUtils.isEmpty(email)) {
						LoginConfiguration.setAccountName(this, email);
						Intent intentUpdateName = new Intent();
						intentUpdateName.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
						intentUpdateName.putExtra("behavior_status", LookupFragment.updateAccountName);
						sendBroadcast(intentUpdateName);
					}
					MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Login));
					Intent intent = new Intent(this, RegisterWebActivity.class);
					intent.putExtra("Url", CollaborationHeart.addJoinCorporationNewApi(accountId));
					startActivity(intent);
					finish();
				} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusWaitingForApproval
						|| signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusAssociatedCorporation) {
					// These statuses need no further request, so commit simply leaves the screen.
					onCallback();
				}
				break;
			default:
				break;
			}

			
		}
		
	}

	/**
	 * Asks the register engine to resend the verification email for the given account, with a
	 * loading view shown until the callback. Every request in this class is sent with 3 and true
	 * as the extra invokeAsync arguments.
	 */
	private void sendEmail(String signUpAccountId) {
		LoadingView.show(this, this, R.string.send_mail_ing);
		final SendVerifyEmail sendVerifyEmail = new SendVerifyEmail(signUpAccountId);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(sendVerifyEmail, 3,true,new HttpEngineHandleStatusCallBack(this,
				RequestType.Operation, true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
				SendVerifyEmailResult result = ((SendVerifyEmail) item).getOutput();
				// Code 0 means the email was sent: the account name is saved, then
				// RegisterEmailActivity opens with the email, the mail portal URL and
				// isRegisterOk, and this screen finishes. Any other code shows a failure toast and
				// keeps this screen.
				if (result.code == 0) {
					Toast.makeText(RegisterActivity.this, R.string.send_email_success, Toast.LENGTH_SHORT)
							.show();
					if (!TextUtils.isEmpty(email)) {
	                    LoginConfiguration.setAccountName(RegisterActivity.this, email);
	                    Intent intentUpdateName = new Intent();
	                    intentUpdateName.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
	                    intentUpdateName.putExtra("behavior_status", LookupFragment.updateAccountName);
	                    sendBroadcast(intentUpdateName);
	                }
					Intent intent = new Intent(RegisterActivity.this, RegisterEmailActivity.class);
					intent.putExtra("Email", email);
					intent.putExtra("WebMailPortalUrl", result.WebMailPortalUrl);
					intent.putExtra("isRegisterOk", isRegisterOk);
					startActivity(intent);
					LoadingView.dismiss();
					RegisterActivity.this.finish();
				} else {
					Toast.makeText(RegisterActivity.this, R.string.send_email_failed, Toast.LENGTH_SHORT)
							.show();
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
	 * Shows the password block and commit button again. The StartVerification failure path calls
	 * it so the user can retry.
	 */
	public void passWordVisible() {
		llPassword.setVisibility(View.VISIBLE);
		btCommit.setVisibility(View.VISIBLE);

	}

	/**
	 * Validates the inputs, then creates the account. With status NotExist, an empty password or
	 * name shows a toast and restores the entry form through judgeEmailView. Example: a
	 * 5-character password such as "abc12" fails the 6 to 20 length rule, while "abc123" passes.
	 */
	public void registerEmail(String stEmail) {
		final String passWord = etPassword.getText().toString().trim();
		final String name = etName.getText().toString().trim();

		if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist) {
			if( TextUtils.isEmpty(passWord) ) {
				Toast.makeText(this, R.string.register_input_pd, Toast.LENGTH_SHORT).show();
				judgeEmailView();
				return;
			}else if( TextUtils.isEmpty(name) ) {
				Toast.makeText(this, R.string.register_input_name, Toast.LENGTH_SHORT).show();
				judgeEmailView();
				return;
			}
		}
		// The loading view is shown before the length check, so the rejection branch must dismiss
		// it itself.
		LoadingView.show(this, this, R.string.register_judge_email_info);

		if( signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist &&
				( passWord.length() > 20 || passWord.length() < 6 )) {
			
			// Both fields are cleared, so the user retypes the password and name after closing the
			// length dialog.
			etPassword.setText("");
			etName.setText("");
			
			DialogUtility.showSingleButtonDialog(RegisterActivity.this,
					  RegisterActivity.this.getString(R.string.register_password_length),
					  RegisterActivity.this.getString(R.string.register_iknow));
			judgeEmailView();
			LoadingView.dismiss();
			return;
		}
		createEmailAccount(stEmail,passWord,name);

	}

	/**
	 * Builds a JSON object with AccountType 1, the email, user name and password, and posts it as
	 * CreateSignUpAccount.
	 */
	private void createEmailAccount(final String email, final String passWord,
			final String name) {
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("AccountType").value(1L);
		writer.name("AccountName").value(email);
		writer.name("UserName").value(name);
		writer.name("AccountPassword").value(passWord);
		// With no corporation, only the four account fields are sent.
		if(corporation != null){
			writer.name("CorporationId").value(corporation.id);
			writer.name("CorporationName").value(corporation.name);
			writer.name("CorporationKind").value(corporation.kind);
			writer.name("CorporationAlias").value(corporation.alias);
			writer.name("CorporationScope").value(corporation.scope);
			writer.name("CorporationIndustry").value(corporation.industry);
			writer.name("CorporationWebsite").value(corporation.website);
			writer.name("CorporationContacts").value(corporation.contacts);
			writer.name("CorporationPhoneNumber").value(corporation.phoneNumber);
		}
		writer.endObject();
		final CreateSignUpAccount cSignUpAccount = new CreateSignUpAccount(writer);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(cSignUpAccount,3, true,
				new HttpEngineHandleStatusCallBack(this,R.string.register_failed, true) {
					
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						
						CreateSignUpAccountResult sResult = ((CreateSignUpAccount) item).getOutput();
						// Status, account id and shared-domain flag are stored before the code is
						// checked, so a non-zero code still overwrites them.
						signUpAccountStatus = sResult.signUpAccountStatus;
						accountId = sResult.SignUpAccountId;
						IsSharedDomain = sResult.IsSharedDomain;

						if (sResult.code == 0) {
							// With code 0 and any status other than Verifying, only the fields
							// above change. The loading view is dismissed.
							if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying) {
								// A non-shared Verifying account gets a verification email: the
								// account name is saved, RegisterEmailActivity opens with the
								// portal URL, and this screen finishes.
								if (!IsSharedDomain) {
									// 发邮件
									if (!TextUtils.isEmpty(email)) {
									    LoginConfiguration.setAccountName(RegisterActivity.this, email);
									    Intent intentUpdateName = new Intent();
									    intentUpdateName.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
									    intentUpdateName.putExtra("behavior_status", LookupFragment.updateAccountName);
									    sendBroadcast(intentUpdateName);
									}
									Intent intent = new Intent(RegisterActivity.this, RegisterEmailActivity.class);
									intent.putExtra("Email", email);
									intent.putExtra("WebMailPortalUrl", sResult.webMailPortalUrl);
									intent.putExtra("isRegisterOk", isRegisterOk);
									startActivity(intent);
									LoadingView.dismiss();
									RegisterActivity.this.finish();
								} else {
									// 加入团队
									if(corporation != null){
										joinCorporation();
									}else{
										// 随便看看
										tvActivateOk.setText(R.string.register_account_success);
										tvActivateOk.setVisibility(View.VISIBLE);
										btCommit.setText(R.string.register_togo_login);
										btCommit.setVisibility(View.VISIBLE);
										// Setting WaitingForApproval sends the next commit tap to
										// onCallback, which leaves the screen.
										signUpAccountStatus = SignUpAccountStatus.SignUpAccountStatusWaitingForApproval;
										LoadingView.dismiss();
									}
									
								}
							} else {
								LoadingView.dismiss();
							}
						} else {
							LoadingView.dismiss();
							Toast.makeText(RegisterActivity.this, R.string.register_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
				});
	}

	/**
	 * Sends StartVerification with the email, password and name, and handles the result with a
	 * plain HttpEngineCallback. Code 0 with status Verifying follows the same branches as
	 * createEmailAccount.
	 */
	private void registerEmail(final String email, final String passWord, final String name) {
		final StartVerification sVerification = new StartVerification(email, passWord, name);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(sVerification, 3, true,new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				StartVerificationResult sResult = ((StartVerification) item).getOutput();
				// Only the status and the shared-domain flag are copied here; accountId keeps the
				// value from the last check, and joinCorporation uses that value.
				signUpAccountStatus = sResult.signUpAccountStatus;
				IsSharedDomain = sResult.IsSharedDomain;

				if(sResult.code == 0) {
					if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying) {
						if (!IsSharedDomain) {
							// 发邮件
							Intent intent = new Intent(RegisterActivity.this, RegisterEmailActivity.class);
							intent.putExtra("Email", email);
							intent.putExtra("WebMailPortalUrl", sResult.webMailPortalUrl);
							intent.putExtra("isRegisterOk", isRegisterOk);
							startActivity(intent);
							LoadingView.dismiss();
							RegisterActivity.this.finish();
						} else {
							// 加入团队
							if(corporation != null){
								joinCorporation();
							}else{
								// 随便看看
								tvActivateOk.setText(R.string.register_activate_login);
								tvActivateOk.setVisibility(View.VISIBLE);
								btCommit.setText(R.string.register_togo_login);
								btCommit.setVisibility(View.VISIBLE);
								signUpAccountStatus = SignUpAccountStatus.SignUpAccountStatusWaitingForApproval;
								LoadingView.dismiss();
							}
						}
					}
				} else if(sResult.code == -1) {
					tvActivateOk.setText(R.string.register_activate_login);
					tvActivateOk.setVisibility(View.VISIBLE);
					btCommit.setText(R.string.register_togo_login);
					btCommit.setVisibility(View.VISIBLE);
					signUpAccountStatus = SignUpAccountStatus.SignUpAccountStatusWaitingForApproval;
					LoadingView.dismiss();
				} 
			}
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A network failure reveals the password block and commit button again, so the
				// user can resubmit.
				passWordVisible();
				LoadingView.dismiss();
				Toast.makeText(RegisterActivity.this, R.string.network_disable,Toast.LENGTH_SHORT)
				.show();
			}
		});
	}
	
	/**
	 * Requests that the stored accountId join corporation.id. It needs corporation to be non-null,
	 * and each caller checks that first.
	 */
	private void joinCorporation(){
		final JoinCorporation join = new JoinCorporation(corporation.id,accountId);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(join, 3, true,new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				((JoinCorporation) item).getOutput();
				// Success and failure both end in the same go-to-login state with status
				// WaitingForApproval, so the user can go on either way.
				tvActivateOk.setText(R.string.register_activate_login);
				tvActivateOk.setVisibility(View.VISIBLE);
				btCommit.setText(R.string.register_togo_login);
				btCommit.setVisibility(View.VISIBLE);
				signUpAccountStatus = SignUpAccountStatus.SignUpAccountStatusWaitingForApproval;
				LoadingView.dismiss();
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				// 随便看看
				tvActivateOk.setText(R.string.register_activate_login);
				tvActivateOk.setVisibility(View.VISIBLE);
				btCommit.setText(R.string.register_togo_login);
				btCommit.setVisibility(View.VISIBLE);
				signUpAccountStatus = SignUpAccountStatus.SignUpAccountStatusWaitingForApproval;
			}
		});
	}

	/**
	 * 切换回默认输入界面，重新输入注册信息
	 */
	public void judgeEmailView() {
		// tvJudge is greyed and disabled, so the address cannot be checked again until an edit to
		// the email resets the form.
		btCommit.setText(R.string.register);
		llPassword.setVisibility(View.VISIBLE);
		tvJudge.setTextColor(Color.GRAY);
		btCommit.setVisibility(View.VISIBLE);
		tvJudge.setEnabled(false);
	}
	
    /**
     * 判断用户账号类型，判断用户输入的用户名是不是o365邮箱，是的话做逻辑处理
     * 
     * @param accountName
     *            用户名
     */
    public void detectEmail(final String accountName, final boolean isNeedCorrectMailAddress) {
    	// Classifies the address with DetectAccount on the global engine; the other requests in
    	// this class use the register engine.
    	LoadingView.show(this, this, R.string.register_judge_email_info);
        DetectAccount detectAccount = new DetectAccount(accountName);
        CollaborationHeart.getGlobalEngineInstance().invokeAsync(detectAccount, 3,true,
                new HttpEngineHandleStatusCallBack(this, RequestType.Operation, true) {
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        DetectAccount.Result result = ((DetectAccount) item).getOutput();
                        if (result.code == 0L) {
                            // "GlobalO365" and "ChinaO365" show the O365 login panel with
                            // region-specific text.
                            if ("GlobalO365".equals(result.AccountDetectionResult)) {
                            	LoadingView.dismiss();
                                o365LoginPrompt.setText(R.string.register_activate_o365_global_login);
                                o365Rl.setVisibility(View.VISIBLE);
                                o365LoginText.setText(R.string.dialog_detect_account_global);
                                tv_hint.setVisibility(View.GONE);
                            } else if ("ChinaO365".equals(result.AccountDetectionResult)) {
                            	LoadingView.dismiss();
                                o365LoginPrompt.setText(R.string.register_activate_o365_china_login);
                                o365Rl.setVisibility(View.VISIBLE);
                                o365LoginText.setText(R.string.dialog_detect_account_china);
                                tv_hint.setVisibility(View.GONE);
                            } else if("GlobalO365OrCorporationDomainMail".equals(result.AccountDetectionResult)){
                            	LoadingView.dismiss();
                            	tvActivateOk.setText(R.string.register_activate_login);
                            	tvActivateOk.setVisibility(View.VISIBLE);
                            	btCommit.setVisibility(View.VISIBLE);
                            	btCommit.setText(R.string.register_togo_login);
                            	tv_hint.setVisibility(View.GONE);
                            	
                            }else if("ChinaO365OrCorporationDomainMail".equals(result.AccountDetectionResult)){
                            	LoadingView.dismiss();
                            	tvActivateOk.setText(R.string.register_activate_login);
                            	tvActivateOk.setVisibility(View.VISIBLE);
                            	btCommit.setVisibility(View.VISIBLE);
                            	btCommit.setText(R.string.register_togo_login);
                            	tv_hint.setVisibility(View.GONE);
                            	
                            }else {
                                verifyEmail(accountName,isNeedCorrectMailAddress);
                            }
                            // Set for every code-0 result, including the verifyEmail branch, so a
                            // later edit to the email resets the form.
                            isJudge = true;
                            
                        } else {
                        	// A non-zero code leaves isJudge unchanged and shows only a toast.
                        	Toast.makeText(RegisterActivity.this, R.string.operation_http_error,Toast.LENGTH_SHORT).show();
                        	LoadingView.dismiss();
                        }
                    }

                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    	LoadingView.dismiss();
                    }
                });
    }
    
	/**
	 * Checks the account status for the address, sending 1, the email, the correction flag, and
	 * the corporation id or Guid.empty when no corporation was passed in.
	 */
	public void verifyEmail(final String stEmail,final boolean isNeedCorrectedMailAddressSvr) {
		// setText fires the email TextWatcher, which resets the form only if isJudge is already
		// true.
		etEmail.setText(stEmail);
		o365Rl.setVisibility(View.GONE);
		final CheckAccountStatus sAccountStatus = new CheckAccountStatus(1,stEmail,isNeedCorrectedMailAddressSvr, corporation == null ? Guid.empty : corporation.id);
		CollaborationHeart.getRegisterGlobalEngine().invokeAsync(sAccountStatus, 3,true,
				new HttpEngineHandleStatusCallBack(RegisterActivity.this, RequestType.Operation, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						final CheckAccountStatusResult sResult = ((CheckAccountStatus) item).getOutput();
						// 提示不能加入团队时跳出，不切换界面
						view : if(sResult.code == 0) {
							signUpAccountStatus = sResult.SignUpAccountStatus;
							accountId = sResult.SignUpAccountId;
							IsSharedDomain = sResult.IsSharedDomain;
							if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist) {
								//如果是分享域，则可以直接注册；否则弹出提示
								if(sResult.IsSharedDomain){
									btCommit.setText(R.string.register);
									llPassword.setVisibility(View.VISIBLE);
									tv_hint.setVisibility(View.GONE);
								}else{
									// A domain mismatch matters only when a corporation was passed
									// in; without one, a non-shared domain may still register.
									if(corporation!= null && !sResult.EmailDomainBelongToCorporation){
										//非分享域，且corporation的邮箱后缀不与email的后缀相同，不能通过邮件注册加入团队
										showToast(R.string.not_shared_domain_cannot_scan_joing);
										break view;
									}else{
										btCommit.setText(R.string.register);
										llPassword.setVisibility(View.VISIBLE);
										tv_hint.setVisibility(View.GONE);
									}
								}
							} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying) {
								if(sResult.IsSharedDomain){
									if(corporation != null){
										// 加入团队
										joinCorporation();
									}else{
										// 随便看看
										tvActivateOk.setText(R.string.register_activate_login_add_company);
										tvActivateOk.setVisibility(View.VISIBLE);
										btCommit.setText(R.string.register_add_corporation);
										tv_hint.setVisibility(View.GONE);
									}
								}else{
									//非分享域
									if(corporation!= null && !sResult.EmailDomainBelongToCorporation){
										//非分享域，且corporation的邮箱后缀不与email的后缀相同，不能通过邮件注册加入团队
										showToast(R.string.not_shared_domain_cannot_scan_joing);
										break view;
									}else{
										// A non-shared Verifying account shows the activation
										// block and turns commit into resend, which onClick maps
										// to sendEmail.
										btCommit.setText(R.string.register_send_anew_email);
										llActivate.setVisibility(View.VISIBLE);
										tv_hint.setVisibility(View.GONE);
									}
								}
							} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerified) {
								if(sResult.IsSharedDomain){
									if(corporation != null){
										// 加入我团队
										joinCorporation();
									}else{
										// 随便看看
										tvActivateOk.setText(R.string.register_activate_login_add_company);
										tvActivateOk.setVisibility(View.VISIBLE);
										btCommit.setText(R.string.register_add_corporation);
										tv_hint.setVisibility(View.GONE);
									}
								}else{
									//非分享域
									if(corporation != null ){
										if(sResult.EmailDomainBelongToCorporation){
											//非分享域，且corporation的邮箱后缀与email的后缀相同，通过邮件注册可加入团队
											joinCorporation();
										}else{
											//非分享域，且corporation的邮箱后缀不与email的后缀相同，不能通过邮件注册加入团队
											showToast(R.string.not_shared_domain_cannot_scan_joing);
											break view;
										}
										
									}else {
										// 随便看看
										tvActivateOk.setText(R.string.register_activate_login_add_company);
										tvActivateOk.setVisibility(View.VISIBLE);
										btCommit.setText(R.string.register_add_corporation);
										tv_hint.setVisibility(View.GONE);
									}
								}
							} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusWaitingForApproval) {
								// An account waiting for approval is offered only the way back to
								// login, which onClick routes to onCallback.
								tvActivateOk.setText(R.string.not_legal_account_waiting_approval_simple);
								tvActivateOk.setVisibility(View.VISIBLE);
								btCommit.setText(R.string.register_togo_login);
								tv_hint.setVisibility(View.GONE);
							} else if (signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusAssociatedCorporation) {
								// 随便看看
								tvActivateOk.setText(R.string.register_activate_login);
								tvActivateOk.setVisibility(View.VISIBLE);
								btCommit.setText(R.string.register_togo_login);
								tv_hint.setVisibility(View.GONE);

							}
							// Shared tail for code 0: commit is shown, and tvJudge is greyed and
							// disabled so the same address cannot be checked again until it is
							// edited.
							tv_hint.setVisibility(View.GONE);
							tvJudge.setTextColor(Color.GRAY);
							btCommit.setVisibility(View.VISIBLE);
							tvJudge.setEnabled(false);
						} else if (sResult.code == -10) {
							Toast.makeText(RegisterActivity.this, R.string.register_email_format_wrong,
									Toast.LENGTH_SHORT).show();
							LoadingView.dismiss();
						} else if (sResult.code == -403) {
                            Toast.makeText(RegisterActivity.this, R.string.register_email_expired, Toast.LENGTH_SHORT)
                                    .show();
                            LoadingView.dismiss();
						}
						// Set for every response, then cleared for code -1, where the server
						// suggests a corrected address.
						isJudge = true;
						// Fills dialog_register_content with the typed address and
						// sResult.CorrectedMailAddress, then offers correct-and-commit or
						// ignore-and-commit.
						if(-1 == sResult.code){
							isJudge = false;
							String stringFormat = getResources().getString(R.string.dialog_register_content);
							showAlertDialogWithListener(RegisterActivity.this,
									String.format(stringFormat,etEmail.getText().toString(),
											sResult.CorrectedMailAddress),
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (DialogInterface.BUTTON_POSITIVE == which) {
												// isJudge is false here, so the TextWatcher does not
												// reset the form. tvJudge is still enabled because
												// code -1 skipped the tail that disables it.
												etEmail.setText(sResult.CorrectedMailAddress);
												tvJudge.performClick();
											}else if(DialogInterface.BUTTON_NEGATIVE == which) {
												isNeedCorrectMailAddress = true;
											}else if (DialogInterface.BUTTON_NEUTRAL == which) {
												// The flag stays false for later checks in this
												// activity unless the negative branch sets it back.
												isNeedCorrectMailAddress = false;
												tvJudge.performClick();
											}
										}
									});
						}
						// Runs for every response code, so no path leaves the loading view on
						// screen.
						LoadingView.dismiss();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
				});

	}

	/**
	 * The AlertDialog with Listener for onClick Action.
	 * @param mContext the context object.
	 * @param content  the message to show.
	 * @param listener the response for ignore and correct.
	 */
	public void showAlertDialogWithListener(
			Context mContext,String content,DialogInterface.OnClickListener listener) {
		// Adds only a neutral (ignore and commit) and a positive (correct and commit) button. Both
		// report to the same listener, which tells them apart by the which argument.
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setTitle(R.string.dialog_register_title);
		alertDialog.setMessage(content);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				mContext.getResources().getString(R.string.dialog_register_ignore_and_commit),
				listener);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				mContext.getResources().getString(R.string.dialog_register_correct_and_commit),
				listener);
		alertDialog.show();
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back path: logs the back event, saves any non-empty email text as the account name with an
	 * updateAccountName broadcast, hides the keyboard, and finishes.
	 */
	public void onCallback() {
		MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Back));
		// 更新用户名
		if (!TextUtils.isEmpty(etEmail.getText().toString())) {
			LoginConfiguration.setAccountName(this, etEmail.getText().toString());
			Intent intent = new Intent();
			intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
			intent.putExtra("behavior_status", LookupFragment.updateAccountName);
			sendBroadcast(intent);
		}
		KeyboardManager.hideKeyboard(mContext);
		this.finish();
	}
	
	/**
	 * Same steps as onCallback, except that the broadcast carries updateAccountNameAndGoO365Login.
	 */
	public void onO365CallBack() {
		MobclickAgent.onEvent(RegisterActivity.this, getString(R.string.Register_Email_Back));

		// 更新用户名
		if (!TextUtils.isEmpty(etEmail.getText().toString())) {
			LoginConfiguration.setAccountName(this, etEmail.getText().toString());
			Intent intent = new Intent();
			intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
			intent.putExtra("behavior_status", LookupFragment.updateAccountNameAndGoO365Login);
			sendBroadcast(intent);
		}
		KeyboardManager.hideKeyboard(mContext);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs onCallback, which finishes the activity, and the event is still passed
		// to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCallback();
		}
		return super.onKeyDown(keyCode, event);
	}
}
