/*
 * Shows a full-screen badge award animation: the badge image, a hint naming the recipient and the
 * badge, and a frame animation. The screen closes itself when the animation ends or the screen is
 * tapped. onCreate reads the Badge, TaskId and UserId extras in initData before initWidget uses
 * them, and initWidget fetches the recipient's name asynchronously to fill the hint. When the
 * window focus changes, the animation starts and a request marks the badge read for the current
 * user. onDestroy clears the fields, and the callbacks check mContext or mActivity so that replies
 * arriving afterwards do nothing.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.common.Constants;
import mimeno.taskforce.ui.view.AwardBadgeAnimationView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.taskforce.httpinvokeitems.MarkUserBadgeRead;

public class AwardBadgeAnimationActivity extends Activity {
	private Activity mActivity;
	private Context mContext;

	private AwardBadgeAnimationView awardBadgeAnimationView;
	private Guid imageId;
	private Guid taskId;
	private Guid userId;
	private TextView tv_award_badge;
	private Badge mBadge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_award_badge_animation);
		mContext = getApplicationContext();
		mActivity = this;
		initData();
		initWidget();

	}

	private void initData() {
		Intent intent = getIntent();
		// The Badge extra is required, because its imageId is read at once and an intent without
		// it fails here; TaskId and UserId may be absent.
		mBadge = intent.getParcelableExtra("Badge");
		imageId = mBadge.imageId;
		taskId = (Guid) intent.getSerializableExtra("TaskId");
		userId = (Guid) intent.getSerializableExtra("UserId");

	}

	private void initWidget() {
		tv_award_badge = (TextView) findViewById(R.id.tv_award_badge);
		// Without a UserId no name lookup is made, and the hint keeps whatever text the layout
		// gives it.
		if (userId != null) {
			GetUserDetail getUserDetailItem = new GetUserDetail(userId);
			DirectoryApplication
					.getDirectoryEngineInstance()
					.invokeAsync(
							getUserDetailItem,
							4,
							true,
							new HttpEngineCallback() {

								@Override
								public void handleSuccess(HttpInvokeItem item,
										boolean isCache) {
									// mContext is nulled in onDestroy, so a reply that arrives
									// after the screen is gone is dropped before it touches
									// tv_award_badge.
									if (mContext != null) {
										GetUserDetail input = (GetUserDetail) item;
										DirectoryUser user = input
												.getOutput();
										// An empty name leaves the hint unchanged rather than
										// formatting a blank into it.
										if (TextUtils.isEmpty(user.name)) {
											return;
										}
										String hint = mContext
												.getResources()
												.getString(
														R.string.award_badge_animation_hint);
										// The format string receives the user name as its first
										// argument and the badge name as its second.
										tv_award_badge.setText(String.format(hint,
												user.name, mBadge.name));

									}

								}

								@Override
								public void handleFailure(HttpInvokeItem item,
										boolean isCache) {

								}
							});
		}
		ImageView iv_badge = (ImageView) findViewById(R.id.iv_badge);
		iv_badge.setVisibility(View.VISIBLE);
		String url = CollaborationHeart
				.getDirectoryImageHub()
				.getImageUrl(
						imageId,
						7,
						Constants.portraitSizeM,
						Constants.portraitSizeM,
						"png");
		BOImageLoader.getInstance().DisplayImage(url, iv_badge);

		awardBadgeAnimationView = (AwardBadgeAnimationView) findViewById(R.id.frameView);
		awardBadgeAnimationView.setVisibility(View.VISIBLE);

		awardBadgeAnimationView
				.setOnFrameAnimationListener(new AwardBadgeAnimationView.OnFrameAnimationListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onEnd() {
						// mActivity is nulled in onDestroy, so an end event after destruction does
						// not call finish again.
						if (mActivity != null && awardBadgeAnimationView != null) {
							AwardBadgeAnimationActivity.this.finish();
						}

					}
				});
		findViewById(R.id.root_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mActivity != null) {
							AwardBadgeAnimationActivity.this.mActivity.finish();
						}
					}
				});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// hasFocus is not checked, so every focus change, whether gained or lost, starts the
		// animation and sends another mark-read request.
		awardBadgeAnimationView.start();
		markRead();
	}

	  /**
     * 标记已读
     */
    private void markRead() {
        // The request names the badge through taskId, together with the current user's id and the
        // app id from TaskForceApplication.
        MarkUserBadgeRead markUserBadgeRead = new MarkUserBadgeRead(
                DirectoryConfiguration.getUserId(mContext), TaskForceApplication.taskForceAppId, taskId);
        DirectoryApplication
                .getDirectoryEngineInstance()
                .invokeAsync(
                		markUserBadgeRead,
                        3,
                        true,
                        new HttpEngineCallback() {

                            @Override
                            public void handleSuccess(HttpInvokeItem item,
                                                      boolean isCache) {
                                if (mActivity != null) {
                                    HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) item
                                            .getResultObject();
                                }
                            }

                            @Override
                            public void handleFailure(HttpInvokeItem item,
                                                      boolean isCache) {}

                        });
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Fields are cleared after super.onDestroy so that pending callbacks see a null mContext
		// and mActivity and stop early; the content view is swapped for R.layout.view_null last.
		mContext = null;
		mActivity = null;
		if (awardBadgeAnimationView != null) {
			awardBadgeAnimationView.stop();
		}
		awardBadgeAnimationView = null;

		imageId = null;
		taskId = null;
		userId = null;
		tv_award_badge = null;
		mBadge = null;
		setContentView(R.layout.view_null);

	}

}
