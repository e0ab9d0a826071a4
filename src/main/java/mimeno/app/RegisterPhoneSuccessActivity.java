/*
 * Shows the success screen after a phone registration, greeting the user by the name passed in the
 * intent or by a default name. The go-login button saves the account name, broadcasts an
 * account-name update and closes the screen. The back key only closes it, without saving anything.
 */
package mimeno.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class RegisterPhoneSuccessActivity extends BaseActivity {

    private String accountName;
    private String userName;
    private boolean isJoinCompany;
    private String signUpAccountId;
    private AbTitleBar abTitleBar;
    private TextView companyName;
    private Button goLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_register_phone_success);
        initActionBar();
        initView();
    }

    private void initView() {
        goLogin = (Button) findViewById(R.id.go_login);
        // This is the only path that stores accountName and notifies receivers; back skips both.
        goLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginConfiguration.setAccountName(RegisterPhoneSuccessActivity.this, accountName);
                Intent intent = new Intent();
                intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
                intent.putExtra("behavior_status", LookupFragment.updateAccountName);
                RegisterPhoneSuccessActivity.this.sendBroadcast(intent);
                RegisterPhoneSuccessActivity.this.finish();
            }
        });

        companyName = (TextView) findViewById(R.id.company_name);
        accountName = getIntent().getStringExtra("accountName");
        signUpAccountId = getIntent().getStringExtra("signUpAccountId");
        isJoinCompany = getIntent().getBooleanExtra("isJoinCompany", false);
        userName = getIntent().getStringExtra("userName");
        // An empty or missing userName extra falls back to the default name string used in the
        // greeting.
        if(TextUtils.isEmpty(userName)){
            userName = getString(R.string.register_activate_ok_username_default);
        }
        companyName.setText(getString(R.string.register_activate_ok_prosit, userName));
    }

    private void initActionBar() {
        abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.btn_register_close_selector);
        // INVISIBLE hides the close logo but keeps its space in the title bar, and no click
        // listener is attached to it.
        abTitleBar.setLogoVisibility(View.INVISIBLE);
        abTitleBar.setTitleText(R.string.register_ok_email_activate_ok);
        abTitleBar.getTitleTextButton().setTextColor(Color.BLACK);
        abTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without saving the account name or sending the broadcast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
