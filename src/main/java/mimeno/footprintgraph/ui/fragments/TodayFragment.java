package mimeno.footprintgraph.ui.fragments;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.footprintgraph.entity.Footprint;
import mimeno.footprintgraph.invokeitems.GetUserFootprints;
import mimeno.footprintgraph.ui.CreateFootprintActivity;
import mimeno.footprintgraph.ui.FootprintDetailActivity;
import mimeno.footprintgraph.ui.FootprintGraphApplication;
import mimeno.footprintgraph.ui.FootprintLocusActivity;
import mimeno.footprintgraph.ui.R;
import mimeno.footprintgraph.ui.adapter.TodayListViewAdapter;

import collaboration.infrastructure.ui.timeselect.TimeUtils;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The user's own footprints of today, newest first, under a header to check in and to see
 * today's routes. Each footprint is numbered in the order of the day, the first check-in being 1,
 * and the next check-in gets the number after the last.
 */
public class TodayFragment extends BaseFragment {

    private static final int COUNT = 999;
    private static final int FIRST_LOAD = 102;
    private static final int RELOAD = 101;

    private Activity mActivity;
    private PullToRefreshListView ptrListView;
    private TodayListViewAdapter todayListViewAdapter;
    private TextView countView;
    private List<Footprint> footprints = new ArrayList<Footprint>();
    private int totalCount;

    public static TodayFragment newInstance() {
        return new TodayFragment();
    }

    /**
     * Notification 8285: the user checked in, so today's list is loaded again.
     */
    private Observer footprintCreated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (mActivity != null && todayListViewAdapter != null) {
                getData(RELOAD);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        NotificationCenter.getInstance().addObserver(8285, footprintCreated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_footprint_today, container, false);
        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.today_list);
        ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ListView listView = ptrListView.getRefreshableView();

        View header = inflater.inflate(R.layout.footprint_today_header, listView, false);
        countView = (TextView) header.findViewById(R.id.today_count);
        header.findViewById(R.id.today_check_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, CreateFootprintActivity.class);
                    intent.putExtra("FootprintNum", totalCount + 1);
                    startActivity(intent);
                }
            }
        });
        header.findViewById(R.id.today_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    // Without extras the route screen shows today's routes of everyone the user
                    // can see.
                    startActivity(new Intent(mActivity, FootprintLocusActivity.class));
                }
            }
        });
        listView.addHeaderView(header);

        todayListViewAdapter = new TodayListViewAdapter(mActivity);
        todayListViewAdapter.setDate(footprints);
        ptrListView.setAdapter(todayListViewAdapter);
        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(RELOAD);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - ptrListView.getRefreshableView().getHeaderViewsCount();
                if (index >= 0 && index < footprints.size()) {
                    Intent intent = new Intent(mActivity, FootprintDetailActivity.class);
                    intent.putExtra("FootprintId", footprints.get(index).id);
                    // The newest footprint comes first and is the day's last.
                    intent.putExtra("FootprintNum", footprints.size() - index);
                    startActivity(intent);
                }
            }
        });
        showCount();
        getData(FIRST_LOAD);
        return rootView;
    }

    private void showCount() {
        countView.setText(getString(R.string.today_footprint_count, totalCount));
    }

    /**
     * The first load shows the cached list first, then the network's; a reload asks the network.
     */
    private void getData(int type) {
        HttpEngine engine = FootprintGraphApplication.getFootprintGraphEngineInstance();
        if (engine == null) {
            return;
        }
        GetUserFootprints invokeItem = new GetUserFootprints(DirectoryConfiguration.getUserId(mActivity),
                TimeUtils.getTimesMorning(), TimeUtils.getTimesNight(), 0, COUNT, true);
        engine.invokeAsync(invokeItem, type == FIRST_LOAD ? 4 : 3, true, new HttpEngineHandleStatusCallBack(mActivity,
                HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                if (mActivity == null || ptrListView == null) {
                    return;
                }
                ptrListView.onRefreshComplete();
                GetUserFootprints.Result result = ((GetUserFootprints) item).getOutput();
                if (result.code == 0 && result.footprints != null) {
                    footprints.clear();
                    footprints.addAll(result.footprints);
                    totalCount = Math.max(result.totalCount, footprints.size());
                    todayListViewAdapter.setDate(footprints);
                    todayListViewAdapter.notifyDataSetChanged();
                    showCount();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                if (mActivity != null && ptrListView != null && !isCache) {
                    ptrListView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onRefreshFragment(boolean forWholeRefresh) {
        super.onRefreshFragment(forWholeRefresh);
        if (todayListViewAdapter != null) {
            getData(RELOAD);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8285, footprintCreated);
        mActivity = null;
        ptrListView = null;
        todayListViewAdapter = null;
    }
}
