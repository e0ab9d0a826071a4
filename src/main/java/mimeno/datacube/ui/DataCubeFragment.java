package mimeno.datacube.ui;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.entity.PreferencesMap;
import mimeno.datacube.entity.UnreadSummary;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetUnreadSummaryInvokeItem;
import mimeno.datacube.ui.fragment.DCBaseFragment;
import mimeno.datacube.ui.fragment.DCIWriteReportFragment;
import mimeno.datacube.ui.fragment.DCReceiveReportFragment;
import mimeno.datacube.ui.fragment.DCUserReportFragment;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.SegmentedRadioGroup;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * The module's main page: three pages behind a segmented bar, the templates the user writes
 * reports with, the summaries of the reports the user wrote and those of the reports the user
 * receives, with the unread counts on the bar; the title bar leads to the template management.
 */
public class DataCubeFragment extends BOFragment {

    private Activity hostActivity;
    private View rootView;
    private ViewPager viewPager;
    private SegmentedRadioGroup tabGroup;
    private RadioButton writeTab;
    private RadioButton receivedTab;
    private final DCBaseFragment[] pages = new DCBaseFragment[3];
    private final int[] tabIds = new int[]{R.id.rbWrite, R.id.rbWritten, R.id.rbReceived};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        NotificationCenter.getInstance().addObserver(8256, refreshUnread);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(8256, refreshUnread);
        hostActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dc_fragment_main, container, false);
        initActionBarView();
        tabGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.rgTabs);
        tabGroup.changeButtonsImages(PickFriendsType.DATA_CUBE);
        writeTab = (RadioButton) rootView.findViewById(R.id.rbWrite);
        receivedTab = (RadioButton) rootView.findViewById(R.id.rbReceived);
        pages[0] = new DCUserReportFragment();
        pages[1] = new DCIWriteReportFragment();
        pages[2] = new DCReceiveReportFragment();
        viewPager = (ViewPager) rootView.findViewById(R.id.vpPages);
        // All pages are made at once; a page loads its data when it is brought to the front.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.check(tabIds[position]);
            }
        });
        tabGroup.check(R.id.rbWrite);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < tabIds.length; i++) {
                    if (tabIds[i] == checkedId && viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    }
                }
            }
        });
        showGuide();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUnreadSummary();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void initActionBarView() {
        AbTitleBar titleBar = ((BaseActivity) hostActivity).getTitleBar();
        titleBar.setVisibility(View.VISIBLE);
        titleBar.clearTitleView();
        titleBar.clearRightView();
        try {
            ModuleMainFragmentTitleParams params = DataCubeApplication.getApplicationInstance(hostActivity);
            titleBar.setTitleText(params.title);
            titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(params.actionBarBackgroundResourceId));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        View rightView = LayoutInflater.from(hostActivity).inflate(R.layout.actionbar_right_view_layout, null);
        TextView manageView = (TextView) rightView.findViewById(R.id.tvRight);
        manageView.setVisibility(View.VISIBLE);
        manageView.setText(R.string.dc_title_activity_manage);
        manageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showManageActivity(hostActivity);
                }
            }
        });
        titleBar.addRightView(rightView);
    }

    @Override
    public void refreshFragmentData() {
        DCBaseFragment page = pages[viewPager.getCurrentItem()];
        if (page.isAdded()) {
            page.requestGetData();
        }
        loadUnreadSummary();
    }

    /**
     * The first time the module is opened its guide page is shown.
     */
    private void showGuide() {
        PreferencesMap preferences = CollaborationHeart.getUserPreferencesMap(hostActivity);
        if (preferences != null && !Boolean.TRUE.equals(preferences.getBoolean("userGuideDatacubeList"))) {
            Intent intent = new Intent(hostActivity, GuidePageActivity.class);
            intent.putExtra("GuideType", "userGuideDatacubeList");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void loadUnreadSummary() {
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        if (engine == null || hostActivity == null) {
            return;
        }
        GetUnreadSummaryInvokeItem item = new GetUnreadSummaryInvokeItem(DirectoryConfiguration.getUserId(hostActivity));
        engine.invokeAsync(item, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                BaseHttpInvokeItem.RequestResult result = ((GetUnreadSummaryInvokeItem) invokeItem).getResult();
                if (rootView != null && result.code == 0) {
                    showUnread((UnreadSummary) result.result.get("UnreadSummary"));
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
            }
        });
    }

    private void showUnread(UnreadSummary summary) {
        writeTab.setText(tabText(R.string.dc_tab_write, summary.getUnreadReportTemplateCount()));
        receivedTab.setText(tabText(R.string.dc_tab_received, summary.getUnreadReportCount()));
    }

    private String tabText(int nameId, int unread) {
        String name = getString(nameId);
        return unread > 0 ? getString(R.string.dc_tab_unread, name, unread) : name;
    }

    /**
     * Posted when something was marked read.
     */
    private final Observer refreshUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            loadUnreadSummary();
        }
    };
}
