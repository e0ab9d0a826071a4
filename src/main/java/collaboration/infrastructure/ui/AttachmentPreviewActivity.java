/*
 * Shows server-side preview images of an attachment, identified by the WishId and WishLogId intent
 * extras, in a swipeable, zoomable pager. onCreate reads the views and extras, then asks the
 * service for the preview status. The reply switches the screen to an unsupported, failed or image
 * state; while conversion is still running, it posts getPreview on a Handler so the request
 * repeats every 10 seconds. The views also serve as lifecycle state: onDestroy nulls them, and
 * each callback checks loading first so that replies arriving after destruction are ignored. The
 * timer fields are nulled once a final state is reached and recreated by reload.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.R;
import collaboration.infrastructure.entity.online.AttachmentsPreview;
import collaboration.infrastructure.entity.online.AttachmentsPreviewStatus;
import collaboration.infrastructure.entity.online.Previews;
import collaboration.infrastructure.invokeitems.online.GetAttachmentsPreview;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import java.util.List;

public class AttachmentPreviewActivity extends BaseActivity {
    /**
     * Shared by all instances and rebuilt by getWishingWellEngine whenever the stored access token
     * changes.
     */
    public static HttpEngine wishingWellEngine;
    /**
     * Lock object used while building wishingWellEngine.
     */
    private static Object sync = new Object();
    private RelativeLayout loading;
    private RelativeLayout load_failed;
    private RelativeLayout unsupported;
    private ImageViewTouchViewPager imageViewPager;
    private LinearLayout bottom;
    private TextView current;
    private TextView total;
    private Handler timer;
    private Runnable task;
    private long interval;
    private Guid taskId;
    private Guid taskLogId;
    private String name;
    private ImageAdapter adapter;
    /**
     * Image ids of the converted preview, one per page; null until a Converted status arrives, and
     * ImageAdapter reads its length.
     */
    private Guid[] images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.preview_activity);
        // initWidget must run first: it finds the views and reads the extras that initActionBar
        // (name) and getPreview (loading, taskId, taskLogId) use.
        initWidget();
        initActionBar();
        getPreview();
        // The timer is created only after the first request is sent; startTask posts nothing while
        // timer or task is null.
        initTimer();
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        // Falls back to the generic preview title when the Name extra is missing or empty.
        if (TextUtils.isEmpty(name)) {
            mAbTitleBar.setTitleText(R.string.preview);
        } else {
            mAbTitleBar.setTitleText(name);
        }
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AttachmentPreviewActivity.this.finish();
            }
        });
    }

    private void initWidget() {
        loading = (RelativeLayout) findViewById(R.id.rl_loading);
        load_failed = (RelativeLayout) findViewById(R.id.rl_load_failed);
        unsupported = (RelativeLayout) findViewById(R.id.rl_unsupported);
        imageViewPager = (ImageViewTouchViewPager) findViewById(R.id.pager);
        bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        current = (TextView) findViewById(R.id.tv_current);
        total = (TextView) findViewById(R.id.tv_total);

        taskId = (Guid) getIntent().getSerializableExtra("WishId");
        taskLogId = (Guid) getIntent().getSerializableExtra("WishLogId");
        name = getIntent().getStringExtra("Name");

        imageViewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {
                        // Pages are 0-based and the counter is 1-based, so position 0 shows 1.
                        // onPageScrolled reports the leftmost visible page, so the number also
                        // updates during a drag, not only when a page is selected.
                        setCurrentNum(position + 1);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });
    }

    public static HttpEngine getWishingWellEngine() {
        // Double-checked: the unsynchronized test skips locking in the usual case, and the repeat
        // inside the lock stops two threads from both building an engine. A new engine is made
        // when none exists or when the stored token differs from the one the engine was built
        // with.
        if (wishingWellEngine == null || !(DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(wishingWellEngine.getAccessToken()))) {
            synchronized (sync) {
                if (wishingWellEngine == null || !(DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(wishingWellEngine.getAccessToken()))) {
                    String wishingWellEngineUrl = DirectoryConfiguration.getDefaultWishingWellService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(wishingWellEngineUrl)) {
                        // Without a service address no engine is built and null is returned; any
                        // engine built earlier stays in the static field.
                        return null;
                    }
                    wishingWellEngine = new HttpEngine(wishingWellEngineUrl, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        }
        return wishingWellEngine;
    }

    private void getPreview() {
        // Loading is shown on every call, including each 10-second poll.
        loading.setVisibility(View.VISIBLE);
        GetAttachmentsPreview item = new GetAttachmentsPreview(taskId,
                taskLogId, null);
        HttpEngine engine = getWishingWellEngine();
        if (engine != null) {
            engine.invokeAsync(item, 3, true, new HttpEngineCallback() {

                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    // loading is null only after onDestroy, so this skips replies that arrive once
                    // the activity is gone.
                    if (loading != null) {
                        AttachmentsPreview attachmentsPreview = ((GetAttachmentsPreview) item)
                                .getOutput();
                        int code = attachmentsPreview.getCode();
                        // Any non-zero code is treated as a failure and shows the failed view.
                        if (code == 0) {
                            List<Previews> list = attachmentsPreview
                                    .getPreviewses();
                            if (list != null && list.size() != 0) {
                                // Only the first preview entry decides the state; an empty or null
                                // list counts as failed.
                                Previews previews = list.get(0);
                                if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_CannotBeConverted
                                        .value() == previews.getStatus().value()) {
                                    // Final states release the timer first, so no queued poll can
                                    // bring the loading view back.
                                    cancelTaskAndReleaseTimer();
                                    loading.setVisibility(View.GONE);
                                    unsupported.setVisibility(View.VISIBLE);
                                } else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_ConversionFailed
                                        .value() == previews.getStatus()
                                        .value()) {
                                    cancelTaskAndReleaseTimer();
                                    loading.setVisibility(View.GONE);
                                    load_failed.setVisibility(View.VISIBLE);
                                } else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_Converted
                                        .value() == previews.getStatus()
                                        .value()) {
                                    cancelTaskAndReleaseTimer();
                                    // images must be set before the adapter is attached, because
                                    // getCount reads images.length; for example, three ids give a
                                    // total of 3 and pages 0 to 2.
                                    images = previews.getImageIds();
                                    loading.setVisibility(View.GONE);
                                    imageViewPager.setVisibility(View.VISIBLE);
                                    bottom.setVisibility(View.VISIBLE);
                                    setTotalNum(images.length);
                                    adapter = new ImageAdapter();
                                    imageViewPager.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                } else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_BeingConverted
                                        .value() == previews.getStatus()
                                        .value()) {
                                    // Conversion is still running: getPreview is queued to run
                                    // again after interval (10 s), and the loading view stays on
                                    // screen.
                                    startTask();
                                }
                            } else {
                                cancelTaskAndReleaseTimer();
                                loading.setVisibility(View.GONE);
                                load_failed.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cancelTaskAndReleaseTimer();
                            loading.setVisibility(View.GONE);
                            load_failed.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (loading != null) {
                        cancelTaskAndReleaseTimer();
                        loading.setVisibility(View.GONE);
                        load_failed.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Without an engine no request can be made, so the failed view is shown straight away.
            if (loading != null) {
                cancelTaskAndReleaseTimer();
                loading.setVisibility(View.GONE);
                load_failed.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initTimer() {
        // 10 * 1000 ms = 10 seconds between status polls.
        interval = 10 * 1000L;
        // Created on the UI thread in onCreate or reload, so the posted task, and hence
        // getPreview, runs on that thread.
        timer = new Handler();
        task = new Runnable() {

            @Override
            public void run() {
                getPreview();
            }
        };
    }

    private void setCurrentNum(int position) {
        current.setText(String.valueOf(position));
    }

    private void setTotalNum(int total) {
        this.total.setText(String.valueOf(total));
    }

    /**
     * Public with a View parameter so that a layout button can call it. It hides every state view,
     * rebuilds the timer that a final state released, and requests the status again; getPreview
     * shows loading.
     */
    public void reload(View v) {
        cancelTaskAndReleaseTimer();
        loading.setVisibility(View.GONE);
        load_failed.setVisibility(View.GONE);
        unsupported.setVisibility(View.GONE);
        imageViewPager.setVisibility(View.GONE);
        bottom.setVisibility(View.GONE);
        initTimer();
        getPreview();
    }

    private void cancelTaskAndReleaseTimer() {
        // Guarded so that a second call does nothing. Nulling both fields is what stops startTask
        // from posting after a final state.
        if (timer != null && task != null) {
            timer.removeCallbacks(task);
            timer = null;
            task = null;
        }
    }

    private void startTask() {
        // Posts at most one delayed getPreview per status reply, so polls form a chain rather than
        // a fixed repeating timer.
        if (timer != null && task != null) {
            timer.postDelayed(task, interval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling loading marks the activity as gone for the pending HTTP callbacks.
        loading = null;
        load_failed = null;
        unsupported = null;
        imageViewPager = null;
        taskId = null;
        taskLogId = null;
        if (adapter != null) {
            adapter = null;
        }
        // Removes any queued poll so that getPreview does not run on a destroyed activity.
        cancelTaskAndReleaseTimer();
        setContentView(R.layout.view_null);
    }

    /**
     * Pager adapter for the preview images
     */
    class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The adapter is attached only after images is set in the Converted branch.
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page view itself, so that view is the key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(AttachmentPreviewActivity.this.getBaseContext(),
                    R.layout.preview_detail_item, null);
            ImageViewTouch photoView = (ImageViewTouch) view
                    .findViewById(R.id.preview_image_view);
            // Requests each image sized to the screen's width and height, as jpg.
            String url = CollaborationHeart.getTaskForceImageHub()
                    .getImageUrl(images[position], 2,
                            DensityUtils.getScreenWidth(AttachmentPreviewActivity.this
                                    .getBaseContext()), DensityUtils
                                    .getScreenHeight(AttachmentPreviewActivity.this
                                            .getBaseContext()),
                            "jpg");
            BOImageLoader.getInstance().DisplayImage(url, photoView);

            // A tag such as image#0 marks the page by its position.
            photoView.setTag("image#" + position);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

    }
}
