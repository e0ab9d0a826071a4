package mimeno.app;

import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mimeno.app.login.ChangePassword;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

/**
 * Changes the signed-in user's password: the current one, then the new one twice. The new one
 * must be 6 to 20 characters and typed the same both times; the server checks the current one.
 * Once changed it is kept as the password the app signs in with.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_change_password);
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.change_password_title);
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardManager.hideKeyboard(mContext);
                finish();
            }
        });
        oldPassword = (EditText) findViewById(R.id.change_password_old);
        newPassword = (EditText) findViewById(R.id.change_password_new);
        confirmPassword = (EditText) findViewById(R.id.change_password_confirm);
        Button commit = (Button) findViewById(R.id.change_password_commit);
        commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.change_password_commit) {
            return;
        }
        KeyboardManager.hideKeyboard(mContext);
        String oldPasswordStr = oldPassword.getText().toString();
        String newPasswordStr = newPassword.getText().toString();
        String confirmPasswordStr = confirmPassword.getText().toString();
        if (TextUtils.isEmpty(oldPasswordStr)) {
            showToast(R.string.change_password_input_old);
        } else if (TextUtils.isEmpty(newPasswordStr)) {
            showToast(R.string.register_input_pd);
        } else if (TextUtils.isEmpty(confirmPasswordStr)) {
            showToast(R.string.register_input_rpd);
        } else if (newPasswordStr.length() > 20 || newPasswordStr.length() < 6) {
            showToast(R.string.register_password_length);
        } else if (!newPasswordStr.equals(confirmPasswordStr)) {
            showToast(R.string.password_not_same);
        } else {
            changePassword(oldPasswordStr, newPasswordStr);
        }
    }

    private void changePassword(String oldPasswordStr, final String newPasswordStr) {
        HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
        if (directoryEngine == null) {
            showToast(R.string.operation_http_error);
            return;
        }
        LoadingView.show(this, this, R.string.change_password_changing);
        ChangePassword changePassword = new ChangePassword(DirectoryConfiguration.getCorporationId(this),
                LoginConfiguration.getAccountType(this), LoginConfiguration.getAccountName(this),
                oldPasswordStr, newPasswordStr);
        directoryEngine.invokeAsync(changePassword, 3, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        ChangePassword.ChangePasswordResult result = ((ChangePassword) item).getOutput();
                        if (result.code == 0) {
                            LoginConfiguration.setPassword(ChangePasswordActivity.this, newPasswordStr);
                            showToast(R.string.change_password_scueed_content);
                            finish();
                        } else if (result.code == -1) {
                            showToast(R.string.account_not_exist);
                        } else if (result.code == -2) {
                            oldPassword.setText("");
                            showToast(R.string.change_password_old_wrong);
                        } else {
                            showToast(R.string.change_password_failed_2);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                    }
                });
    }
}
