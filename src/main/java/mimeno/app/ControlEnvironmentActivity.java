package mimeno.app;

import android.common.AppConstants;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

/**
 * The hidden screen (opened from the lookup screen's logo) that points the app at another server:
 * the address of the global services, AppConstants' setting. Saving it drops the engines built
 * for the old address and reports RESULT_OK, on which the sign-in screen forgets the account name.
 */
public class ControlEnvironmentActivity extends BaseActivity implements View.OnClickListener {

    private EditText serverAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_control_environment);
        AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setTitleText(R.string.control_environment_title);
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        serverAddress = (EditText) findViewById(R.id.control_environment_server);
        serverAddress.setText(System.getProperty(AppConstants.SERVER_PROPERTY, AppConstants.DEFAULT_SERVER));
        Button save = (Button) findViewById(R.id.control_environment_save);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String address = serverAddress.getText().toString().trim();
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            showToast(R.string.control_environment_address_wrong);
            return;
        }
        System.setProperty(AppConstants.SERVER_PROPERTY, address);
        CollaborationHeart.resetHttpEngines();
        setResult(RESULT_OK);
        finish();
    }
}
