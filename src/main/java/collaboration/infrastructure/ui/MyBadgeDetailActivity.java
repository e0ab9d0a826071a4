/*
 * Shows one badge's details: a list header with the badge's name, description, icon and award
 * count, followed by the list of award records fetched from the server. onCreate builds the header
 * and reads the badge and user from the launching Intent. It draws the header from that badge with
 * a count of zero, then requests the records asynchronously. On a successful reply with code 0,
 * the header is redrawn from the server's badge and record count, and the adapter is attached.
 * onDestroy nulls the fields, and the request callbacks check mActivity for null so they ignore
 * replies that arrive after the screen is gone.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.entity.Record;
import collaboration.infrastructure.entity.UserBadge;
import collaboration.infrastructure.invokeitems.GetUserBadgeRecords;
import collaboration.infrastructure.ui.adapter.ListViewMyBadgeDetailAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.List;

/**
 * 继承BaseActivity
 */
public class MyBadgeDetailActivity extends BaseActivity {


    /**
     * 返回的数据下标，从0开始
     */
    private static int START = 0;
    /**
     * 返回的数据个数，这里默认数据很大，一次返回
     */
    private static int COUNT = 9999;
    /**
     * Built with userId in initData, but only attached to the list once records arrive, so the
     * list shows only the header until the request succeeds.
     */
    private ListViewMyBadgeDetailAdapter lvMyBadgeDetailAdapter;
    private ListView lv_badge_detail;
    private BitmapMemoryImageView iv_badge;
    private TextView tv_badge_title;
    private TextView tv_badge_content;
    private TextView tv_badges_count;
    private Context mContext;
    private Activity mActivity;
    /**
     * The badge passed in by the caller; the header is drawn from it before any server data
     * arrives.
     */
    private Badge badge;
    private Guid userId;
    private Guid badgeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setAbContentView(R.layout.activity_my_badge_detail);

        this.mContext = this.getApplicationContext();
        this.mActivity = this;

        // Order matters: initWidget creates the header TextViews that initData and
        // initListViewHeaderData write to, and initData fills badge, userId and badgeId before
        // they are read.
        initActionBar();
        initWidget();
        initData();
        // A count of zero keeps the count label hidden until the server reports how many records
        // exist.
        initListViewHeaderData(badge, 0);
        getDetailData(userId, badgeId);

    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {


        AbTitleBar mAbTitleBar = this.getTitleBar();

        //当标题长度太长时指定要用省略号截断
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        mAbTitleBar.setTitleText(R.string.badge_detail);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyBadgeDetailActivity.this.finish();

            }
        });
    }

    /**
     * 初始化数据(跳转是传过来的所有数据)
     */
    private void initData() {
        Intent intent = getIntent();
        // The caller must supply a "Badge" extra; without it badge is null and the next line
        // throws NullPointerException.
        badge = intent.getParcelableExtra("Badge");
        badgeId = badge.id;
        userId = (Guid) intent.getSerializableExtra("UserId");
        tv_badge_title.setText(badge.name);
        tv_badge_content.setText(badge.description);
        getBadgeIcon(badge.imageId, iv_badge);
        lvMyBadgeDetailAdapter = new ListViewMyBadgeDetailAdapter(mActivity, userId);
    }


    /**
     * Format for the award count label: with awardTimes 3, String.format gives "x3"; %1s only sets
     * a minimum width of one, so no padding is added.
     */
    private static String countStr = "x%1s";

    /**
     * 初始化头数据
     *
     * @param badge
     * @param awardTimes 当只有0和1次的时候不显示徽章次数
     */
    private void initListViewHeaderData(Badge badge, int awardTimes) {
        tv_badge_title.setText(badge.name);
        tv_badge_content.setText(badge.description);
        getBadgeIcon(badge.imageId, iv_badge);
        // Zero and one both hide the label; for example, two records show "x2".
        if (0 == awardTimes || 1 == awardTimes) {
            tv_badges_count.setVisibility(View.GONE);
        } else {
            tv_badges_count.setVisibility(View.VISIBLE);
            tv_badges_count.setText(String.format(countStr, awardTimes));
        }
    }


    private RelativeLayout ll_header;

    private void initWidget() {
        // Inflated without a parent because the list adds it as a header view rather than as part
        // of the activity layout.
        ll_header = (RelativeLayout) View.inflate(mContext, R.layout.lv_my_badge_detail_header, null);
        tv_badge_title = (TextView) ll_header.findViewById(R.id.tv_badge_title);
        tv_badge_content = (TextView) ll_header.findViewById(R.id.tv_badge_content);
        tv_badges_count = (TextView) ll_header.findViewById(R.id.tv_badges_count);
        iv_badge = (BitmapMemoryImageView) ll_header.findViewById(R.id.iv_badge);

        lv_badge_detail = (ListView) findViewById(R.id.lv_badge_detail);

        // The header is added before any adapter is set, which older ListView versions require.
        lv_badge_detail.addHeaderView(ll_header);
        lv_badge_detail.setAdapter(null);
    }

    /**
     * 获取明细数据
     *
     * @param userId
     * @param badgeId
     */
    private void getDetailData(Guid userId, Guid badgeId) {
        // The loading view is dismissed on success, on a non-cache failure, and when no engine
        // exists; a cache failure leaves it showing.
        LoadingView.show(mActivity, mActivity);
        GetUserBadgeRecords getUserBadgeRecords = new GetUserBadgeRecords(userId, badgeId, START, COUNT);
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            // START and COUNT ask for records from index 0 up to 9999 items, so all records come
            // back as one page.
            engine.invokeAsync(getUserBadgeRecords, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
                    // mActivity is null after onDestroy, so a reply that arrives late touches no
                    // views.
                    if (null != mActivity) {
                        LoadingView.dismiss();
                        GetUserBadgeRecords.UserBadgeRecords userBadgeRecords = ((GetUserBadgeRecords) item).getOutput();
                        // Only code 0 is handled; any other code leaves the loading view dismissed
                        // and the list showing only the header.
                        switch (userBadgeRecords.code) {
                            case 0:
                                UserBadge userBadge = userBadgeRecords.userBadge;
                                Badge badge = userBadge.badge;
                                // A null server badge keeps the header drawn from the Intent's
                                // badge, including its hidden count.
                                if (null != badge) {
                                    initListViewHeaderData(badge, userBadge.records.size());

                                }
                                List<Record> records = userBadge.records;
                                lvMyBadgeDetailAdapter.setRecords(records);
                                // The adapter is attached here for the first time, so the records
                                // appear below the header.
                                lv_badge_detail.setAdapter(lvMyBadgeDetailAdapter);
                                lvMyBadgeDetailAdapter.notifyDataSetChanged();
                                break;
                        }
                    }

                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isFromCache) {
                    if (null != mActivity) {
                        // A failed read from the cache keeps the loading view up and shows no
                        // toast; only a failure that is not from the cache dismisses it and
                        // reports the network problem.
                        if (isFromCache) {
                            LoadingView.show(mActivity, mActivity);
                        } else {
                            LoadingView.dismiss();
                            Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
        } else {
            // With no engine, no request is made; the loading view is closed and an error toast is
            // shown.
            LoadingView.dismiss();
            showToast(R.string.loadingdata_http_error);
        }
    }

    /**
     * 根据图片ID获取徽章图标并设置到ImageView中显示
     *
     * @param portraitId
     * @param iv
     */
    private void getBadgeIcon(Guid portraitId, BitmapMemoryImageView iv) {
        // Asks the directory image hub for a PNG at the medium portrait size in both dimensions;
        // the loader then displays it in the given view.
        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(portraitId,
                7,
                Constants.portraitSizeM, Constants.portraitSizeM, "png");

        BOImageLoader.getInstance().DisplayImage(url, iv);

    }

    @Override
    protected void onDestroy() {
        // Clearing mActivity is what makes the request callbacks above ignore late replies.
        mContext = null;
        mActivity = null;
        ll_header = null;
        tv_badge_title = null;
        tv_badge_content = null;
        lv_badge_detail = null;
        iv_badge = null;
        lvMyBadgeDetailAdapter = null;
        userId = null;
        badgeId = null;
        // Swaps in an empty layout before calling super.onDestroy.
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
