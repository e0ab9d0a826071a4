/*
 * Shows a static About screen whose title-bar logo closes it and whose two icons start a phone
 * dial and an email compose, using contact values kept in string resources. A failure to start
 * either intent, for example when no app can handle it, becomes a short toast instead of a crash.
 */
package mimeno.app;

import android.common.SystemUtility;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.about_us_view);
        initActionBar();
        findViewById(R.id.image_moblie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The number comes from R.string.expire_moblie; the call is wrapped because
                    // startActivity throws when no activity matches the intent.
                    startActivity(SystemUtility.createDialIntent(getString(R.string.expire_moblie)));
                } catch (Exception e) {
                    Toast.makeText(AboutUsActivity.this, R.string.no_app_for_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.image_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(SystemUtility.createSendEmailIntent(getString(R.string.expire_email)));
                } catch (Exception e) {
                    Toast.makeText(AboutUsActivity.this, R.string.no_app_for_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.image_email);
        imageView.getDrawable();
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.about_title);
        mAbTitleBar.setLogo(R.drawable.qr_back_selector);
        mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));

        // The logo doubles as the back button, so tapping it simply finishes the activity.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutUsActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The content is replaced with the view_null layout before super.onDestroy runs, so the
        // base class tears down with that layout in place.
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
