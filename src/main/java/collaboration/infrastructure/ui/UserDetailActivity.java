package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * A colleague's card: name, title, phones, email and signature, with call, message and mail
 * actions, and the ways to the user's badges and team. On one's own card the profile can be
 * edited and the user's QR code shown; after an edit the card reloads and returns RESULT_OK, so the
 * directory reloads too.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final int EDIT_USER_DETAIL = 1;

    private Guid userId;
    private DirectoryUser user;
    private boolean isMe;

    private BitmapMemoryImageView avatar;
    private TextView nameTv;
    private TextView titleTv;
    private TextView englishNameTv;
    private TextView mobileTv;
    private TextView officeTelTv;
    private TextView emailTv;
    private TextView signatureTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_user_detail);
        userId = (Guid) getIntent().getSerializableExtra("UserId");
        isMe = DirectoryConfiguration.getUserId(this).equals(userId);
        initActionBar();
        initView();
        loadUser(4);
    }

    private void initActionBar() {
        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.user_detail_title);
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
    }

    private void initView() {
        avatar = (BitmapMemoryImageView) findViewById(R.id.user_detail_avatar);
        nameTv = (TextView) findViewById(R.id.user_detail_name);
        titleTv = (TextView) findViewById(R.id.user_detail_position);
        englishNameTv = (TextView) findViewById(R.id.user_detail_english_name);
        mobileTv = (TextView) findViewById(R.id.user_detail_mobile);
        officeTelTv = (TextView) findViewById(R.id.user_detail_office_tel);
        emailTv = (TextView) findViewById(R.id.user_detail_email);
        signatureTv = (TextView) findViewById(R.id.user_detail_signature);

        findViewById(R.id.user_detail_call).setOnClickListener(this);
        findViewById(R.id.user_detail_message).setOnClickListener(this);
        findViewById(R.id.user_detail_send_email).setOnClickListener(this);
        findViewById(R.id.user_detail_badges).setOnClickListener(this);
        findViewById(R.id.user_detail_team).setOnClickListener(this);
        View edit = findViewById(R.id.user_detail_edit);
        View qr = findViewById(R.id.user_detail_qr);
        edit.setVisibility(isMe ? View.VISIBLE : View.GONE);
        qr.setVisibility(isMe ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(this);
        qr.setOnClickListener(this);
    }

    /**
     * invokeType 4 shows the cached card first, then the network's if it differs; 3 only the
     * network's.
     */
    private void loadUser(int invokeType) {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.loadingdata_http_error);
            return;
        }
        engine.invokeAsync(new GetUserDetail(userId), invokeType, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        LoadingView.dismiss();
                        DirectoryUser loaded = ((GetUserDetail) item).getOutput();
                        if (loaded != null && nameTv != null) {
                            user = loaded;
                            showUser();
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        if (!isCache) {
                            LoadingView.dismiss();
                        }
                    }
                });
    }

    private void showUser() {
        nameTv.setText(user.name);
        titleTv.setText(user.title);
        englishNameTv.setText(user.englishName);
        mobileTv.setText(user.mobile);
        officeTelTv.setText(user.officeTel);
        emailTv.setText(user.email);
        signatureTv.setText(user.emotionSignature);
        avatar.setImageResource(R.drawable.default_avatar);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                Constants.portraitSizeL, Constants.portraitSizeL, "png");
        BOImageLoader.getInstance().DisplayImage(url, avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                if (bitmap != null && avatar != null) {
                    avatar.setImageBitmap(bitmap);
                }
            }

            @Override
            public void OnLoadImageFailed() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.user_detail_edit) {
            Intent intent = new Intent(this, UserDetailEditActivity.class);
            intent.putExtra("UserId", userId);
            startActivityForResult(intent, EDIT_USER_DETAIL);
        } else if (id == R.id.user_detail_qr) {
            startActivity(new Intent(this, MyQrActivity.class));
        } else if (id == R.id.user_detail_badges) {
            Intent intent = new Intent(this, MyBadgeActivity.class);
            intent.putExtra("UserId", userId);
            startActivity(intent);
        } else if (id == R.id.user_detail_team) {
            Intent intent = new Intent(this, TeamMembersActivity.class);
            intent.putExtra("UserId", userId);
            startActivity(intent);
        } else if (user == null) {
            return;
        } else if (id == R.id.user_detail_call) {
            String number = TextUtils.isEmpty(user.mobile) ? user.officeTel : user.mobile;
            if (!TextUtils.isEmpty(number)) {
                startActivity(SystemUtility.createDialIntent(number));
            }
        } else if (id == R.id.user_detail_message) {
            if (!TextUtils.isEmpty(user.mobile)) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + user.mobile)));
            }
        } else if (id == R.id.user_detail_send_email) {
            if (!TextUtils.isEmpty(user.email)) {
                startActivity(SystemUtility.createSendEmailIntent(user.email, ""));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_USER_DETAIL && resultCode == RESULT_OK) {
            loadUser(3);
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onDestroy() {
        nameTv = null;
        super.onDestroy();
    }
}
