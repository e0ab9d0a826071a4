/*
 * Shows the converted pages of an attachment as a swipeable, zoomable image pager for the task and
 * task log ids passed in the intent. onCreate wires the views, sets the title, asks the server for
 * the preview status and builds a Handler-based timer. While the server reports the attachment as
 * still being converted, the timer posts getPreview again after ten seconds. Empty results, error
 * codes, unconvertible, failed and converted results cancel the timer and switch which of the
 * loading, failed, unsupported or pager views is visible. reload hides every panel and rebuilds
 * the timer before asking again, because cancelling nulls the handler and runnable.
 */
package mimeno.taskforce.ui;

import android.common.DensityUtils;
import android.common.Guid;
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
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.garmedor.taskforce.entity.AttachmentsPreview;
import com.garmedor.taskforce.entity.AttachmentsPreviewStatus;
import com.garmedor.taskforce.entity.Previews;
import com.garmedor.taskforce.httpinvokeitems.GetAttachmentsPreview;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import java.util.List;

public class PreviewActivity extends BaseActivity {

    private ImageViewTouchViewPager imageViewPager;
    private ImageAdapter adapter;
    /**
     * Ids of the converted page images, set only when the status is Converted; ImageAdapter
     * indexes it by page position.
     */
    private Guid[] images;
    private RelativeLayout loading;
    private RelativeLayout load_failed;
    private RelativeLayout unsupported;
    private Guid taskId;
    private Guid taskLogId;
    private LinearLayout bottom;
    private TextView current;
    private TextView total;
    /**
     * timer and task are nulled together by cancelTaskAndReleaseTimer, and startTask does nothing
     * while either is null, so polling stays off until initTimer recreates them.
     */
    private Handler timer;
    private Runnable task;
    /**
     * Delay between polls in milliseconds, set by initTimer.
     */
    private long interval;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: initWidget reads the intent extras, so the name is already set when
        // initActionBar picks the title, and getPreview needs taskId and taskLogId.
        setAbContentView(R.layout.preview_activity);
        initWidget();
        initActionBar();
        getPreview();
        initTimer();
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        // With no "Name" extra, or an empty one, the generic preview string becomes the title; a
        // long name is cut with a trailing ellipsis.
        if (TextUtils.isEmpty(name)) {
            mAbTitleBar.setTitleText(R.string.preview);
        }
        else {
            mAbTitleBar.setTitleText(name);
        }
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewActivity.this.finish();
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

        // If the extras are absent these stay null and are passed that way into the preview
        // request.
        taskId = (Guid) getIntent().getSerializableExtra("TaskId");
        taskLogId = (Guid) getIntent().getSerializableExtra("TaskLogId");
        name = getIntent().getStringExtra("Name");
        imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Updates the counter while a drag is still in progress, not only when a page
                // settles; ViewPager reports the zero-based first visible page here, so the first
                // page shows 1.
                setCurrentNum(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void getPreview() {
        // Shown on every call, including each ten-second poll, until a final status hides it.
        loading.setVisibility(View.VISIBLE);
        GetAttachmentsPreview item = new GetAttachmentsPreview(taskId, taskLogId);
        // The arguments 3 and true pass straight to the engine; the callback below receives the
        // result.
        TaskForceApplication.getTaskForceEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                // onDestroy sets loading to null, so a response that arrives after the activity is
                // gone is ignored.
                if (loading != null) {
                    GetAttachmentsPreview item = (GetAttachmentsPreview) invokeItem;
                    AttachmentsPreview attachmentsPreview = item.getOutput();
                    // Code 0 is the only success code; any other code ends polling and shows the
                    // failed panel.
                    if (0 == attachmentsPreview.getCode()) {
                        List<Previews> list = attachmentsPreview.getPreviewses();
                        if (list == null || list.size() == 0) {
                            cancelTaskAndReleaseTimer();
                            loading.setVisibility(View.GONE);
                            load_failed.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Only the first Previews entry decides the outcome; any later entries
                            // are ignored.
                            Previews previews = list.get(0);
                            if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_CannotBeConverted.value() == previews
                                    .getStatus().value()) {
                                cancelTaskAndReleaseTimer();
                                loading.setVisibility(View.GONE);
                                unsupported.setVisibility(View.VISIBLE);
                            }
                            else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_ConversionFailed.value() == previews
                                    .getStatus().value()) {
                                cancelTaskAndReleaseTimer();
                                loading.setVisibility(View.GONE);
                                load_failed.setVisibility(View.VISIBLE);
                            }
                            else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_Converted.value() == previews.getStatus()
                                    .value()) {
                                // Polling stops before the pages are shown, so no later response
                                // can rebuild the pager.
                                cancelTaskAndReleaseTimer();
                                images = previews.getImageIds();
                                loading.setVisibility(View.GONE);
                                imageViewPager.setVisibility(View.VISIBLE);
                                bottom.setVisibility(View.VISIBLE);
                                // The total comes from the image count; for example, 5 ids show 5,
                                // and the counter runs from 1 to 5.
                                setTotalNum(images.length);
                                // A fresh adapter is built for each Converted response; getCount
                                // reads images, so the adapter must be created only after images
                                // is set.
                                adapter = new ImageAdapter();
                                imageViewPager.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            else if (AttachmentsPreviewStatus.AttachmentsPreviewStatus_BeingConverted.value() == previews
                                    .getStatus().value()) {
                                // Leaves the loading panel up and schedules one more getPreview
                                // after the interval. A status matching none of these four cases
                                // changes neither the screen nor the timer.
                                startTask();
                            }
                        }
                    }
                    else {
                        cancelTaskAndReleaseTimer();
                        loading.setVisibility(View.GONE);
                        load_failed.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                if (loading != null) {
                    cancelTaskAndReleaseTimer();
                    loading.setVisibility(View.GONE);
                    load_failed.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initTimer() {
        // 10 * 1000 = 10000 ms, so polls are ten seconds apart.
        interval = 10 * 1000;
        // new Handler() binds to the looper of the thread calling initTimer, so the posted
        // getPreview runs on that thread.
        timer = new Handler();
        task = new Runnable() {
            @Override
            public void run() {
                getPreview();
            }
        };
    }

    /**
     * One page per entry in images; each page holds a zoomable image view.
     */
    class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added once the pager drops that position.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates a new layout; views are not reused between positions.
            View imageLayout = View.inflate(getBaseContext(), R.layout.preview_detail_item, null);
            ImageViewTouch photoView = (ImageViewTouch) imageLayout.findViewById(R.id.preview_image_view);
            // The image is requested sized to the screen width and height, in jpg format.
            String url =
                    CollaborationHeart.getTaskForceImageHub().getImageUrl(images[position], 2, DensityUtils.getScreenWidth(getBaseContext()),
                            DensityUtils.getScreenHeight(getBaseContext()), "jpg");

            BOImageLoader.getInstance().DisplayImage(url, photoView);

            // Tags the view by position, for example "image#0" for the first page.
            photoView.setTag("image#" + position);

            container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageLayout;
        }
    }

    private void setCurrentNum(int position) {
        current.setText(String.valueOf(position));
    }

    private void setTotalNum(int size) {
        total.setText(String.valueOf(size));
    }

    /**
     * Hides every panel, including loading, which getPreview shows again. initTimer must run first
     * because cancelTaskAndReleaseTimer has nulled the handler, and startTask would otherwise
     * never poll.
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
        // Removes any pending poll before dropping the references, so a queued getPreview cannot
        // fire after cancellation.
        if (timer != null && task != null) {
            timer.removeCallbacks(task);
            timer = null;
            task = null;
        }
    }

    private void startTask() {
        if (timer != null && task != null) {
            // Posts a single delayed run. Each BeingConverted response schedules the next run, so
            // polling is a chain of single posts, not a repeating timer.
            timer.postDelayed(task, interval);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling loading makes any callback still in flight skip its work.
        loading = null;
        load_failed = null;
        unsupported = null;
        imageViewPager = null;
        taskId = null;
        taskLogId = null;

        if (adapter != null) {
            adapter = null;
        }

        // Removes a queued poll so getPreview is not called after destruction.
        cancelTaskAndReleaseTimer();
        setContentView(R.layout.view_null);
    }
}
