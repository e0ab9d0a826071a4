/*
 * Lists the report templates for which the user holds the Viewer role, and opens a template's
 * analysis when it is tapped. As in the write-report fragment, getReportTemplateSummaries fetches
 * from a begin time in 1900 and chains getMonthSummaries. handleSummariesList copies the second
 * result's counts by id onto the first list before it reaches the adapter. newInstance returns one
 * cached instance until onDestroy clears it. Notification 8259 updates row read state and 8260,
 * which the write-report fragment also observes, reruns both requests.
 */
package mimeno.datacube.ui.fragment;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.datacube.entity.DCSimpleFilter;
import mimeno.datacube.entity.MarkReadUpdate;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.entity.SelectTime;
import mimeno.datacube.entity.Sort;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.ReportTemplateSummariesInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.ReceiveSummaryListAdapter;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 我收到的报表
 */
public class DCReceiveReportFragment extends DCBaseFragment {
    private PullToRefreshListView listView;
    private ReceiveSummaryListAdapter adapter;
    private FrameLayout emptyView;
    private TextView tvListEmpty;
    /**
     * Null until requestGetData runs, and dereferenced by both request methods and checked by
     * updateAllData, so requests must not start before it is set.
     */
    private DCSimpleFilter simpleFilter;
    /**
     * Result of the first request, kept until getMonthSummaries merges month counts into these
     * objects and passes the list to the adapter.
     */
    List<ReportTemplateSummary>  summariesList;
    /**
     * Single shared instance returned by newInstance until that fragment is destroyed.
     */
    private static DCReceiveReportFragment receiveFragment = null;

    /**
     * The outer check skips the lock once an instance exists. The inner check stops two callers
     * that both passed the outer check from creating two instances.
     */
    public static DCReceiveReportFragment newInstance() {
        if(receiveFragment == null) {
            synchronized (DCReceiveReportFragment.class) {
                if(receiveFragment == null) {
                    receiveFragment = new DCReceiveReportFragment();
                }
            }
        }
        return receiveFragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dc_fragment_receive_form;
    }

    @Override
    public void initView() {
        initListView();
    }

    /**
     * Sets a time selection of 6 and sort option 1 on the filter, then starts the two-step fetch.
     * No user id filter is added here, unlike the write-report fragment. It is skipped without an
     * activity, because the filter and sort lookups take it as context.
     */
    @Override
    public void requestGetData() {
        if (activity != null) {
            SelectTime selectTime = new SelectTime();
            selectTime.setSelectDate(6);
            simpleFilter=  DCSimpleFilter.getInstance(activity);
            simpleFilter.setTime(selectTime);
            simpleFilter.setSort(Sort.getSort(1, activity, null));
            getReportTemplateSummaries();
        }
    }

    /**
     * Binds the views, keeps the adapter's default read-count display and wires item taps and
     * pull-down refresh. It must run before any request callback touches the views or the adapter.
     */
    private void initListView(){
        listView = (PullToRefreshListView) findViewByIds(R.id.listView);
        emptyView = (FrameLayout) findViewByIds(R.id.emptyView);
        tvListEmpty = (TextView) findViewByIds(R.id.tvListEmpty);
        adapter = new ReceiveSummaryListAdapter(activity,R.layout.dc_fragment_receive_summary_list_item);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the pull-to-refresh header row, so one is subtracted; tapping the
                // first summary gives i = 1 and adapter item 0.
                ReportTemplateSummary summary = adapter.getItem(i-1);
                // This fragment passes false here, while the write-report fragment passes true.
                DCUIHelper.showReportAnalysis(activity, summary, false);
            }
        });
        // Pull-down refetches everything through getReportTemplateSummaries; pull-up is empty, so
        // there is no paging.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getReportTemplateSummaries();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

        });
    }



    /**
     * First chained request. It sets the begin time, asks for summaries under the Viewer role only
     * and, on code 0, stores them in summariesList and starts getMonthSummaries. When the
     * application has no data-cube engine, nothing is sent.
     */
    private void getReportTemplateSummaries() {
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        Calendar cal = Calendar.getInstance();
        // Month index 1 is February because Calendar months start at 0, and the current time of
        // day is kept. A call at 09:30:00 formats as "1900-02-01 09:30:00".
        cal.set(1900, 1,1);
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleFilter.setBeginTime(sdf.format(date));
        String roleCombination=ReportTemplateParticipantRole.getRoleCombination(ReportTemplateParticipantRole.Viewer);
        ReportTemplateSummariesInvokeItem invokeItem=new ReportTemplateSummariesInvokeItem(simpleFilter,roleCombination);
        if(dataCubeEngine != null){
            dataCubeEngine.invokeAsync(invokeItem, 4, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean fromCallback) {
                    if(activity != null || listView != null) {
                        ReportTemplateSummariesInvokeItem item = (ReportTemplateSummariesInvokeItem)httpInvokeItem;
                        BaseHttpInvokeItem.RequestResult result = item.getResult();
                        // Any code other than 0 skips storing and chaining, but the refresh
                        // indicator is still stopped below.
                        if(result.code == 0){
                            Object list = result.result.get("ReportTemplateSummaries");
                            summariesList=(List<ReportTemplateSummary>) list;
                            getMonthSummaries();
                        }
                        // Runs when the first request answers, possibly before getMonthSummaries
                        // has finished.
                        listView.onRefreshComplete();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean fromCallback) {
                    if(activity != null || listView != null) {
                        LoadingView.dismiss();
                        listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * Second chained request. It swaps in a new time selection of 6 and asks again for the Viewer
     * role. On code 0 it merges counts, shows summariesList and sets the empty view.
     */
    private void getMonthSummaries(){
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        SelectTime selectTime = new SelectTime();
        selectTime.setSelectDate(6);
        simpleFilter.setTime(selectTime);
        String roleCombination=ReportTemplateParticipantRole.getRoleCombination(ReportTemplateParticipantRole.Viewer);
        ReportTemplateSummariesInvokeItem invokeItem = new ReportTemplateSummariesInvokeItem(simpleFilter, roleCombination);
        if(dataCubeEngine != null){
            dataCubeEngine.invokeAsync(invokeItem, 4, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean fromCallback) {
                    if(activity != null || listView != null) {
                        ReportTemplateSummariesInvokeItem item = (ReportTemplateSummariesInvokeItem)httpInvokeItem;
                        BaseHttpInvokeItem.RequestResult result = item.getResult();
                        if(result.code == 0){
                            Object list = result.result.get("ReportTemplateSummaries");
                            List<ReportTemplateSummary> monthlist=(List<ReportTemplateSummary>) list;
                            // Counts are merged before setData, so the rows render with their
                            // month counts from the start.
                            handleSummariesList(monthlist);
                            // The list shown is the first request's result; monthlist only
                            // contributes counts.
                            adapter.setData(summariesList);
                            // When DCListUtils reports the list empty, the empty message is shown;
                            // otherwise the empty view is hidden.
                            if(DCListUtils.isEmpty(summariesList)){
                                tvListEmpty.setText(R.string.dc_fragment_report_empty);
                                emptyView.setVisibility(View.VISIBLE);
                            }else{
                                emptyView.setVisibility(View.GONE);
                            }
                            // On success the loading view is dismissed only after the merged list
                            // is shown.
                            LoadingView.dismiss();
                        }
                        listView.onRefreshComplete();
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean fromCallback) {
                    if(activity != null || listView != null) {
                        LoadingView.dismiss();
                        listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * For each summary, every month summary with an equal id writes its report count into that
     * summary's month count. Ids missing from monthlist leave the old count, and a repeated id
     * means the last match wins. Example: summaries X and Y, with monthlist X at 5 reports, gives
     * X a month count of 5 and leaves Y unchanged.
     */
    private void handleSummariesList(List<ReportTemplateSummary> monthlist)
    {
        for (ReportTemplateSummary item:summariesList)
        {
            for (ReportTemplateSummary monthSummary:monthlist) {
                    if(monthSummary.getId().equals(item.getId()))
                    {
                        item.setMonthReportCount(monthSummary.getReportCount());
                    }
            }
        }
    }


    /**
     * Registers for 8259 and 8260 using the observer fields, which are created when the fragment
     * is constructed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NotificationCenter.getInstance().addObserver(8259, updateListUnread);
        NotificationCenter.getInstance().addObserver(8260, updateAllData);
    }

    /**
     * Removes both observers with the ids used in onAttach. It then clears the cached instance
     * under the same lock as newInstance, but only if the cache still points at this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8259, updateListUnread);
        NotificationCenter.getInstance().removeObserver(8260, updateAllData);
        synchronized (DCReceiveReportFragment.class) {
            if (receiveFragment == this) {
                receiveFragment = null;
            }
        }
    }

    /**
     * Handles 8259 by passing a MarkReadUpdate payload to the adapter's setReportItemMarkRead.
     * Null and other payload types are ignored.
     */
    private Observer updateListUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(adapter != null && data != null && data instanceof MarkReadUpdate) {

                MarkReadUpdate markReadUpdate=(MarkReadUpdate)data;
                adapter.setReportItemMarkRead(markReadUpdate);
            }
        }
    };

    /**
     * Handles 8260 by rerunning both requests once the activity, adapter and filter are all set.
     * The filter check keeps getReportTemplateSummaries from running before requestGetData.
     */
    private Observer updateAllData=new Observer(){
        @Override
        public void update(Observable observable, Object data) {

            if(activity != null && adapter != null && simpleFilter != null) {

                getReportTemplateSummaries();
            }

        }
    };


}
