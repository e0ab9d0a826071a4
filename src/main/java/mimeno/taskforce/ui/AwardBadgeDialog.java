/*
 * Presents a badge as a dimmed popup and, on request, awards it to a user, then plays an award
 * animation and closes. onCreate runs showAsPopup, which sets the content view, then initData and
 * initView, and then initAwardBadgeAnimationLayout, which lays a hidden animation overlay over the
 * card. Each window focus change builds a bitmap copy of the badge image and the move animation
 * that a successful award reply starts. That reply also posts three NotificationCenter
 * notifications. The copy then slides to the vertical middle, the frame animation plays and its
 * end finishes the popup, which also finishes ChooseMedalActivity's stored instance.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.taskforce.ui.view.AwardBadgeAnimationView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.invokeitems.AwardBadge;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AwardBadgeDialog extends Activity
{

    /**
     * 设置成不可见通知 id
     */
    public static int NOTIFICATION_ID_SET_INVISIBLE = 8384;

    private Activity mActivity;
    private Context mContext;

    private Guid userId;
    private Guid taskLogId;

    private Badge badge;

    private RelativeLayout dialog_group;
    private BitmapMemoryImageView iv_badgeView;
    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_order;
    private RelativeLayout rl_badge;

    private RelativeLayout time_view;
    private TextView tv_award_badge;

    private AwardBadgeAnimationView awardBadgeAnimationView;

    private ImageView iv_badge;
    private RelativeLayout relativeLayout;

    private TranslateAnimation translateAnimation;

    private String title;

    private String userName;

    /**
     * Set only when the award reply carries code 0; onDestroy reads it to decide whether the badge
     * chooser is closed too.
     */
    private boolean isAwardSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mContext = getApplicationContext();
        // showAsPopup must run before initView, because it sets the content view that the
        // following findViewById calls search.
        showAsPopup(this);

        initData();
        initView();
        initAwardBadgeAnimationLayout();

    }

    private void initAwardBadgeAnimationLayout()
    {
        // The overlay is added on top of the existing content rather than replacing it, so the
        // badge card stays visible beneath it.
        relativeLayout = (RelativeLayout) View.inflate(
                mActivity,
                R.layout.layout_badge_animation, null);
        RelativeLayout.LayoutParams frameLayoutLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mActivity.addContentView(relativeLayout, frameLayoutLp);

        // Activity.findViewById searches the whole window, so it finds the hint inside the overlay
        // that was just added.
        tv_award_badge = (TextView) findViewById(R.id.tv_award_badge);
        String hint = mContext.getResources().getString(
                R.string.award_badge_animation_hint);
        // Needs initData to have run first; a missing UserName extra is formatted as the text null
        // by String.format.
        tv_award_badge.setText(String.format(hint, userName, badge.name));
    }

    private void initData()
    {
        Intent intent = getIntent();
        badge = intent.getParcelableExtra("Badge");
        userId = (Guid) intent.getSerializableExtra("UserId");
        taskLogId = (Guid) intent.getSerializableExtra("TaskLogId");
        title = intent.getStringExtra("Title");
        userName = intent.getStringExtra("UserName");
    }

    private void initView()
    {

        // Slides the card from one parent height above its place down into its place; fill-after
        // keeps it there once the 400 ms bounce ends.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                -1.0f,
                Animation.RELATIVE_TO_PARENT,
                0);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setInterpolator(new BounceInterpolator());
        dialog_group = (RelativeLayout) findViewById(R.id.dialog_group);
        dialog_group.startAnimation(animation);
        iv_badgeView = (BitmapMemoryImageView) findViewById(R.id.iv_badgeView);
        rl_badge = (RelativeLayout) findViewById(R.id.rl_badge);
        time_view = (RelativeLayout) findViewById(R.id.time_view);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_order = (TextView) findViewById(R.id.tv_order);
        tv_order.setClickable(true);
        tv_order.setFocusable(true);

        tv_order.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // An award is sent only when the current user, recipient, badge and task log ids
                // are all non-empty; otherwise the tap does nothing.
                if (!Guid.isNullOrEmpty(DirectoryConfiguration
                        .getUserId(mContext))
                        && !Guid.isNullOrEmpty(userId)
                        && !Guid.isNullOrEmpty(badge.id)
                        && !Guid.isNullOrEmpty(taskLogId))
                {
                    MobclickAgent.onEvent(mActivity,getString(R.string.Badge_Award));
                    // The current user is passed as the presenter, and a null title is sent as an
                    // empty string.
                    awardBadge(
                            DirectoryConfiguration.getUserId(mContext),
                            userId, badge.id, taskLogId, title == null ? "" : title);
                }

            }
        });

        String url = CollaborationHeart
                .getDirectoryImageHub()
                .getImageUrl(
                        badge.imageId,
                        7,
                        Constants.portraitSizeM,
                        Constants.portraitSizeM,
                        "png");
        BOImageLoader.getInstance().DisplayImage(url, iv_badgeView);
        tv_title.setText(badge.name);
        tv_content.setText(badge.description);

        // Any click that reaches the card itself closes the popup without awarding.
        findViewById(R.id.dialog_group).setOnClickListener(
                new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        finish();

                    }
                });

    }

    /**
     * Static, so another activity can reuse it; it makes the window fill the screen, dims what
     * lies behind it by half through dimAmount 0.5, and installs award_badge_dialog as the content
     * view.
     */
    public static void showAsPopup(Activity activity)
    {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow()
                .getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
        activity.setContentView(R.layout.award_badge_dialog);
    }

    private void initFrameLayout()
    {
        // The animation view lives in the overlay built by initAwardBadgeAnimationLayout, so that
        // method must have run first; the view stays hidden until the move animation ends.
        awardBadgeAnimationView = (AwardBadgeAnimationView) relativeLayout
                .findViewById(R.id.frameView);
        awardBadgeAnimationView.setVisibility(View.INVISIBLE);

        // A new image view carries a copy of the badge picture, and this copy, not the original
        // card image, is what moves to the centre later.
        iv_badge = new ImageView(mActivity);
        iv_badge.setVisibility(View.INVISIBLE);
        int[] location = new int[2];
        // Places the copy at iv_badgeView's window position, with y reduced by the status bar
        // height that getBarHeight returns.
        iv_badgeView.getLocationInWindow(location);
        iv_badge.setX(location[0]);
        iv_badge.setY(location[1] - getBarHeight());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Each call adds another image view to the overlay and repoints iv_badge at the newest
        // one.
        relativeLayout.addView(iv_badge, lp);
        relativeLayout.postInvalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // hasFocus is not checked, so the copy and the move animation are rebuilt on every focus
        // change, whether gained or lost.
        initFrameLayout();
        iv_badgeView.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache, so the copy remains usable after the cache is
        // disabled on the next line.
        Bitmap obmp = Bitmap.createBitmap(iv_badgeView.getDrawingCache());
        iv_badgeView.setDrawingCacheEnabled(false);
        iv_badge.setImageBitmap(obmp);
        iv_badge.postInvalidate();

        // Measuring with UNSPECIFIED specs gives the copy its natural size, because it has not
        // been laid out yet.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        iv_badge.measure(w, h);
        // Moves the copy's centre to the overlay's vertical centre: with an overlay height of
        // 1000, a y of 200 and an image height of 100, deltaY is 500 - 200 - 50 = 250 pixels down.
        final int deltaY = (relativeLayout.getMeasuredHeight() / 2)
                - (int) iv_badge.getY() - (iv_badge.getMeasuredHeight() / 2);

        translateAnimation = new TranslateAnimation(0, 0, 0, deltaY);
        translateAnimation.setDuration(300);
        // Fill-after keeps the copy at the centre once the 300 ms move ends.
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                // The time area and the card's badge area are hidden while the copy moves.
                time_view.setVisibility(View.INVISIBLE);
                rl_badge.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The frame animation and the hint text appear only after the copy reaches the
                // centre.
                awardBadgeAnimationView.setVisibility(View.VISIBLE);
                awardBadgeAnimationView.start();
                tv_award_badge.setVisibility(View.VISIBLE);

            }
        });

        awardBadgeAnimationView
                .setOnFrameAnimationListener(new AwardBadgeAnimationView.OnFrameAnimationListener()
                {

                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onEnd()
                    {
                        // The end of the frame animation closes the popup, which leads to
                        // onDestroy and possibly to the chooser being closed.
                        finish();
                    }
                });

    }

    /**
     * 获取状态栏高度
     */
    public int getBarHeight()
    {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        // Reads the status bar height through reflection on the platform's internal dimen class:
        // it takes the resource id from the status_bar_height field and converts it to pixels; any
        // exception, such as a missing class or field, leaves the default of 38 pixels.
        int x, sbar = 38;// 默认为38
        try
        {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            sbar = getResources().getDimensionPixelSize(x);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        return sbar;
    }

    /**
     * 颁奖
     */
    public void awardBadge(Guid presenterUserId, Guid userId, Guid badgeId,
            Guid taskLogId, String title)
    {
        // presenterUserId is the user who gives the badge; the loading view shown next stays up
        // until one of the two callbacks dismisses it.
        AwardBadge awardBadge = new AwardBadge(presenterUserId, userId, badgeId,
                taskLogId, title);
        LoadingView.show(mActivity, mActivity, R.string.ordering_badge);
        DirectoryApplication
                .getDirectoryEngineInstance()
                .invokeAsync(
                        awardBadge,
                        3,
                        true,
                        new HttpEngineHandleStatusCallBack(
                                this,
                                HttpEngineHandleStatusCallBack.RequestType.Operation,
                                true)
                        {

                            @Override
                            public void handleStatusSuccess(HttpInvokeItem item,
                                    boolean isCache)
                            {
                                LoadingView.dismiss();
                                // The popup has already been closed and its views released.
                                if (mContext == null || iv_badgeView == null)
                                {
                                    return;
                                }
                                HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) item
                                        .getResultObject();
                                long code = result.code;
                                // Code 0 means the award was accepted; any other code only shows
                                // the failure toast and leaves the popup open.
                                if (0 == code)
                                {
                                  
                                    isAwardSuccess = true;
                                    Toast.makeText(
                                            mContext,
                                            R.string.order_success,
                                            Toast.LENGTH_SHORT).show();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("UserName", userName);
                                    map.put("BadgeName", badge.name);
                                    // A fresh snapshot of the badge image is taken for
                                    // notification 8283, separate from the copy that the animation
                                    // moves.
                                    iv_badgeView.setDrawingCacheEnabled(true);
                                    Bitmap obmp = Bitmap
                                            .createBitmap(iv_badgeView
                                                    .getDrawingCache());
                                    iv_badgeView.setDrawingCacheEnabled(false);
                                    // Notification 8278 carries the recipient's name and the badge
                                    // name under the keys UserName and BadgeName, and 9057 below
                                    // carries the recipient id and the Badge object.
                                    NotificationCenter
                                            .getInstance()
                                            .postNotification(
                                                    8278,
                                                    map);
                                    NotificationCenter
                                            .getInstance()
                                            .postNotification(
                                                    8283,
                                                    obmp);

                                    Map<String, Object> map1 = new HashMap<String, Object>();
                                    map1.put("userId", userId);
                                    map1.put("badge", badge);
                                    NotificationCenter
                                            .getInstance()
                                            .postNotification(
                                                    9057,
                                                    map1);

                                    // Relies on onWindowFocusChanged having already created
                                    // iv_badge and translateAnimation; the copy is shown and the
                                    // original hidden so that only the moving image is seen.
                                    iv_badge.setVisibility(View.VISIBLE);
                                    iv_badgeView.setVisibility(View.INVISIBLE);
                                    iv_badge.startAnimation(translateAnimation);

                                }
                                else
                                {
                                    Toast.makeText(
                                            mContext,
                                            R.string.order_failure,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void handleStatusFailure(
                                    HttpInvokeItem item, boolean isCache)
                            {
                                // A failed request only removes the loading view, so the popup
                                // stays open and the order button can be tapped again.
                                LoadingView.dismiss();
                            }
                        });
    }

    @Override
    protected void onDestroy()
    {
        // Views and the context are cleared first, so a late award reply hits the guard in
        // handleStatusSuccess and returns.
        dialog_group = null;
        iv_badgeView = null;
        mActivity = null;
        mContext = null;
        userId = null;
        taskLogId = null;
        tv_title = null;
        tv_content = null;
        tv_order = null;
        rl_badge = null;
        time_view = null;
        tv_award_badge = null;
        setContentView(R.layout.view_null);
        // The chooser is closed only after a successful award, so a dismissed or failed popup
        // returns to the badge grid; the static reference is cleared afterwards.
        if (ChooseMedalActivity.mActivity != null && isAwardSuccess)
        {
            ChooseMedalActivity.mActivity.finish();
            ChooseMedalActivity.mActivity = null;
        }

        super.onDestroy();
    }

}
