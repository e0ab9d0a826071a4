/*
 * Runs the two-step phone password reset: the user first gets a code for the stored account name
 * and checks it, then enters and confirms a new password that is sent along with that code. The
 * flag verifyOrPassword picks which step the shared commit button runs, and the verification code
 * stays in a field so the second request can reuse it. A Handler counts down a resend delay on the
 * send button after a code is sent. Text watchers enable or disable commit as fields fill in. The
 * back key and the title-bar logo both open the give-up dialog.
 */
package mimeno.app;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mimeno.app.login.ChangePasswordByVerificationCode;
import mimeno.app.login.ChangePasswordVerifyVerificationCode;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.ResetPasswordInvokeItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * Handles clicks for both the send-code and commit buttons through one onClick switch on the view
 * id.
 */
public class PhoneForgetPasswordActivity extends BaseActivity implements OnClickListener {

    private AbTitleBar abTitleBar;
    private LinearLayout resetPasswordLL;
    private LinearLayout verificationLL;
    private Button sendVerification;
    private EditText verificationInput;
    private EditText newPassword;
    private EditText resetPassword;
    private Button commit;
    /**
     * Holds the code captured in checkVerification and is sent again by resetPasswordAndName, so
     * the reset request relies on the verify step having run first.
     */
    private String verificationCode;
    private String accountName;
    private TextView accountPrompt;
    /**
     * Seconds left before the code can be resent; the handler lowers it and restores the button
     * when it reaches zero.
     */
    private int time = 0;
    private Handler timeHandler;
    /**
     * True while the screen is on the verify-code step and false once the server accepts the code;
     * onClick uses it to route commit.
     */
    private boolean verifyOrPassword = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_phone_forget_password);
        initActionBar();
        initView();
        // The countdown handler is built here, and only the send-code success callback posts to
        // it, which needs a click after onCreate has returned.
        initHandler();
    }

    private void initActionBar() {
        abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.setTitleText(R.string.forget_password_title);
        abTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
        abTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        abTitleBar.getTitleTextLayout().setPadding(0, 0, 0, 0);
        abTitleBar.setTextTitleCenter();
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));

        // The logo acts as a back button but asks for confirmation through onCallback instead of
        // finishing straight away.
        abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallback();
            }
        });
        abTitleBar.clearRightView();
    }

    private void initView() {
        resetPasswordLL = (LinearLayout) findViewById(R.id.reset_password_ll);
        verificationLL = (LinearLayout) findViewById(R.id.send_verification_ll);
        verificationInput = (EditText) findViewById(R.id.reset_verification);
        sendVerification = (Button) findViewById(R.id.send_verification);
        newPassword = (EditText) findViewById(R.id.new_password);
        resetPassword = (EditText) findViewById(R.id.reset_password);
        accountPrompt = (TextView) findViewById(R.id.accountPrompt);
        commit = (Button) findViewById(R.id.commit);
        // Both password fields share one watcher because commit depends on both of them together,
        // while the code field has its own watcher.
        verificationInput.addTextChangedListener(verificationListener);
        newPassword.addTextChangedListener(passwordInputListener);
        resetPassword.addTextChangedListener(passwordInputListener);
        sendVerification.setOnClickListener(this);
        commit.setOnClickListener(this);
        // Commit starts disabled and is only enabled by a watcher once the relevant field or
        // fields have text.
        commit.setClickable(false);
        accountName = LoginConfiguration.getAccountName(this);
        // With no stored account name the prompt keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(accountName)) {
            accountPrompt.setText(getString(R.string.forget_password_send_verify_account_prompt, accountName));
        }
    }

    private void initHandler() {
        // Each message lowers time by one and posts the next message a second later while time
        // stays positive. Starting from 60 with an immediate message, the label shows 59 and then
        // counts down to 1. When the next tick takes time to 0, the button is re-enabled with its
        // original text and color.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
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
            getVerification();
            break;
        case R.id.commit:
            KeyboardManager.hideKeyboard(mContext);
            // The same commit button first checks the code and, after the step flips, submits the
            // new password.
            if (verifyOrPassword) {
                checkVerification();
            } else {
                resetPasswordAndName();
            }
            break;
        default:
            break;
        }
    }

    private void getVerification() {
        LoadingView.show(this, this, R.string.register_judge_email_info);
        // The request carries the corporation id and the account name from LoginConfiguration.
        ResetPasswordInvokeItem resetPassword = new ResetPasswordInvokeItem(
                DirectoryConfiguration.getCorporationId(this), accountName, 10);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(resetPassword,
                3, true, new HttpEngineHandleStatusCallBack(this,
                        HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

                    @Override
                    public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) httpInvokeItem
                                .getResultObject();
                        // Any non-negative result code counts as sent: the countdown starts at 60
                        // and the button is disabled and greyed until the handler restores it.
                        if (output.code >= 0) {
                            showToast(R.string.virification_already_send);
                            time = 60;
                            timeHandler.sendEmptyMessage(1);
                            sendVerification.setClickable(false);
                            sendVerification.setTextColor(getResources().getColor(R.color.prompt_hint_color));
                        } else {
                            showToast(R.string.register_send_verification_error);
                        }
                        LoadingView.dismiss();
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        LoadingView.dismiss();
                    }
                });
    }

    private void checkVerification() {
        // The entered code is kept in the field for the later reset request; it is not trimmed.
        verificationCode = verificationInput.getText().toString();
        if (TextUtils.isEmpty(verificationCode)) {
            showToast(R.string.input_verification_error);
        } else {
            LoadingView.show(this, this, R.string.register_judge_email_info);

            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("VerificationCode").value(verificationCode);
            jsonWriter.endObject();

            ChangePasswordVerifyVerificationCode changePasswordVerifyVerificationCode = new ChangePasswordVerifyVerificationCode(
                    jsonWriter, DirectoryConfiguration.getCorporationId(this),
                    LoginConfiguration.getAccountType(this), accountName);

            CollaborationHeart
                    .getDirectoryEngineInstance()
                    .invokeAsync(changePasswordVerifyVerificationCode, 3, true,
                            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

                                @Override
                                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                                    ChangePasswordVerifyVerificationCode.ChangePasswordVerifyVerificationCodeResult result = ((ChangePasswordVerifyVerificationCode) httpInvokeItem)
                                            .getOutput();
                                    // Code 0 switches to the password step, -1 means the account
                                    // was not found, and any other code is treated as a wrong
                                    // verification code.
                                    if (result.code == 0) {
                                        verifyOrPassword = false;
                                        changeLayoutRegisterOrPass();
                                    } else if (result.code == -1) {
                                        showToast(R.string.account_not_exist);
                                    } else {
                                        showToast(R.string.input_verification_error);
                                    }
                                    LoadingView.dismiss();
                                }

                                @Override
                                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                                    LoadingView.dismiss();
                                }
                            });
        }
    }

    private void resetPasswordAndName() {
        // These values are compared untrimmed, unlike the watcher, so the length and equality
        // checks count spaces.
        String newPasswordStr = newPassword.getText().toString();
        String resetPasswordStr = resetPassword.getText().toString();
        if (TextUtils.isEmpty(newPasswordStr)) {
            showToast(R.string.register_input_pd);
        } else if (TextUtils.isEmpty(resetPasswordStr)) {
            showToast(R.string.register_input_rpd);
        } else if (newPassword.length() > 20 || newPassword.length() < 6) {
            showToast(R.string.register_password_length);
        } else if (!newPasswordStr.equals(resetPasswordStr)) {
            showToast(R.string.password_not_same);
        } else {
            LoadingView.show(this, this, R.string.register_judge_email_info);
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("NewPassword").value(newPasswordStr);
            // This reuses the code captured during verification, not whatever the hidden code
            // field holds now.
            jsonWriter.name("VerificationCode").value(verificationCode);
            jsonWriter.endObject();
            ChangePasswordByVerificationCode mChangePasswordByVerificationCode = new ChangePasswordByVerificationCode(
                    jsonWriter, DirectoryConfiguration.getCorporationId(this),
                    LoginConfiguration.getAccountType(this), accountName);

            CollaborationHeart
                    .getDirectoryEngineInstance()
                    .invokeAsync(mChangePasswordByVerificationCode, 3, true,
                            new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {

                                @Override
                                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                                    ChangePasswordByVerificationCode.ChangePasswordByVerificationCodeResult result = ((ChangePasswordByVerificationCode) httpInvokeItem)
                                            .getOutput();
                                    // Only code 0 closes the screen; -1, -2 and any other code
                                    // keep the user on the password step with a toast.
                                    if (result.code == 0) {
                                        LoadingView.dismiss();
                                        showToast(R.string.change_password_scueed_content);
                                        finish();
                                    } else if (result.code == -1) {
                                        showToast(R.string.account_not_exist);
                                        LoadingView.dismiss();
                                    } else if (result.code == -2) {
                                        showToast(R.string.input_verification_error);
                                        LoadingView.dismiss();
                                    } else {
                                        showToast(R.string.change_password_failed_2);
                                        LoadingView.dismiss();
                                    }
                                }

                                @Override
                                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                                    LoadingView.dismiss();
                                }
                            });
        }
    }

    private void changeLayoutRegisterOrPass() {
        // In the shown code this is only called after verifyOrPassword becomes false, which swaps
        // in the password section. Both branches disable commit, so the new step stays locked
        // until its watcher sees input.
        if (verifyOrPassword) {
            abTitleBar.setTitleText(R.string.forget_password_title);
            verificationLL.setVisibility(View.VISIBLE);
            resetPasswordLL.setVisibility(View.GONE);
            commit.setText(getString(R.string.submit));
            commit.setClickable(false);
            commit.setBackgroundResource(R.drawable.phone_button_unableclick);
        } else {
            abTitleBar.setTitleText(R.string.reset_password_title);
            verificationLL.setVisibility(View.GONE);
            resetPasswordLL.setVisibility(View.VISIBLE);
            commit.setText(getString(R.string.btn_ok));
            commit.setClickable(false);
            commit.setBackgroundResource(R.drawable.phone_button_unableclick);
        }
    }

    public void onCallback() {
        DialogUtility.showPositiveNegativeAlertDialogWithListener(this, R.string.give_up_reset_password,
                R.string.give_up_yes, R.string.give_up_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button leaves the screen, but the dialog is dismissed
                        // for either button.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            KeyboardManager.hideKeyboard(mContext);
                            PhoneForgetPasswordActivity.this.finish();
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Enables commit when the code field is non-empty and disables it when the field is cleared.
     */
    TextWatcher verificationListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    TextWatcher passwordInputListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming means fields that hold only spaces keep commit disabled. For example, "   "
            // in both fields gives two empty strings, so the button stays locked.
            String newPasswordStr = newPassword.getText().toString().trim();
            String resetPasswordStr = resetPassword.getText().toString().trim();
            if (TextUtils.isEmpty(newPasswordStr) || TextUtils.isEmpty(resetPasswordStr)) {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the give-up dialog and the event is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCallback();
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
