package collaboration.infrastructure.ui.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;

/**
 * Lets the user edit a text ("shareText") before it is shared to Weibo with its picture
 * ("imagePath"), or to LinkedIn when "type" is true.
 */
public class ShareContentActivity extends BaseActivity {

    private static final String WEIBO = "SinaWeibo";
    private static final String LINKEDIN = "LinkedIn";

    private EditText shareText;
    private String imagePath;
    private boolean isLinkedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.layout_share_content_activity);
        isLinkedIn = getIntent().getBooleanExtra("type", false);
        imagePath = getIntent().getStringExtra("imagePath");
        shareText = (EditText) findViewById(R.id.share_content_text);
        shareText.setText(getIntent().getStringExtra("shareText"));
        ImageView image = (ImageView) findViewById(R.id.share_content_image);
        if (!isLinkedIn && !TextUtils.isEmpty(imagePath)) {
            BOImageLoader.getInstance().DisplayLocalFile(imagePath, image);
        } else {
            image.setVisibility(View.GONE);
        }
        initTitleBar();
    }

    private void initTitleBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setLogo(R.drawable.guide_web_back);
        titleBar.setTitleText(isLinkedIn ? R.string.share_content_linkedin : R.string.share_content_weibo);
        titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView send = (TextView) View.inflate(this, R.layout.layout_share_content_send, null);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        titleBar.clearRightView();
        titleBar.addRightView(send);
    }

    private void share() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.text = shareText.getText().toString();
        if (!isLinkedIn && !TextUtils.isEmpty(imagePath)) {
            params.imagePath = imagePath;
        }
        Platform platform = ShareSDK.getPlatform(this, isLinkedIn ? LINKEDIN : WEIBO);
        platform.setPlatformActionListener(new ShareActionCallback(this, R.drawable.share_notification_icon,
                getString(R.string.app_name)));
        platform.share(params);
        finish();
    }
}
