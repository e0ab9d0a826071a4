/*
 * Lists the report templates for which the user id from DirectoryConfiguration holds the
 * RequiredReporter or OptionalReporter role, and opens a template's analysis when it is tapped.
 * requestGetData prepares the filter. getReportTemplateSummaries then fetches summaries from a
 * begin time in 1900 and, on success, chains getMonthSummaries, which applies a fresh time
 * selection of 6 and fetches again. handleSummariesList copies the second result's report counts
 * by id onto the first list, and that first list is what the adapter shows. Notification 8258
 * updates row read state, 8260 reruns both requests, and both observers are added on attach and
 * removed on destroy.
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
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DCIWriteReportFragment extends DCBaseFragment {
    private PullToRefreshListView listView;
    private ReceiveSummaryListAdapter adapter;
    private FrameLayout emptyView;
    private TextView tvListEmpty;
    /**
     * Filter from DCSimpleFilter.getInstance. It is null until requestGetData runs, and both
     * request methods dereference it, so neither may run before that.
     */
    private DCSimpleFilter simpleFilter;
    /**
     * Summaries from the first request, held between the two chained requests. handleSummariesList
     * writes month counts into these objects, and this list is what the adapter receives.
     */
    List<ReportTemplateSummary>  summariesList;
    /**
     * Creates a new fragment on every call, so no activity or view is kept across instances.
     */
    public static DCIWriteReportFragment newInstance() {
        return new DCIWriteReportFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dc_fragment_i_write_report;
    }

    /**
     * Binds the views and listeners. It must run before any request callback touches listView,
     * adapter, emptyView or tvListEmpty.
     */
    @Override
    public void initView() {
        listView = (PullToRefreshListView) findViewByIds(R.id.listView);
        emptyView = (FrameLayout) findViewByIds(R.id.emptyView);
        tvListEmpty = (TextView) findViewByIds(R.id.tvListEmpty);
        adapter = new ReceiveSummaryListAdapter(activity,R.layout.dc_fragment_receive_summary_list_item);
        // Read counts are hidden in this list; the received-reports fragment leaves the adapter's
        // default.
        adapter.setShowReadCount(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts its header row at index 0, so one is subtracted;
                // tapping the third summary gives position 3 and adapter item 2.
                ReportTemplateSummary summary = adapter.getItem(position - 1);
                // This fragment passes true here, while the received-reports fragment passes false
                // for the same call.
                DCUIHelper.showReportAnalysis(activity, summary, true);
            }
        });

        // Only pull-down reloads; pull-up does nothing, so there is no paging and every refresh
        // refetches the whole list.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reuses the filter built in requestGetData, so this depends on requestGetData
                // having run first.
                getReportTemplateSummaries();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

        });
    }

    /**
     * Puts a time selection of 6 and sort option 1 on the filter and adds the
     * DirectoryConfiguration user id, then starts the two-step fetch. It is skipped when there is
     * no activity, because the filter and sort lookups take it as context.
     */
    @Override
    public void requestGetData() {
        if (activity != null) {
            SelectTime selectTime = new SelectTime();
            selectTime.setSelectDate(6);
            simpleFilter=  DCSimpleFilter.getInstance(activity);
            simpleFilter.setTime(selectTime);
            simpleFilter.setSort(Sort.getSort(1, activity, null));
            simpleFilter.addFilterUserId(DirectoryConfiguration.getUserId(activity));
            getReportTemplateSummaries();
        }
    }

    /**
     * First of two chained requests. It sets the filter's begin time, asks for summaries under the
     * combined reporter roles and, on code 0, stores them in summariesList before starting
     * getMonthSummaries. When the application has no data-cube engine, nothing is sent.
     */
    private void getReportTemplateSummaries() {
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so month 1 is February, and the time of day is kept. A
        // call at 14:05:09 gives a begin time of "1900-02-01 14:05:09".
        cal.set(1900, 1,1);
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleFilter.setBeginTime(sdf.format(date));
        String roleCombination= ReportTemplateParticipantRole.getRoleCombination(ReportTemplateParticipantRole.RequiredReporter,ReportTemplateParticipantRole.OptionalReporter);
        ReportTemplateSummariesInvokeItem invokeItem=new ReportTemplateSummariesInvokeItem(simpleFilter,roleCombination);
        if(dataCubeEngine != null){
            dataCubeEngine.invokeAsync(invokeItem, 4, true, new HttpEngineHandleStatusCallBack(activity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean fromCallback) {
                    if(activity != null || listView != null) {
                        ReportTemplateSummariesInvokeItem item = (ReportTemplateSummariesInvokeItem)httpInvokeItem;
                        BaseHttpInvokeItem.RequestResult result = item.getResult();
                        // Only code 0 stores the list and chains the second request; with any
                        // other code the pull indicator is still stopped below.
                        if(result.code == 0){
                            Object list = result.result.get("ReportTemplateSummaries");
                            // Unchecked cast of the map value under "ReportTemplateSummaries" to a
                            // list of summaries.
                            summariesList=(List<ReportTemplateSummary>) list;
                            getMonthSummaries();
                        }
                        // Stops the pull indicator as soon as the first request answers, even
                        // though getMonthSummaries may still be in flight.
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
     * Second request. It replaces the filter's time with a new selection of 6 and asks again for
     * the same two roles. On code 0 it merges counts into summariesList, hands that list to the
     * adapter and toggles the empty view.
     */
    private void getMonthSummaries(){
        HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
        SelectTime selectTime = new SelectTime();
        selectTime.setSelectDate(6);
        simpleFilter.setTime(selectTime);
        String roleCombination=ReportTemplateParticipantRole.getRoleCombination(ReportTemplateParticipantRole.RequiredReporter, ReportTemplateParticipantRole.OptionalReporter);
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
                            // Must run before setData, so that the adapter receives summaries
                            // already carrying their month counts.
                            handleSummariesList(monthlist);
                            // The adapter shows the first request's list; the second list only
                            // supplies counts.
                            adapter.setData(summariesList);
                            // When DCListUtils reports the list empty, the empty message is shown;
                            // otherwise the empty view is hidden.
                            if(DCListUtils.isEmpty(summariesList)){
                                tvListEmpty.setText(R.string.dc_fragment_report_empty);
                                emptyView.setVisibility(View.VISIBLE);
                            }else{
                                emptyView.setVisibility(View.GONE);
                            }

                            // On the success path the loading view is dismissed only here, after
                            // the merged list is in place.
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
     * Nested scan that copies the report count of each month summary onto the summary with the
     * same id. Summaries without a match keep their previous month count, and for an id repeated
     * in monthlist the later entry wins. Example: summariesList holds A and B, and monthlist has A
     * with 3 reports, so A gets month count 3 and B is untouched. The cost grows with the product
     * of the two list sizes.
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
     * Registers for 8258 and 8260. Both observer fields are initialized when the fragment is
     * constructed, so they already exist here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NotificationCenter.getInstance().addObserver(8258,updateListUnread);
        NotificationCenter.getInstance().addObserver(8260,updateAllData);
    }

    /**
     * Removes the same observer instances under the same ids used in onAttach, so the notification
     * center stops calling into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8258, updateListUnread);
        NotificationCenter.getInstance().removeObserver(8260, updateAllData);
    }

    /**
     * Handles 8258 by passing a MarkReadUpdate payload to the adapter's setReportItemMarkRead.
     * Payloads of any other type, and null, are ignored.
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
     * Handles 8260 by rerunning both chained requests, but only once the views and filter exist,
     * because getReportTemplateSummaries dereferences simpleFilter.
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
