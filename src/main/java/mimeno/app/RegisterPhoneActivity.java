/*
 * Runs a two-stage phone sign-up screen. In the first stage the user enters a phone number and
 * asks for a code. verifyPhone checks the account status first, then either sends the code through
 * getVerification, which starts a 60-second resend countdown on timeHandler, or checks the entered
 * code through checkCode. Once the code is accepted, registerOrPassword turns false and the layout
 * switches to name and password. Commit then posts UpdateSignUpAccount and, if a corporation came
 * in the intent, JoinCorporation. Finally it stores the account name, sends a broadcast and opens
 * the success screen, carrying signUpAccountId, inputPhone and name across these async callbacks.
 */
package mimeno.app;

import android.common.FormatValidation;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.login.CheckAccountStatus;
import mimeno.app.login.CheckVerification;
import mimeno.app.login.JoinCorporation;
import mimeno.app.login.SendVerification;
import mimeno.app.login.SignUpAccountStatus;
import mimeno.app.login.UpdateSignUpAccount;
import mimeno.common.entity.RegisterCorporation;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.SwitchButtonEye;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Seconds left on the resend countdown. It is 0 when no countdown runs, and phoneInputListener
	 * only re-enables the send button at 0. getVerification sets it to 60.
	 */
	private int time = 0;
	private Button sendVerification;
	private Handler timeHandler;
	private RelativeLayout passwordLL;
	private LinearLayout phoneLL, verificationLL, nameLL, changeRegister;
	private EditText phoneInput, verificationInput, nameInput, passwordInput;
	/**
	 * Filled from a successful status check in verifyPhone. Its value picks whether the flow goes
	 * on or stops with "already registered".
	 */
	private SignUpAccountStatus signUpAccountStatus;
	private SwitchButtonEye switchButton;
	private boolean IsSharedDomain;
	/**
	 * signUpAccountId comes from the status check and is replaced by the send-code result, then
	 * goes to CheckVerification, UpdateSignUpAccount, JoinCorporation and the success screen.
	 * verificationStr is the raw code waiting for a check; verification holds it only after the
	 * server accepts it. inputPhone is the normalized phone taken at code-check time.
	 */
	private String signUpAccountId, verification, verificationStr, inputPhone, name;
	private Button commit;
	/**
	 * True while the code stage is shown and decides what the commit button does. checkCode sets
	 * it to false once the server accepts the code.
	 */
	private boolean registerOrPassword = true;
	private AbTitleBar abTitleBar;
	private TextView passwordPrompt, goEmailRegister;
	/**
	 * Optional corporation from the launching intent, and it may be null. When present, its fields
	 * are added to the sign-up request and joinCorporation runs afterwards. It is also passed on
	 * when switching to email registration.
	 */
	private RegisterCorporation corporation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views. timeHandler is only used
		// after a code is sent, so initHandler can come last.
		setAbContentView(R.layout.activity_register_phone);
		initActionBar();
		initView();
		initHandler();
	}
	
	private void initActionBar() { 
		abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.btn_register_close_selector);
		abTitleBar.setTitleText(R.string.phone_register_account);
        abTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
        abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
        abTitleBar.setTextTitleCenter();
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        // The logo works as a close button and opens the same give-up dialog as the back key.
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onCallback();
			}});    
        abTitleBar.clearRightView();
	}
	
	private void initView() {
		changeRegister = (LinearLayout) findViewById(R.id.change_register);
		passwordPrompt = (TextView) findViewById(R.id.password_prompt);
		phoneLL = (LinearLayout) findViewById(R.id.phone_ll);
		phoneInput = (EditText) findViewById(R.id.register_phone);
		verificationLL = (LinearLayout) findViewById(R.id.verification_ll);
		verificationInput = (EditText) findViewById(R.id.register_verification);
		sendVerification = (Button) findViewById(R.id.send_verification);
		nameLL = (LinearLayout) findViewById(R.id.name_ll);
		nameInput = (EditText) findViewById(R.id.register_name);
		passwordLL = (RelativeLayout) findViewById(R.id.password_ll);
		passwordInput = (EditText) findViewById(R.id.register_password);
		switchButton = (SwitchButtonEye) findViewById(R.id.switchButton);
		// Ties the eye switch to the password field. Starting unchecked gives the switch a known
		// initial state.
		switchButton.setChangeText(passwordInput);
		switchButton.setChecked(false);
		commit = (Button) findViewById(R.id.register_email_commit);
		phoneInput.addTextChangedListener(phoneInputListener);
		verificationInput.addTextChangedListener(verificationListener);
		nameInput.addTextChangedListener(nameAndPasswordInputListener);
		passwordInput.addTextChangedListener(nameAndPasswordInputListener);
		goEmailRegister = (TextView) findViewById(R.id.go_email_register);
		goEmailRegister.setOnClickListener(this);
		sendVerification.setOnClickListener(this);
		commit.setOnClickListener(this);
		// Both buttons start unclickable. The text watchers enable them as the fields fill in.
		commit.setClickable(false);
		sendVerification.setClickable(false);
		String phone = getIntent().getStringExtra("phone");
		// setText fires phoneInputListener. With a prefilled number and time still 0, the send
		// button becomes clickable at once.
		if(!TextUtils.isEmpty(phone)){
			phoneInput.setText(phone);
		}
		corporation = getIntent().getParcelableExtra("corporation");
	}

	// Counts the resend delay down once per second
	private void initHandler() {
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The count is decremented before it is shown. getVerification sets time to 60 and
				// posts the first message right away, so the label reads 59, 58 … 1 at one-second
				// steps. When the count reaches 0 the else branch restores the button and no
				// further message is scheduled, leaving time at 0.
				time--;
				if (time > 0) {
					sendVerification.setText(getString(R.string.register_resend_verification_text, time));
					timeHandler.sendEmptyMessageDelayed(1, 1000);
				} else {
					sendVerification.setClickable(true);
					sendVerification.setText(getString(R.string.register_send_verification_text));
					sendVerification.setTextColor(getResources().getColor(R.color.blue_text_color));
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_verification:
			// getPhoneNumber returns an empty string for input it cannot read as a phone number,
			// so emptiness here means a bad format.
			String inputPhones = FormatValidation.getPhoneNumber(phoneInput.getText().toString(), true);
			if(TextUtils.isEmpty(inputPhones)){
				showToast(R.string.register_phone_format_wrong);
			}else{
				verifyPhone(inputPhones, true);
			}
			break;
		case R.id.register_email_commit:
			// The keyboard is hidden before either stage's request starts.
			KeyboardManager.hideKeyboard(mContext);
			if(registerOrPassword){
				checkVerification();
			}else{
				registerPasswordAndName();
			}
			break;
		case R.id.go_email_register:
			// Switches to email registration and finishes this screen, passing the corporation
			// along only if one was given.
			Intent intent = new Intent(RegisterPhoneActivity.this, RegisterActivity.class);
			if(corporation != null){
				intent.putExtra("corporation", corporation);
			}
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * A status check runs before both sending and verifying, so signUpAccountId is fresh.
	 * sendOrVerify=true sends a code, false checks the entered code.
	 */
	public void verifyPhone(final String phone, final boolean sendOrVerify) {
		// The loading view stays up through the whole chain. For NotExist and Verifying it is not
		// dismissed here but by the callbacks of getVerification or checkCode.
		LoadingView.show(this, this, R.string.register_judge_email_info);
		// The 10 is the same value that registerPasswordAndName writes as AccountType.
		CheckAccountStatus checkAccountStatus = new CheckAccountStatus(10, phone, false);
		CollaborationHeart
				.getRegisterGlobalEngine()
				.invokeAsync(
						checkAccountStatus,
						3,
						true,
						new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
								true) {

							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) { 
								CheckAccountStatus.CheckAccountStatusResult result = ((CheckAccountStatus) item).getOutput();
								if(result.code == 0){
									signUpAccountStatus = result.SignUpAccountStatus;
									IsSharedDomain = result.IsSharedDomain;
									signUpAccountId = result.SignUpAccountId;
									// Only an account that does not exist yet or is still being
									// verified may get or check a code. Verified,
									// waiting-for-approval and corporation-linked accounts are
									// told to log in instead.
									if(signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusNotExist || signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerifying){
										if(sendOrVerify){
											getVerification(phone);
										}else{
											checkCode();
										}
									}else if(signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusVerified || signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusWaitingForApproval || signUpAccountStatus == SignUpAccountStatus.SignUpAccountStatusAssociatedCorporation){
										Toast.makeText(RegisterPhoneActivity.this, R.string.account_already_register_please_login, Toast.LENGTH_SHORT).show();
										LoadingView.dismiss();
									}
								}else if(result.code == -20){
									Toast.makeText(RegisterPhoneActivity.this, R.string.register_phone_format_wrong, Toast.LENGTH_SHORT).show();
									LoadingView.dismiss();
								}else if(result.code == -403){
									Toast.makeText(RegisterPhoneActivity.this, R.string.account_already_register_please_login, Toast.LENGTH_SHORT).show();
									LoadingView.dismiss();
								}
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
							}
						});
	}

	private void getVerification(String phone) {
		// Uses the signUpAccountId that the status check just stored. A successful result replaces
		// it.
		SendVerification sendVerificationInvokeItem = new SendVerification(phone, signUpAccountId);
		CollaborationHeart
				.getRegisterGlobalEngine()
				.invokeAsync(
						sendVerificationInvokeItem,
						3,
						true,
						new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
								true) {

							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
								SendVerification.SendVerificationResult result = ((SendVerification) item).getOutput();
								if (result.code == 0) {
									showToast(R.string.virification_already_send);
									signUpAccountId = result.SignUpAccountId;
									// Starts the countdown and greys out the send button. The
									// handler turns it back on when the count runs out.
									time = 60;
									timeHandler.sendEmptyMessage(1);
									sendVerification.setClickable(false);
									sendVerification.setTextColor(getResources().getColor(R.color.prompt_hint_color)); 
								}else if(result.code == -1 || result.code == -3){
									showToast(R.string.register_send_verification_error);
								}else if(result.code == -2){
									showToast(R.string.account_already_register_please_login);
								}else{
									showToast(R.string.register_send_verification_error);
								}
								// Dismissed after every result code, which ends the chain that
								// verifyPhone began.
								LoadingView.dismiss();
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
							}
						});
	}

	private void checkVerification() {
		// Stored in the field so the later sign-up request uses the number that was verified. The
		// phone row is hidden in the second stage.
		inputPhone = FormatValidation.getPhoneNumber(phoneInput.getText().toString(), true);
		if(TextUtils.isEmpty(inputPhone)){
			showToast(R.string.register_phone_format_wrong);
			return;
		}
		// Kept in a field because checkCode runs later, from the async status callback, and reads
		// it from there.
		verificationStr = verificationInput.getText().toString();
		if (TextUtils.isEmpty(verificationStr)) {
			showToast(R.string.register_input_verification_text);
			return;
		}
		// The code is checked only after a fresh status check (sendOrVerify=false), which then
		// calls checkCode with the updated signUpAccountId.
		verifyPhone(inputPhone, false);
	}

	private void checkCode(){
		CheckVerification checkVerification = new CheckVerification(signUpAccountId, verificationStr);
		CollaborationHeart
				.getRegisterGlobalEngine()
				.invokeAsync(
						checkVerification,
						3,
						true,
						new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
								true) {

							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
								CheckVerification.CheckVerificationResult result = ((CheckVerification) item).getOutput();
								// On success the accepted code is copied into verification, which
								// becomes the VerificationCode sent at sign-up. registerOrPassword
								// is cleared before the layout switch so the second branch is
								// chosen.
								if (result.code == 0) {
									verification = verificationStr;
									registerOrPassword = false;
									changeLayoutRegisterOrPass();
								}else if(result.code == -1){
									showToast(R.string.account_not_exist);
								}else if(result.code == -2){
									showToast(R.string.input_verification_empire);
								}else if(result.code == -3){
									showToast(R.string.input_verification_error);
								}else{
									showToast(R.string.input_verification_error);
								}
								LoadingView.dismiss();
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
							}
						});
	}

	private void registerPasswordAndName(){
		String passWord = passwordInput.getText().toString();
		// The name is trimmed but the password is not, so spaces count toward the 6 to 20 limit.
		// For example, "abc   " (6 characters) passes, while "abcde" (5) fails.
		name = nameInput.getText().toString().trim();
		if(TextUtils.isEmpty(passWord)){
			showToast(R.string.register_input_pd);
			return;
		}
		if(TextUtils.isEmpty(name)){
			showToast(R.string.register_input_name);
			return;
		}
		// A password out of range is cleared and explained in a dialog, and no request is sent. A
		// 21-character password fails just as a 5-character one does.
		if(!(passWord.length() <= 20 && passWord.length() >= 6)){
			passwordInput.setText("");
			DialogUtility.showSingleButtonDialog(this, getString(R.string.register_password_length), getString(R.string.register_iknow));
			return;
		}
		LoadingView.show(RegisterPhoneActivity.this, this, R.string.register_judge_email_info);
		// Builds the JSON body of the sign-up update. The corporation fields are written only when
		// a corporation was passed in.
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("VerificationCode").value(verification);
		jsonWriter.name("AccountType").value(10L);
		jsonWriter.name("AccountName").value(inputPhone);
		jsonWriter.name("UserName").value(name);
		jsonWriter.name("AccountPassword").value(passWord);
		if(corporation != null){
			jsonWriter.name("CorporationId").value(corporation.id);
			jsonWriter.name("CorporationName").value(corporation.name);
			jsonWriter.name("CorporationKind").value(corporation.kind);
			jsonWriter.name("CorporationAlias").value(corporation.alias);
			jsonWriter.name("CorporationScope").value(corporation.scope);
			jsonWriter.name("CorporationIndustry").value(corporation.industry);
			jsonWriter.name("CorporationWebsite").value(corporation.website);
			jsonWriter.name("CorporationContacts").value(corporation.contacts);
			jsonWriter.name("CorporationPhoneNumber").value(corporation.phoneNumber);
		}
		jsonWriter.endObject();
		UpdateSignUpAccount updateSignUpAccount = new UpdateSignUpAccount(jsonWriter,signUpAccountId);
		CollaborationHeart
				.getRegisterGlobalEngine()
				.invokeAsync(
						updateSignUpAccount,
						3,
						true,
						new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation,
								true) { 
							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
								UpdateSignUpAccount.UpdateSignUpAccountResult result = ((UpdateSignUpAccount) item).getOutput();
								// With no corporation the flow ends here. With one, the loading
								// view stays up and joinCorporation finishes the flow.
								if (result.code == 0) {
									if(corporation == null){
										LoadingView.dismiss();
										// Saves the phone as the account name and broadcasts
										// updateAccountName, so receivers of
										// LookupFragment.BEHAVIOR_RECEIVER_TAG can pick up the new
										// name.
										LoginConfiguration.setAccountName(RegisterPhoneActivity.this, inputPhone);
										Intent intentUpdate = new Intent();
										intentUpdate.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
										intentUpdate.putExtra("behavior_status", LookupFragment.updateAccountName);
										sendBroadcast(intentUpdate);

										Intent intent = new Intent(RegisterPhoneActivity.this, RegisterPhoneSuccessActivity.class);
										intent.putExtra("accountName", inputPhone);
										intent.putExtra("signUpAccountId", signUpAccountId);
										intent.putExtra("userName", name);
										startActivity(intent); 
										finish();
									}else{
										joinCorporation();
									}
								}else if(result.code == -2){
									showToast(R.string.account_already_register_please_login);
									LoadingView.dismiss();
								}else if(result.code == -4){ 
									showToast(R.string.register_phone_format_wrong);
									LoadingView.dismiss();
								} else {
									showToast(R.string.register_failed);
									LoadingView.dismiss();
								}
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
							}
						});
	}

	private void joinCorporation(){
		// Uses a plain HttpEngineCallback. The success and failure handlers run the same steps, so
		// the success screen opens with isJoinCompany true however the join request ends.
		JoinCorporation joinCorporation = new JoinCorporation(corporation.id, signUpAccountId);
		CollaborationHeart
				.getRegisterGlobalEngine()
				.invokeAsync(
						joinCorporation,
						3,
						true,
						new HttpEngineCallback() {
							
							@Override
							public void handleSuccess(HttpInvokeItem item, boolean isCache) {
								((JoinCorporation) item).getOutput();
								LoadingView.dismiss();
								LoginConfiguration.setAccountName(RegisterPhoneActivity.this, inputPhone);
								Intent intentUpdate = new Intent();
								intentUpdate.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
								intentUpdate.putExtra("behavior_status", LookupFragment.updateAccountName);
								sendBroadcast(intentUpdate);

								Intent intent = new Intent(RegisterPhoneActivity.this, RegisterPhoneSuccessActivity.class);
								intent.putExtra("accountName", inputPhone);
								intent.putExtra("signUpAccountId", signUpAccountId);
								intent.putExtra("isJoinCompany", true);
								intent.putExtra("userName", name);
								startActivity(intent); 
								finish();
							}
							
							@Override
							public void handleFailure(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
								// Same account-name save, broadcast and navigation as the success
								// handler, so a failed join still finishes registration from this
								// screen's side.
								LoginConfiguration.setAccountName(RegisterPhoneActivity.this, inputPhone);
								Intent intentUpdate = new Intent();
								intentUpdate.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
								intentUpdate.putExtra("behavior_status", LookupFragment.updateAccountName);
								sendBroadcast(intentUpdate);

								Intent intent = new Intent(RegisterPhoneActivity.this, RegisterPhoneSuccessActivity.class);
								intent.putExtra("accountName", inputPhone);
								intent.putExtra("signUpAccountId", signUpAccountId);
								intent.putExtra("isJoinCompany", true);
								intent.putExtra("userName", name);
								startActivity(intent); 
								finish();
							}
						});
	}
	
	/**
	 * Both branches reset commit to unclickable and grey. The watchers for the newly shown fields
	 * must enable it again once there is input.
	 */
	private void changeLayoutRegisterOrPass(){
		if(registerOrPassword){
			abTitleBar.setTitleText(R.string.phone_register_account);
			phoneLL.setVisibility(View.VISIBLE);
			verificationLL.setVisibility(View.VISIBLE); 
			passwordLL.setVisibility(View.GONE);
			nameLL.setVisibility(View.GONE);
			passwordPrompt.setVisibility(View.GONE);
			commit.setText(getString(R.string.apply_to_try_register));
			commit.setClickable(false);
			commit.setBackgroundResource(R.drawable.phone_button_unableclick);
			changeRegister.setVisibility(View.VISIBLE);
		}else{
			// The phone row is hidden, not cleared. phoneInput keeps its text, which onCallback
			// can still read in this stage.
			abTitleBar.setTitleText(R.string.phone_register_account_name_pwd);
			phoneLL.setVisibility(View.GONE);
			verificationLL.setVisibility(View.GONE); 
			passwordLL.setVisibility(View.VISIBLE);
			nameLL.setVisibility(View.VISIBLE);
			passwordPrompt.setVisibility(View.VISIBLE);
			commit.setText(getString(R.string.register));
			commit.setClickable(false);
			commit.setBackgroundResource(R.drawable.phone_button_unableclick);
			changeRegister.setVisibility(View.GONE);
		}
	}

	TextWatcher phoneInputListener = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty phone disables both commit and send. A non-empty phone only enables send,
			// never commit; commit follows the verification field.
			if (TextUtils.isEmpty(s)) { 
				commit.setClickable(false);
				commit.setBackgroundResource(R.drawable.phone_button_unableclick);
				sendVerification.setClickable(false);
				sendVerification.setTextColor(getResources().getColor(R.color.prompt_hint_color));
			} else {
				// During a countdown (time > 0) typing leaves send disabled. For example, at time
				// 30 it stays grey until the handler brings time to 0.
				if(time == 0){
					sendVerification.setClickable(true);
					sendVerification.setTextColor(getResources().getColor(R.color.blue_text_color));
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	TextWatcher verificationListener = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Commit follows only whether a code has been typed. Phone format and code validity
			// are checked when it is pressed.
			if (TextUtils.isEmpty(s)) {
				commit.setClickable(false);
				commit.setBackgroundResource(R.drawable.phone_button_unableclick);
			} else {
				commit.setClickable(true);
				commit.setBackgroundResource(R.drawable.phone_register_btn_selector);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Shared by the name and password fields. Every change rereads both fields, so commit is
	 * enabled only when both are non-empty after trimming.
	 */
	TextWatcher nameAndPasswordInputListener = new TextWatcher() { 
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A password of only spaces counts as empty here, though registerPasswordAndName
			// checks the untrimmed length. This local name shadows the name field.
			String passWord = passwordInput.getText().toString().trim();
			String name = nameInput.getText().toString().trim();
			if (TextUtils.isEmpty(passWord) || TextUtils.isEmpty(name)) {
				commit.setClickable(false);
				commit.setBackgroundResource(R.drawable.phone_button_unableclick);
			} else {
				commit.setClickable(true);
				commit.setBackgroundResource(R.drawable.phone_register_btn_selector);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public void onCallback() {		
        // Asks before leaving. The positive choice may save the typed phone and then finishes; any
        // choice dismisses the dialog.
        DialogUtility.showPositiveNegativeAlertDialogWithListener(this, R.string.give_up_register, R.string.give_up_yes, R.string.give_up_no, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                        	// Reads the live phone field, not the inputPhone field. A valid number
                        	// is saved and broadcast as the account name before the screen closes.
                        	String inputPhone = FormatValidation.getPhoneNumber(phoneInput.getText().toString(), true);
                    		if(!TextUtils.isEmpty(inputPhone)){
                    			LoginConfiguration.setAccountName(RegisterPhoneActivity.this, inputPhone);
                    		 	Intent intent = new Intent();
                    			intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
                    		 	intent.putExtra("behavior_status", LookupFragment.updateAccountName);
                    			sendBroadcast(intent);
                    		}
                    		KeyboardManager.hideKeyboard(mContext);
                		 	finish();
                        }
                        dialog.dismiss();
                    }
        });
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back shows the give-up dialog and consumes the event, so only the dialog closes the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){ 
			onCallback(); 
			return true;
        }
        // Keys other than back get the default activity handling.
        return super.onKeyDown(keyCode, event);
	} 
}
