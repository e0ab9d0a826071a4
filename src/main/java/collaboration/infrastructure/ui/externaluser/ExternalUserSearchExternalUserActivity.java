package collaboration.infrastructure.ui.externaluser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.QrCaptureActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * Finds a user of another corporation by email or mobile number, typed or scanned from their QR
 * code, and opens the request to add them as an external user.
 */
public class ExternalUserSearchExternalUserActivity extends BaseActivity {

    private EditText accountEt;
    private Search search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_external_user_search_external_user);
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.title_add_external_user);
        titleBar.setLogo(R.drawable.btn_iface_selector);
        titleBar.setLogoLine(R.drawable.actionbar_line);
        titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
        titleBar.clearRightView();
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search = new Search(this, new HandleSuccess() {
            @Override
            public void handleSuccess(DirectoryUser user, DirectoryCorporation corporation, String defaultImageHubService) {
                Intent intent = new Intent(ExternalUserSearchExternalUserActivity.this, ExternalUserAddExternalUserActivity.class);
                intent.putExtra("DirectoryUser", user);
                intent.putExtra("DirectoryCorporation", corporation);
                intent.putExtra("DefaultImageHubService", defaultImageHubService);
                startActivity(intent);
            }
        }, new HandleFailure() {
            @Override
            public void handleFailure(int messageResId) {
                Toast.makeText(ExternalUserSearchExternalUserActivity.this, messageResId, Toast.LENGTH_SHORT).show();
            }
        });

        accountEt = (EditText) findViewById(R.id.external_user_search_account);
        accountEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.external_user_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        findViewById(R.id.external_user_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    startActivity(new Intent(ExternalUserSearchExternalUserActivity.this, QrCaptureActivity.class));
                }
            }
        });
    }

    private void startSearch() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        LoadingView.show(this, this);
        search.search(accountEt.getText().toString());
    }
}
