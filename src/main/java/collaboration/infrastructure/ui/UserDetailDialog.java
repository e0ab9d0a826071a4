package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

/**
 * A small card over the calling screen for the user in "UserId": avatar, name, title and mobile,
 * with a call button and a way to the full detail screen.
 */
public class UserDetailDialog extends Activity implements View.OnClickListener {

    private Guid userId;
    private DirectoryUser user;
    private BitmapMemoryImageView avatar;
    private TextView nameTv;
    private TextView titleTv;
    private TextView mobileTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_detail);
        userId = (Guid) getIntent().getSerializableExtra("UserId");
        avatar = (BitmapMemoryImageView) findViewById(R.id.user_detail_avatar);
        nameTv = (TextView) findViewById(R.id.user_detail_name);
        titleTv = (TextView) findViewById(R.id.user_detail_position);
        mobileTv = (TextView) findViewById(R.id.user_detail_mobile);
        findViewById(R.id.user_detail_call).setOnClickListener(this);
        findViewById(R.id.user_detail_more).setOnClickListener(this);
        loadUser();
    }

    private void loadUser() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null || Guid.isNullOrEmpty(userId)) {
            return;
        }
        engine.invokeAsync(new GetUserDetail(userId), 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                DirectoryUser loaded = ((GetUserDetail) item).getOutput();
                if (loaded == null || isFinishing()) {
                    return;
                }
                user = loaded;
                nameTv.setText(user.name);
                titleTv.setText(user.title);
                mobileTv.setText(user.mobile);
                avatar.setImageResource(R.drawable.default_avatar);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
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

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_detail_call) {
            if (user != null && !TextUtils.isEmpty(user.mobile)) {
                startActivity(SystemUtility.createDialIntent(user.mobile));
            }
        } else if (v.getId() == R.id.user_detail_more) {
            Intent intent = new Intent(this, UserDetailActivity.class);
            intent.putExtra("UserId", userId);
            startActivity(intent);
            finish();
        }
    }
}
