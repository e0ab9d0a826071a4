package collaboration.infrastructure.ui.externaluser;

import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.invokeitems.ExternalUser.DeleteExternalUserItem;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An external user ("UserId"): name, company, mobile and email, with call and mail actions. The
 * user can be removed from one's external users; the screen then returns
 * EXTERNAL_USER_DELETE_SUCCESS with the id in "UserId".
 */
public class ExternalUserDetailActivity extends BaseActivity implements View.OnClickListener {

    /** Request code callers open this screen with. */
    public static final int EXTERNAL_USER_DETAIL = 8290;
    /** Result code when the external user was removed. */
    public static final int EXTERNAL_USER_DELETE_SUCCESS = 8291;

    private Guid externalUserId;
    private DirectoryExternalUser externalUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_external_user_detail);
        externalUserId = (Guid) getIntent().getSerializableExtra("UserId");

        AbTitleBar titleBar = getTitleBar();
        titleBar.setTitleText(R.string.external_user_detail_title);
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

        findViewById(R.id.external_user_call).setOnClickListener(this);
        findViewById(R.id.external_user_send_email).setOnClickListener(this);
        findViewById(R.id.external_user_delete).setOnClickListener(this);
        loadExternalUser();
    }

    private void loadExternalUser() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null || Guid.isNullOrEmpty(externalUserId)) {
            return;
        }
        GetExternalUserDetailItem item = new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(this), externalUserId);
        engine.invokeAsync(item, 4, true, new HttpEngineHandleStatusCallBack(this,
                HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                GetExternalUserDetailItem.Result result = ((GetExternalUserDetailItem) item).getOutput();
                if (result.code == 0 && result.externalUser != null && !isFinishing()) {
                    externalUser = result.externalUser;
                    showExternalUser();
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

    private void showExternalUser() {
        ((TextView) findViewById(R.id.external_user_name)).setText(externalUser.name);
        ((TextView) findViewById(R.id.external_user_email)).setText(externalUser.email);
        ((TextView) findViewById(R.id.external_user_mobile)).setText(externalUser.mobile);
        try {
            JSONObject corporation = new JSONObject(externalUser.externalCorporation);
            ((TextView) findViewById(R.id.external_user_company)).setText(corporation.optString("Name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ImageView avatar = (ImageView) findViewById(R.id.avatarView);
        avatar.setImageResource(R.drawable.default_avatar);
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(externalUser.portraitId, 7,
                Constants.portraitSizeL, Constants.portraitSizeL, "png");
        BOImageLoader.getInstance().DisplayImage(url, avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                if (bitmap != null) {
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
        if (externalUser == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.external_user_call) {
            if (!TextUtils.isEmpty(externalUser.mobile)) {
                startActivity(SystemUtility.createDialIntent(externalUser.mobile));
            }
        } else if (id == R.id.external_user_send_email) {
            if (!TextUtils.isEmpty(externalUser.email)) {
                startActivity(SystemUtility.createSendEmailIntent(externalUser.email, ""));
            }
        } else if (id == R.id.external_user_delete) {
            DialogUtility.showPositiveNegativeAlertDialog(this, R.string.external_user_delete_message,
                    R.string.external_user_delete, R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteExternalUser();
                        }
                    });
        }
    }

    private void deleteExternalUser() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null) {
            showToast(R.string.operation_http_error);
            return;
        }
        LoadingView.show(this, this);
        DeleteExternalUserItem item = new DeleteExternalUserItem(DirectoryConfiguration.getUserId(this), externalUserId);
        engine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(this,
                HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                DeleteExternalUserItem.Result result = ((DeleteExternalUserItem) item).getOutput();
                if (result.code == 0) {
                    if (CollaborationHeart.getDirectoryRepository() != null) {
                        CollaborationHeart.getDirectoryRepository().deleteExternalUser(externalUserId);
                    }
                    Intent data = new Intent();
                    data.putExtra("UserId", externalUserId);
                    setResult(EXTERNAL_USER_DELETE_SUCCESS, data);
                    finish();
                } else {
                    showToast(R.string.operation_http_error);
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
            }
        });
    }
}
