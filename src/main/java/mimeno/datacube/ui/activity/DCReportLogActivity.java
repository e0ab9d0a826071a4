/*
 * Shows a report's change log in a list, oldest entry first. onCreate reads the report id,
 * template id and timestamp from the intent, wires the close controls, sets up the list with a
 * 20dp header, then requests the first page (offset 0, PAGER_COUNT entries) from the data-cube
 * HttpEngine with request type 4. The success callback sorts the entries by creation time; type 4
 * replaces the adapter's data, and any other type prepends the entries. The back key and both
 * close views finish with the same top-out animation.
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import mimeno.datacube.entity.ReportLogs;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetReportLogsInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCReportLogAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;

import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DCReportLogActivity extends Activity {

	private DCReportLogAdapter adapter;
	private PullToRefreshListView listView;
	private Activity mContext;
	/**
	 * These defaults are replaced in init by the intent extras, which are null if the caller did
	 * not supply them.
	 */
	private Guid reportId = Guid.empty;
	private Guid templateId = Guid.empty;
	private String timeStamp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dc_activity_report_log);
		init();
		initActionBar();
		initView();
		GetReportLogsInvokeItem getReportLogsInvokeItem = new GetReportLogsInvokeItem(templateId,reportId,0,DCConstantUtils.PAGER_COUNT,timeStamp);
		// Request type 4 marks the initial load. Its success dismisses the loading view and
		// replaces the list; any other type is treated as a refresh whose entries are added at the
		// top.
		requestData(getReportLogsInvokeItem, 4);
	}

	private void initActionBar() {
		findViewById(R.id.historyLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!Utils.isFastDoubleClick()){
							finish();
							overridePendingTransition(R.anim.dc_not_move,R.anim.dc_top_out);
						}
						
					}
				});
		findViewById(R.id.backView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!Utils.isFastDoubleClick()){
							finish();
							overridePendingTransition(R.anim.dc_not_move,R.anim.dc_top_out);
						}
						
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that closing uses the custom exit animation and not the
		// default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.dc_not_move,R.anim.dc_top_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void init() {
		mContext = DCReportLogActivity.this;
		reportId = (Guid) getIntent().getSerializableExtra("reportId");
		templateId = (Guid) getIntent().getSerializableExtra("ReportTemplateId");
		timeStamp = getIntent().getStringExtra("Timestamp");
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// Pull gestures are disabled, so only the type-4 request from onCreate is issued here.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		// 实例化一个 headerView
		LinearLayout headerView = new LinearLayout(this);
		headerView.setBackgroundColor(getResources().getColor(
				R.color.dc_white));
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				(int) DensityUtils.dp2px(20.0F)); // 设置高度为20dp
		headerView.setLayoutParams(layoutParams);
		// 给 listview 设置 headerView
		listView.getRefreshableView().addHeaderView(headerView);
		adapter = new DCReportLogAdapter(this,
				R.layout.dc_activity_report_log_listview_item);
		listView.setAdapter(adapter);
	}

	private void requestData(final GetReportLogsInvokeItem getReportLogsInvokeItem,
			final int requestType) {
		HttpEngine httpEngine = DataCubeApplication.getDataCubeEngine();
		if (httpEngine != null) {
			HttpEngineHandleStatusCallBack httpEngineHandleStatusCallBack = new HttpEngineHandleStatusCallBack(
					this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

				@Override
				public void handleStatusSuccess(HttpInvokeItem httpInvokeItem,
						boolean isResponseCache) {
					// Both fields are nulled in onDestroy, so a response that arrives after the
					// screen closes is ignored.
					if (mContext != null && listView != null) {
						if (requestType == 4) {
							LoadingView.dismiss();
						}
						BaseHttpInvokeItem.RequestResult requestResult = ((GetReportLogsInvokeItem) httpInvokeItem)
								.getResult();
						// Code 0 means success; any other code only shows a toast and leaves the
						// list as it was.
						if (requestResult.code == 0) {
							List<ReportLogs> reportLogses = (List<ReportLogs>) requestResult.result
									.get("ReportLogs");
							// Ascending order puts the oldest entry first and the newest last.
							Collections.sort(reportLogses, new ReportLogsCompare());
							if (requestType == 4) {
								adapter.setData(reportLogses);
							} else {
								listView.onRefreshComplete();
								// Adding at index 0 places the fetched entries above the ones
								// already shown.
								adapter.addAll(0, reportLogses);
							}
							listView.setSelection( listView.getBottom());
						} else {
							Toast.makeText(mContext,
									R.string.loadingdata_http_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void handleStatusFailure(HttpInvokeItem httpInvokeItem,
						boolean isResponseCache) {
					if (mContext != null && listView != null) {
						// A failure that carries a cached response shows the loading view; a
						// failure without one ends the refresh and hides the loader.
						if (isResponseCache) {
							LoadingView.show(mContext, mContext);
						} else {
							listView.onRefreshComplete();
							LoadingView.dismiss();
						}
					}
				}
			};
			httpEngine.invokeAsync(getReportLogsInvokeItem, requestType, true,
					httpEngineHandleStatusCallBack);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
		listView = null;
	}

	class ReportLogsCompare implements Comparator<ReportLogs> {
		@Override
		public int compare(ReportLogs lhs, ReportLogs rhs) {
			// If either date is null the pair counts as equal; otherwise a later lhs gives 1 and
			// an earlier one gives -1, so 10:05 sorts after 10:00.
			int result = 0;
			Date lDate = lhs.getCreatedTime();
			Date rDate = rhs.getCreatedTime();
			if (lDate != null && rDate != null) {
				if (lDate.after(rDate))
					result = 1;
				else if (lDate.before(rDate))
					result = -1;
			}
			return result;
		}
	}

}
