/*
 * Shows the email activation screen after an email registration, using the portal URL, a
 * registration-success flag and the email address passed in the intent extras. The activate button
 * opens the mail portal in RegisterWebActivity and closes this screen. A title-bar icon opens a
 * manual service page, and the back key saves the email as the account name and broadcasts an
 * update before finishing.
 */
package mimeno.app;

import android.common.AppConstants;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

public class RegisterEmailActivity extends BaseActivity {

    private String webMailPortalUrl;
    private String email;
    private boolean isRegisterOk;
    private AbTitleBar abTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_email_activate);
        // A missing isRegisterOk extra defaults to false, which leaves the layout's own title and
        // content text.
        webMailPortalUrl = getIntent().getStringExtra("WebMailPortalUrl");
        isRegisterOk = getIntent().getBooleanExtra("isRegisterOk", false);
        email = getIntent().getStringExtra("Email");
        if (isRegisterOk) {
            ((TextView) findViewById(R.id.email_register_title)).setText(R.string.register_ok_email_activate_ok);
            ((TextView) findViewById(R.id.email_register_content)).setText(R.string.register_email_to_activate);
        }
        initActionBar();
        initView();
    }

    private void initView() {
        TextView mailNameTV = (TextView) findViewById(R.id.activity_email);
        mailNameTV.setText(email);
        // Opens the portal page with the title shown and then finishes, so returning from the web
        // page does not land back here.
        findViewById(R.id.activate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(RegisterEmailActivity.this, RegisterWebActivity.class);
                mIntent.putExtra("isTitleVisible", true);
                mIntent.putExtra("Url", webMailPortalUrl);
                startActivity(mIntent);
                RegisterEmailActivity.this.finish();
            }
        });
    }

    private void initActionBar() {
        abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.btn_register_back_selector);
        abTitleBar.setTitleText(R.string.register_account);
        abTitleBar.getTitleTextButton().setTextColor(Color.WHITE);
        mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
        abTitleBar.setBackgroundResource(R.drawable.register_top);

        abTitleBar.getLogoView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterEmailActivity.this.finish();
            }
        });
        abTitleBar.clearRightView();
        // A right-hand title-bar icon with a 10-pixel right margin that opens the manual service
        // page.
        ImageView rightView = new ImageView(this);
        rightView.setBackgroundResource(R.drawable.btn_manual_register_bg);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.rightMargin = 10;
        rightView.setLayoutParams(lParams);
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are ignored. The URL joins the service base address, the
                // /UI/ManualService path and the system language id as the lcid query value.
                if (!Utils.isFastDoubleClick()) {
                    String url = AppConstants.getGlobalboService(RegisterEmailActivity.this) + "/UI/ManualService?lcid="
                            + AppProfileUtils.getSystemLanguageId();
                    Intent myIntent = new Intent(RegisterEmailActivity.this, RegisterWebActivity.class);
                    myIntent.putExtra("Url", url);
                    startActivity(myIntent);
                }
            }
        });
        abTitleBar.addRightView(rightView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stores the email as the login account name and sends a broadcast with the
        // updateAccountName status before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LoginConfiguration.setAccountName(this, email);
            Intent intent = new Intent();
            intent.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
            intent.putExtra("behavior_status", LookupFragment.updateAccountName);
            this.sendBroadcast(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
