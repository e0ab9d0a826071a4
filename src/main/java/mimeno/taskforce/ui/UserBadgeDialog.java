package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.AppModuleUserBadge;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.httpinvokeitems.GetAppModuleUserBadges;

/**
 * A card over the task log for one participant ("UserId") of a task ("TaskLogId"): the person and
 * the badge the person got in the task. The task's owner ("IsOwner") may award a badge to anyone
 * else from here; the badge chooser gets the user, the task and its subject ("Title").
 */
public class UserBadgeDialog extends Activity implements View.OnClickListener {
    private Guid userId;
    private Guid taskLogId;
    private boolean isOwner;
    private String title;
    private String userName = "";

    private BitmapMemoryImageView avatar;
    private TextView nameTv;
    private BitmapMemoryImageView badgeImage;
    private TextView badgeNameTv;
    private TextView awardBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_badge);
        Intent intent = getIntent();
        userId = (Guid) intent.getSerializableExtra("UserId");
        taskLogId = (Guid) intent.getSerializableExtra("TaskLogId");
        isOwner = intent.getBooleanExtra("IsOwner", false);
        title = intent.getStringExtra("Title");

        avatar = (BitmapMemoryImageView) findViewById(R.id.iv_user_badge_avatar);
        nameTv = (TextView) findViewById(R.id.tv_user_badge_name);
        badgeImage = (BitmapMemoryImageView) findViewById(R.id.iv_user_badge);
        badgeNameTv = (TextView) findViewById(R.id.tv_user_badge_badge_name);
        awardBtn = (TextView) findViewById(R.id.tv_user_badge_award);
        findViewById(R.id.user_badge_dialog_group).setOnClickListener(this);
        awardBtn.setOnClickListener(this);

        boolean isSelf = DirectoryConfiguration.getUserId(this).equals(userId);
        awardBtn.setVisibility(isOwner && !isSelf ? View.VISIBLE : View.GONE);
        badgeImage.setVisibility(View.GONE);
        badgeNameTv.setText(R.string.user_badge_no_badge);

        loadUser();
        loadBadge();
    }

    private void loadUser() {
        if (Guid.isNullOrEmpty(userId)) {
            return;
        }
        CollaborationHeart.getDirectoryRepository().getUser(userId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                if (isFinishing()) {
                    return;
                }
                userName = user.name;
                nameTv.setText(user.name);
                avatar.setImageResource(R.drawable.all_default_avatar_no_side);
                if (!Guid.isNullOrEmpty(user.portraitId)) {
                    String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7,
                            Constants.portraitSizeM, Constants.portraitSizeM, "png");
                    BOImageLoader.getInstance().DisplayImage(url, avatar);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void loadBadge() {
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine == null || Guid.isNullOrEmpty(userId) || Guid.isNullOrEmpty(taskLogId)) {
            return;
        }
        GetAppModuleUserBadges item = new GetAppModuleUserBadges(DirectoryConfiguration.getUserId(this),
                TaskForceApplication.taskForceAppId, taskLogId, new Guid[]{userId});
        engine.invokeAsync(item, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                GetAppModuleUserBadges.AppModuleUserBadges output = ((GetAppModuleUserBadges) item).getOutput();
                if (isFinishing() || output == null || output.code != 0) {
                    return;
                }
                AppModuleUserBadge userBadge = output.getAppModuleUserBadge(userId);
                if (userBadge == null) {
                    return;
                }
                badgeNameTv.setText(userBadge.badge.name);
                badgeImage.setVisibility(View.VISIBLE);
                String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(userBadge.badge.imageId, 7,
                        Constants.portraitSizeM, Constants.portraitSizeM, "png");
                BOImageLoader.getInstance().DisplayImage(url, badgeImage);
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_user_badge_award) {
            Intent intent = new Intent(this, ChooseMedalActivity.class);
            intent.putExtra("UserId", userId);
            intent.putExtra("TaskLogId", taskLogId);
            intent.putExtra("Title", title);
            intent.putExtra("UserName", userName);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.user_badge_dialog_group) {
            finish();
        }
    }
}
