/*
 * Lists the badges of the user whose Guid arrives as the UserId extra, under a header row that
 * shows that user's badge count. onCreate builds the title bar and the list, then starts two
 * independent async requests: one fills the count text, and the other fills the list or swaps the
 * whole content for an empty-state layout. Tapping a badge row opens MyBadgeDetailActivity with
 * the same user and that badge. Every callback first checks mActivity, which onDestroy nulls, so
 * responses that arrive after teardown are ignored.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.entity.Badge;
import collaboration.infrastructure.entity.UserBadge;
import collaboration.infrastructure.invokeitems.GetUserBadgeCounts;
import collaboration.infrastructure.invokeitems.GetUserBadges;
import collaboration.infrastructure.ui.adapter.ListViewMyBadgeAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.List;

public class MyBadgeActivity extends BaseActivity {
    /**
     * Passed as the start and count arguments of the single GetUserBadges request, so all badges
     * are asked for at once, up to 9999.
     */
    private static int START = 0;
    private static int MAX_COUNT = 9999;

    private Context mContext;
    private Activity mActivity;

    private ListView lv_badge;
    private RelativeLayout rl_header;
    private TextView tv_badges_count;

    private ListViewMyBadgeAdapter listViewMyBadgeAdapter;

    private Guid userId;
    private List<UserBadge> userBadgeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_my_badge);
        mContext = getApplicationContext();
        // Besides serving as the activity reference, mActivity is the liveness flag that the async
        // callbacks test.
        mActivity = this;
        userId = (Guid) getIntent().getSerializableExtra("UserId");

        initActionBar();
        initWidget();
        getUserBadgesCount(userId);
        getUserBadges();
    }

    private void initActionBar() {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        // Shows my_badge when the viewed userId equals the stored user id from
        // DirectoryConfiguration, and other_badge otherwise.
        mAbTitleBar.setTitleText(DirectoryConfiguration.getUserId(mContext).equals(userId) ? R.string.my_badge : R.string.other_badge);
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBadgeActivity.this.finish();
            }
        });
    }

    private void initWidget() {
        rl_header = (RelativeLayout) View.inflate(mContext, R.layout.lv_my_badge_header, null);
        lv_badge = (ListView) findViewById(R.id.lv_badge);
        tv_badges_count = (TextView) rl_header.findViewById(R.id.tv_badges_count);
        // The header becomes list position 0, so the click listener ignores position 0 and maps a
        // tap to index position - 1. For example, tapping the first badge gives position 1, which
        // is index 0.
        lv_badge.addHeaderView(rl_header);

        listViewMyBadgeAdapter = new ListViewMyBadgeAdapter(mContext, mActivity);
        // No adapter is attached until a non-empty badge list arrives in getUserBadges.
        lv_badge.setAdapter(null);
        lv_badge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (userBadgeList != null && position != 0) {
                    UserBadge userBadge = userBadgeList.get(position - 1);
                    Badge badge = userBadge.badge;
                    startMyBadgeDetailActivity(userId, badge);
                }
            }
        });
    }

    /**
     * Does nothing for a null or empty userId. A non-zero code, an empty list, a non-cache failure
     * or a missing engine each replace the whole content with my_badge_null, which also removes
     * the header count.
     */
    private void getUserBadges() {
        if (!Guid.isNullOrEmpty(userId)) {
            GetUserBadges getUserBadges = new GetUserBadges(userId, START, MAX_COUNT);
            HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
            if (httpEngine != null) {
                httpEngine.invokeAsync(getUserBadges, 4, true, new HttpEngineHandleStatusCallBack(MyBadgeActivity.this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
                        if (mActivity != null) {
                            LoadingView.dismiss();
                            GetUserBadges.UserBadges output = ((GetUserBadges) item).getOutput();
                            if (output.code == 0) {
                                userBadgeList = output.userBadges;
                                if (userBadgeList != null && userBadgeList.size() > 0) {
                                    // The badges are stored in the adapter before it is attached,
                                    // then notifyDataSetChanged redraws the rows.
                                    listViewMyBadgeAdapter.setUserBadges(userBadgeList);
                                    lv_badge.setAdapter(listViewMyBadgeAdapter);
                                    listViewMyBadgeAdapter.notifyDataSetChanged();
                                } else {
                                    setAbContentView(R.layout.my_badge_null);
                                }
                            } else {
                                setAbContentView(R.layout.my_badge_null);
                            }
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
                        if (mActivity != null) {
                            // A failure flagged fromCache keeps the loading view showing; only a
                            // failure that is not from cache switches to the empty layout.
                            if (fromCache) {
                                LoadingView.show(mActivity, mActivity);
                            } else {
                                LoadingView.dismiss();
                                setAbContentView(R.layout.my_badge_null);
                            }
                        }
                    }
                });
            } else {
                LoadingView.dismiss();
                setAbContentView(R.layout.my_badge_null);
            }
        }
    }

    /**
     * On success the count is written as plain digits, e.g. 12 shows as "12". A non-zero code, a
     * failure, a missing engine or an empty userId each write "x0" instead.
     */
    private void getUserBadgesCount(Guid userId) {
        if (!Guid.isNullOrEmpty(userId)) {
            GetUserBadgeCounts getUserBadgeCounts = new GetUserBadgeCounts(userId);
            HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
            if (httpEngine != null) {
                httpEngine.invokeAsync(getUserBadgeCounts, 4, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
                        if (mActivity != null) {
                            GetUserBadgeCounts.UserBadgeCounts output = ((GetUserBadgeCounts) item).getOutput();
                            if (output.code == 0) {
                                tv_badges_count.setText(String.valueOf(output.badgeCounts));
                            } else {
                                tv_badges_count.setText("x0");
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean fromCache) {
                        if (mActivity != null) {
                            tv_badges_count.setText("x0");
                        }
                    }
                });
            } else {
                tv_badges_count.setText("x0");
            }
        } else {
            tv_badges_count.setText("x0");
        }
    }

    /**
     * Passes the viewed userId rather than the stored user id, so the detail screen matches the
     * list it came from.
     */
    private void startMyBadgeDetailActivity(Guid userId, Badge badge) {
        Intent intent = new Intent(mActivity, MyBadgeDetailActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("Badge", badge);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Nulling mActivity lets pending callbacks see the activity as gone. The content is then
        // replaced with view_null before super.onDestroy runs.
        mContext = null;
        mActivity = null;
        lv_badge = null;
        rl_header = null;
        tv_badges_count = null;
        listViewMyBadgeAdapter = null;
        userId = null;
        userBadgeList = null;
        setAbContentView(R.layout.view_null);
        super.onDestroy();
    }
}
