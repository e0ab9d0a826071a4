package mimeno.footprintgraph.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.log.Logger;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.footprintgraph.ui.adapter.MainViewPagerAdapter;
import mimeno.footprintgraph.ui.fragments.BaseFragment;
import mimeno.footprintgraph.ui.fragments.HistoryFragment;
import mimeno.footprintgraph.ui.fragments.TodayFragment;
import mimeno.footprintgraph.ui.fragments.UserAtedFragment;
import mimeno.footprintgraph.ui.view.ControlScrollViewPager;
import mimeno.footprintgraph.ui.view.FootprintSegmentedRadioGroup;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.NotificationEntity;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.NotificaitonEntitysSingleton;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FootprintGraphFragment extends BOFragment {
    private static final Guid MODULE_ID_FOOT_PRINT = Guid.parse("814C99FA-35B7-4327-804C-9DA45EA61AC7");
    private List<BaseFragment> fragments = new ArrayList<>();
    private ControlScrollViewPager mainViewPager;
    private Activity mActivity;
    private ImageView ivUnreadFlag;


    /**
     * 设置未读小点的显示隐藏
     */
    private Observer setUnreadDotIsVisible = new Observer() {
        @Override
        public void update(Observable observable, final Object data) {
            if (mActivity != null && ivUnreadFlag != null) {
                if (data instanceof Boolean) {
                    boolean isVisible = (Boolean) data;
                    if(isVisible){
                        ivUnreadFlag.setVisibility(View.VISIBLE);
                    }else{
                        ivUnreadFlag.setVisibility(View.GONE);
                    }
                }
            }
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;

        NotificationCenter.getInstance().addObserver(8286, setUnreadDotIsVisible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CollaborationHeart.getUserPreferencesMap(mActivity) != null) {
            //是否为第一次引导。
            if (!CollaborationHeart.getUserPreferencesMap(mActivity).getBoolean("userGuideFootprintGraph")) {
                Intent firstLinkTalkGuid = new Intent(mActivity, GuidePageActivity.class);
                firstLinkTalkGuid.putExtra("GuideType", "userGuideFootprintGraph");
                firstLinkTalkGuid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(firstLinkTalkGuid);
            }
        }
    }

    @Override
    public void refreshFragmentData() {
        super.refreshFragmentData();
        getUnreadFlag();
    }

    @Override
    public void initActionBarView() {
        initAbTitleBar();
    }

    private void initAbTitleBar() {
        RelativeLayout rl_segmentedControl = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.footprint_graph_segmented_control, null);

        ivUnreadFlag = (ImageView) rl_segmentedControl.findViewById(R.id.iv_footprint_unread_flag);
        FootprintSegmentedRadioGroup segmentedControl = (FootprintSegmentedRadioGroup) rl_segmentedControl.findViewById(R.id.segment_text);
        segmentedControl.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mainViewPager != null || isAdded()) {
                    if (checkedId == R.id.button_one) {
                        if (mainViewPager != null)
                            mainViewPager.setCurrentItem(0);
                    } else if (checkedId == R.id.button_two) {
                        if (mainViewPager != null)
                            mainViewPager.setCurrentItem(1);
                    }
                }
            }
        });

        AbTitleBar mAbTitleBar = ((BaseActivity) mActivity).getTitleBar();
        setActionBarFromApplication(mAbTitleBar);
        mAbTitleBar.clearRightView();
        mAbTitleBar.clearTitleView();
        LinearLayout linearLayout = mAbTitleBar.getTitleTextLayout();
        linearLayout.removeAllViews();

        linearLayout.addView(rl_segmentedControl);
        View rightView = View.inflate(mActivity, R.layout.layout_right_menu, null);
        ((BaseActivity) mActivity).getTitleBar().addRightView(rightView);

        rightView.findViewById(R.id.footprint_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,FootprintSharingActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(mActivity, getString(R.string.Home_CheckIn_Setting));
            }
        });
        mainViewPager.setCurrentItem(0);

        // 今日足迹打点
        MobclickAgent.onEvent(mActivity, getString(R.string.Home_CheckIn_Today));

    }

    private void setActionBarFromApplication(AbTitleBar abTitleBar) {
        try {

            ModuleMainFragmentTitleParams applicationInstance = FootprintGraphApplication.getApplicationInstance(getActivity());
            if (applicationInstance != null) {
                String title = applicationInstance.title;
                abTitleBar.setTitleText(title);
                abTitleBar.setBackgroundDrawable(getResources().getDrawable(applicationInstance.actionBarBackgroundResourceId));
                int iconResource = applicationInstance.actionBarIconResourceId;
                int iconActionBarResource = applicationInstance.actionBarResourceId;
                if (iconResource != 0) {
                    abTitleBar.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initWidgetListener() {

        mainViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (fragments != null && isAdded()) {
                    BaseFragment baseFragment = fragments.get(position);
                    if (baseFragment != null && baseFragment.isAdded()) {
                        if (ivUnreadFlag.getVisibility() == View.VISIBLE && (baseFragment instanceof HistoryFragment)) {
                            //设置@提到我此时为已读
                            ((HistoryFragment) baseFragment).markReadAtmeFootprints();
                            baseFragment.onRefreshFragment(true);
                        } else {
                            baseFragment.onRefreshFragment(false);
                        }
                    }
                    if (baseFragment instanceof TodayFragment) {
                        // 今日足迹打点
                        MobclickAgent.onEvent(mActivity, getString(R.string.Home_CheckIn_Today));
                    } else if (baseFragment instanceof HistoryFragment) {
                        // 历史足迹打点
                        MobclickAgent.onEvent(mActivity, getString(R.string.Home_CheckIn_History));
                    } else if (baseFragment instanceof UserAtedFragment) {
                        // @足迹打点
                        MobclickAgent.onEvent(mActivity, getString(R.string.Home_CheckIn_At));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_footprint_main, container, false);
        mainViewPager = (ControlScrollViewPager) view.findViewById(R.id.footprint_vp);
        mainViewPager.setOffscreenPageLimit(2);

        initAbTitleBar();
        initWidgetListener();

        MainViewPagerAdapter adapter = new MainViewPagerAdapter(getChildFragmentManager());
        TodayFragment todayFragment = TodayFragment.newInstance();
        fragments.add(todayFragment);
        HistoryFragment historyFragment = HistoryFragment.newInstance();
        fragments.add(historyFragment);

        adapter.setDate(fragments);
        mainViewPager.setAdapter(adapter);

        getUnreadFlag();
        return view;
    }

    /**
     * 更新首页的未读标志
     */
    private void getUnreadFlag() {
        HashMap<Guid, NotificationEntity> allUnreadEntities = NotificaitonEntitysSingleton.getInstance().getNotificationEntities();
        NotificationEntity notificationEntity;
        if (allUnreadEntities != null && allUnreadEntities.containsKey(MODULE_ID_FOOT_PRINT)) {
            notificationEntity = allUnreadEntities.get(MODULE_ID_FOOT_PRINT);
            if (notificationEntity.getNumber() > 0) {
                NotificationCenter.getInstance().postNotification(8286, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("FootprintGraphFragment", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
        ivUnreadFlag = null;
        NotificationCenter.getInstance().removeObserver(8286, setUnreadDotIsVisible);
    }
}
