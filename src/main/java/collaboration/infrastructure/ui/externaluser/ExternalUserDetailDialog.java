package collaboration.infrastructure.ui.externaluser;

import android.app.Activity;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetExternalUserDetailItem;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small card over the calling screen for the external user in "UserId": avatar, name, company
 * and mobile, with a call button.
 */
public class ExternalUserDetailDialog extends Activity {

    private DirectoryExternalUser externalUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_external_user_detail);
        findViewById(R.id.external_user_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalUser != null && !TextUtils.isEmpty(externalUser.mobile)) {
                    startActivity(SystemUtility.createDialIntent(externalUser.mobile));
                }
            }
        });
        Guid externalUserId = (Guid) getIntent().getSerializableExtra("UserId");
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null || Guid.isNullOrEmpty(externalUserId)) {
            return;
        }
        engine.invokeAsync(new GetExternalUserDetailItem(DirectoryConfiguration.getUserId(this), externalUserId), 4, true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        GetExternalUserDetailItem.Result result = ((GetExternalUserDetailItem) item).getOutput();
                        if (result.code == 0 && result.externalUser != null && !isFinishing()) {
                            externalUser = result.externalUser;
                            showExternalUser();
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    }
                });
    }

    private void showExternalUser() {
        ((TextView) findViewById(R.id.external_user_name)).setText(externalUser.name);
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
                Constants.portraitSizeM, Constants.portraitSizeM, "png");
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
}
