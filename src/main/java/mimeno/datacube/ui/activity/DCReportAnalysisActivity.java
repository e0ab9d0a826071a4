/*
 * Shows one report template's submitted reports as a pull-to-refresh list, headed by summary
 * statistics and filtered by writer, time span, chosen properties and sort order. Startup reads
 * the template summary from the intent and resets the shared filter. It then asks the server for
 * the user's saved default filter before the first load. Each load has two steps: a statistics
 * request stores its result in a field, then a paged report query fills the adapter and header and
 * caches the page under the filter's key. Filter, writer and time screens report back through
 * onActivityResult, and the overflow menu offers viewing the template, marking everything read and
 * exporting to a spreadsheet.
 */
package mimeno.datacube.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.datacube.entity.DCSimpleFilter;
import mimeno.datacube.entity.FilterEntity;
import mimeno.datacube.entity.FilterReport;
import mimeno.datacube.entity.MarkReadUpdate;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportStatistics;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.entity.SelectTime;
import mimeno.datacube.entity.Sort;
import mimeno.datacube.entity.UserReport;
import mimeno.datacube.enums.ReportPropertyType;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.DefaultFilterInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplateStatisticsInvokeItem;
import mimeno.datacube.invokeitem.MarkReadReportInvokeItem;
import mimeno.datacube.invokeitem.MarkReadReportTemplateReportsInvokeItem;
import mimeno.datacube.invokeitem.QueryReportsInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.ReceiveReportAdapter;
import mimeno.datacube.ui.download.DownloadAsyncTask;
import mimeno.datacube.ui.download.DownloadListener;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.utils.DCDensityUtils;
import mimeno.datacube.ui.utils.DCFilterReportCache;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DCReportAnalysisActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Loaded pages keyed by the filter's cache key. switchProperty draws a hit at once, and the
	 * cache is emptied whenever read state changes so that earlier pages are not redrawn.
	 */
	private DCFilterReportCache cache = new DCFilterReportCache();

	private PopupWindow mPopupWindow;
	private ReportTemplate template;
	/**
	 * Read from the intent in init. Its id, timestamp, name and metadata feed nearly every request
	 * below, so most methods assume it is non-null.
	 */
	private ReportTemplateSummary summary;
	/**
	 * Filter state sent with the statistics, report and export requests. Its cache key also
	 * indexes cache.
	 */
	private FilterEntity filterEntity;
	/**
	 * Time span shown in the title bar. It is kept in step with the begin and end times held in
	 * filterEntity.
	 */
	private SelectTime selectTime;
	/**
	 * True when the screen opens for the user's own writings. The writer filter is then fixed to
	 * the current user and its bar is hidden.
	 */
	private boolean isFromIWrite = false;

	private PullToRefreshListView listView;
	private View headView;
	private LinearLayout fieldNameLL;
	private TextView fieldRight;
	private TextView fieldLeft;
	private View headAverageMarkView;
	/**
	 * Made visible only when the adapter holds no rows after a successful query.
	 */
	private FrameLayout emptyView;
	private TextView tvListEmpty;

	/**
	 * Sticky copy of the header's field names and average bar, laid over the list once the
	 * header's name row scrolls out of view.
	 */
	private View topAverageMarkView;
	private RelativeLayout topView;
	private LinearLayout topFieldNameLL;
	private TextView topFieldRight;
	private TextView topFieldLeft;
	private LinearLayout topAverage;

	private LinearLayout FilterWriterLL;
	private TextView btFilterWriter;//筛选
	private TextView btFilterProperty;//排序
	private TextView tvSelectTime;//选择时间段

	private List<UserReport> reports;
	/**
	 * Set by getReceiveTotal before the report query runs, because refreshListDataOrAddMore hands
	 * it to the adapter and the totals header.
	 */
	private ReportStatistics statistics;
	private ReceiveReportAdapter listAdapter;
	/**
	 * Entry last read from cache in switchProperty. cacheData stores this object under the current
	 * key.
	 */
	private FilterReport filterReport;

	/**
	 * Request code for AnalysisFilterActivity. Its result carries the newly chosen properties and
	 * sort.
	 */
	private final static int CHANGE_FILTER_AND_SORT = 1001;//查询参数

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.dc_activity_report_analysis);

		// init must run first, because the title bar built next reads summary and selectTime.
		init();
		initActionBar();
		// Views must exist before getDefaultFilter, since each of its branches ends in initData,
		// which writes into these views.
		initView();
		getDefaultFilter();

		//检测可用时间
		if (!AppProfileUtils.allowCreatingMoudle(this, DataCubeApplication.dataCubeAppId)) {
			// The dialog is shown when the module check fails, but the screen still goes on
			// loading.
			DialogUtility.showExpiredDialog(this);
		}

		// Reloads statistics and the list when notification 8260 is posted. onDestroy removes it
		// with the same id, so the observer does not outlive the activity.
		NotificationCenter.getInstance().addObserver(8260, updateReport);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NotificationCenter.getInstance().removeObserver(8260, updateReport);
	}

	private void init()
	{
		// Callers must supply this extra, because summary is dereferenced a few lines below.
		summary = getIntent().getParcelableExtra("ReportTemplateSummary");
		isFromIWrite = getIntent().getBooleanExtra("IsFromIWrite", false);
		// The filter object is reset here: writers are cleared, tags are rebuilt from the template
		// metadata plus the extra tag, and default properties are chosen.
		filterEntity = FilterEntity.getInstance(this.mContext);
		filterEntity.setFilterSelectUserList(new ArrayList<>());//初始化写入人
		filterEntity.setFilterTagList(ReportTemplate.deserializeMetadataProperties(summary.getMetadata()));
		filterEntity.addBeizhuTag(this.mContext);
		filterEntity.setDefaultPropertySelect();//初始化选择效率参数

		// The default sort is by creation time. The empty Guid as its property id matches the
		// empty-id branch in getDefaultFilter, which rebuilds this same sort.
		Sort recentUpdateSort = new Sort();
		recentUpdateSort.setPropertyId(Guid.empty);
		recentUpdateSort.setPropertyName("CreatedTime");
		recentUpdateSort.setSortName(getString(R.string.dc_recent_update));
		recentUpdateSort.setIsAscending(true);
		filterEntity.setSort(recentUpdateSort);

		// init filter time
		selectTime = new SelectTime();
		// The span filled by setSPFToTime is copied into the filter, so the requests and the title
		// start from the same times.
		selectTime.setSPFToTime(mContext);
		filterEntity.setTime(selectTime);

		// The writer filter becomes a one-item list holding the current user as a selected
		// required reporter.
		if (isFromIWrite) {//我的写入
			List<ReportTemplateParticipant> userList = new ArrayList<ReportTemplateParticipant>();
			ReportTemplateParticipant me = new ReportTemplateParticipant();
			me.setUserId(DirectoryConfiguration.getUserId(mContext));
			me.setRole(ReportTemplateParticipantRole.toInt(ReportTemplateParticipantRole.RequiredReporter));
			me.setSelect(true);
			userList.add(me);
			filterEntity.setFilterUserList(userList);
		}
	}

	/**
	 * 默认查询参数
	 */
	private void getDefaultFilter()
	{

		Guid userId = DirectoryConfiguration.getUserId(this);
		// Requests this user's saved preferences for this template: main and second property, sort
		// property and sort direction.
		DefaultFilterInvokeItem defaultFilterInvokeItem = new DefaultFilterInvokeItem(userId, summary.getId(), null);
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		// Every branch below calls initData exactly once, including a missing engine, so the first
		// load happens whether or not preferences arrive.
		if (dataCubeEngine != null) {

			LoadingView.show(this, this);
			dataCubeEngine.invokeAsync(defaultFilterInvokeItem, 3, true,
					new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, false) {

						@Override
						public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
							LoadingView.dismiss();
							DefaultFilterInvokeItem.Result result = ((DefaultFilterInvokeItem) invokeItem).getOutput();
							if (result.code == 0) {

								// Preferences apply only when present and flagged successful.
								// Otherwise the defaults set in init stand.
								if (result.userReportTemplatePreference != null && result.userReportTemplatePreference.getDefaultIsSuccess) {
									DefaultFilterInvokeItem.UserReportTemplatePreference userReportTemplatePreference = result.userReportTemplatePreference;
									Guid mainPropertyId = userReportTemplatePreference.mainPropertyId;
									Guid secondPropertyId = userReportTemplatePreference.secondPropertyId;
									Guid sortPromptyId = userReportTemplatePreference.sortPromptyId;
									boolean isAsc = userReportTemplatePreference.isAsc;
									FilterEntity filter = DCReportAnalysisActivity.this.filterEntity;
									filter.setPropertySelect(mainPropertyId, secondPropertyId);//初始化选择指标
									// A non-empty sort id is matched against the template's tags,
									// and the matching tag's display name becomes both property
									// and sort name. With no match, the sort from init is kept.
									if (!Guid.isNullOrEmpty(sortPromptyId)) {
										for (ReportMetadataProperties propertiesItem : filter.getFilterTagList()) {
											if (propertiesItem.getId().equals(sortPromptyId)) {
												Sort newSelectedSort = new Sort();
												newSelectedSort.setPropertyId(propertiesItem.getId());
												newSelectedSort.setPropertyName(propertiesItem.getDisplayName());
												newSelectedSort.setSortName(propertiesItem.getDisplayName());
												newSelectedSort.setIsAscending(isAsc);
												filter.setSort(newSelectedSort);
											}
										}

									}
									else if (Guid.empty.equals(sortPromptyId)) {
										Sort newSelectedSort = new Sort();
										newSelectedSort.setPropertyId(sortPromptyId);
										newSelectedSort.setPropertyName("CreatedTime");
										newSelectedSort.setSortName(getString(R.string.dc_recent_update));
										newSelectedSort.setIsAscending(isAsc);
										filter.setSort(newSelectedSort);
									}
									initData();
								}
								else {
									initData();
								}
							}
							else {
								initData();
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
							LoadingView.dismiss();
							initData();
						}
					});
		}
		else {
			initData();
		}
	}

	private Observer updateReport = new Observer() {

		@Override
		public void update(Observable observable, Object data)
		{
			// Ignores notifications that arrive before setup has produced the adapter, filter and
			// summary.
			if ((mContext != null)
					&& (listAdapter != null)
					&& (filterEntity != null)
					&& (summary != null)) {
				// Clearing first keeps switchProperty from drawing pages loaded before the change.
				cache.clear();
				getReceiveTotal();
			}
		}
	};

	private void initActionBar()
	{
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
		abTitleBar.setTitleText(summary.getName());

		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
		LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
		// The default title text is swapped for a layout holding the template name and the
		// tappable time span.
		titleLayout.removeAllViews();
		View rootView = View.inflate(this, R.layout.dc_activity_web_title_bar, null);

		TextView tvTitle = (TextView) rootView.findViewById(R.id.tvAbTitle);
		tvTitle.setText(summary.getName());

		rootView.findViewById(R.id.ivAbTime).setVisibility(View.VISIBLE);
		tvSelectTime = (TextView) rootView.findViewById(R.id.tvAbTime);
		tvSelectTime.setText(DCDateTimeUtils.getTitleTime(selectTime));
		titleLayout.addView(rootView);

		responseToSelectTime();

		View rightView = LayoutInflater.from(this).inflate(R.layout.actionbar_right_view_layout, null);
		ImageView rightImageView = (ImageView) rightView.findViewById(R.id.ivRight);
		rightImageView.setImageDrawable(getResources().getDrawable(R.drawable.dc_report_more_option));
		rightImageView.setVisibility(View.VISIBLE);
		responseToRightClick(rightImageView);
		abTitleBar.clearRightView();
		abTitleBar.addRightView(rightView);

		responseToBack(abTitleBar);
	}

	private void responseToSelectTime()
	{
		tvSelectTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (!Utils.isFastDoubleClick()) {
					// 22 is the request code that onActivityResult handles by reading BeginTime
					// and EndTime. Rapid repeat taps are ignored, so the picker opens once.
					DCUIHelper.selectViewReportTime(DCReportAnalysisActivity.this.mContext, 22, selectTime);
				}
			}
		});
	}

	private void initView()
	{

		initListView();

		btFilterProperty = (TextView) findViewById(R.id.btFilterProperty);
		btFilterWriter = (TextView) findViewById(R.id.btFilterWriter);
		topView = (RelativeLayout) findViewById(R.id.top_view);

		topFieldNameLL = (LinearLayout) findViewById(R.id.top_field_dispaly_name);
		topFieldRight = (TextView) findViewById(R.id.top_field_right);
		topFieldLeft = (TextView) findViewById(R.id.top_field_left);
		topAverage = (LinearLayout) findViewById(R.id.top_average);
		topAverageMarkView = (View) findViewById(R.id.topAverageMarkView);

		FilterWriterLL = (LinearLayout) findViewById(R.id.llFilterWriter);
		// Hidden for the user's own writings, since init already fixed the writer filter.
		FilterWriterLL.setVisibility(isFromIWrite ? View.GONE : View.VISIBLE);

		btFilterProperty.setOnClickListener(this);
		btFilterWriter.setOnClickListener(this);
		findViewById(R.id.btReportOverView).setOnClickListener(this);
	}

	private void initData()
	{
		// The first load takes the same path as any later time or writer change.
		refreshDate();
	}

	@Override
	public void onClick(View v)
	{
		if (!Utils.isFastDoubleClick()) {
			int id = v.getId();
			if (id == R.id.btFilterProperty) {
				Intent intent = new Intent(this, AnalysisFilterActivity.class);
				intent.putExtra("MetadataString", summary.getMetadata());

				// Up to two selected properties and the first sort are passed, so the filter
				// screen can preselect what is active now.
				List<ReportMetadataProperties> selectProperty = filterEntity.getSelectProperty();//当前已经选择的统计指标
				if (selectProperty != null) {
					if (selectProperty.size() >= 1) {
						intent.putExtra("oldSelectedPropertyOneId", selectProperty.get(0).getId());
					}
					if (selectProperty.size() >= 2) {
						intent.putExtra("oldSelectedPropertySecondId", selectProperty.get(1).getId());
					}
				}

				List<Sort> selectSort = filterEntity.getSorts();//当前已经选择的排序 字段
				if (selectSort != null && !selectSort.isEmpty()) {
					intent.putExtra("oldSelectedSortId", selectSort.get(0).getPropertyId());
					intent.putExtra("oldSelectedSortIsAsc", selectSort.get(0).isAscending());//是否是正序
				}

				intent.putExtra("reportTemplateId", this.summary.getId());

				startActivityForResult(intent, CHANGE_FILTER_AND_SORT);
				overridePendingTransition(R.anim.dc_bottom_in, R.anim.dc_not_move);
			}
			else if (id == R.id.btFilterWriter) {
				// The writer picker answers under SELECT_USER with a UserList extra.
				DCUIHelper.selectUser(this, DCConstantUtils.RequestCode.SELECT_USER, this.summary, this.filterEntity);
			}
			else if (id == R.id.btReportOverView) {
				DCUIHelper.showReportOverView(mContext, filterEntity, summary.getId(), summary.getName(), selectTime);
			}
		}
	}

	private void responseToBack(AbTitleBar abTitleBar)
	{
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results return early, before super.onActivityResult is reached.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		else {
			switch (requestCode) {
				case DCConstantUtils.RequestCode.SELECT_USER:
					// The button label carries the number of selected writer ids. For example,
					// three chosen users put 3 into the format string.
					List<ReportTemplateParticipant> Participants = data.getParcelableArrayListExtra("UserList");
					filterEntity.setFilterUserList(Participants);
					btFilterWriter.setText(getString(R.string.dc_view_report_select_user, filterEntity.getSelectUserIds().size()));
					refreshDate();
					break;
				case CHANGE_FILTER_AND_SORT://排序筛选
					// Missing extras give null ids, and the sort direction defaults to ascending.
					Guid newSelectedPropertyOneId = (Guid) data.getSerializableExtra("newSelectedPropertyOneId");
					Guid newSelectedPropertySecondId = (Guid) data.getSerializableExtra("newSelectedPropertySecondId");
					Guid newSelectedSortId = (Guid) data.getSerializableExtra("newSelectedSortId");
					boolean newSelectSortIsAsc = data.getBooleanExtra("newSelectedSortIsAsc", true);

					filterEntity.setPropertySelect(newSelectedPropertyOneId, newSelectedPropertySecondId);
					filterEntity.setSort(newSelectedSortId, newSelectSortIsAsc);

					// Unlike the other cases, this may first draw a cached page before querying
					// the server.
					switchProperty();

					break;
				case 22:
					// A missing extra falls back to the current time. The title, filter and list
					// are then refreshed in that order.
					selectTime.setBeginTime(data.getLongExtra("BeginTime", System.currentTimeMillis()));
					selectTime.setEndTime(data.getLongExtra("EndTime", System.currentTimeMillis()));
					tvSelectTime.setText(DCDateTimeUtils.getTitleTime(selectTime));
					filterEntity.setTime(selectTime);
					refreshDate();
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 右上角按钮点击弹出操作菜单
	 * @param rightImageView
	 */
	private void responseToRightClick(ImageView rightImageView)
	{
		rightImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (!Utils.isFastDoubleClick()) {
					if (summary != null) {
						showPopupWindow(v);
					}
				}
			}
		});
	}

	private void showPopupWindow(View v)
	{
		// The layout's ids are named for other actions, and their texts are overwritten below, so
		// only the texts tell what each row now does.
		View view = View.inflate(this.mContext, R.layout.dc_activity_only_read_report_option, null);

		TextView tvReportView = (TextView) view.findViewById(R.id.tvOptionCopy);
		TextView tvReportMark = (TextView) view.findViewById(R.id.tvOptionEdit);
		TextView tvReportExportExcel = (TextView) view.findViewById(R.id.tvOptionDelete);

		tvReportView.setText(R.string.dc_view_report_show_template);
		tvReportMark.setText(R.string.dc_view_report_mark);
		tvReportExportExcel.setText(R.string.dc_view_report_export_excel);

		tvReportView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Each option closes the popup before it acts.
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}

				DCUIHelper.showOnlyReadReport(mContext, summary);
			}
		});

		tvReportMark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.dc_home_mark);
				builder.setMessage(R.string.dc_mark_detail);
				builder.setPositiveButton(R.string.dc_mark_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Everything in the template is marked read only after the user confirms.
						setListMarkRead();
					}
				});
				builder.setNegativeButton(R.string.dc_mark_no, null);
				builder.create().show();
			}
		});

		tvReportExportExcel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}

				exportExcel();
			}
		});
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The transparent background, together with the outside-touchable and focusable settings,
		// lets a tap outside close the popup.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);

		// The y offset is the title bar's window position plus its height, so the popup sits just
		// under the bar, 5 dp from the right edge. For example, a bar at y 72 with height 144
		// gives y 216.
		int[] locations = new int[2];
		((BaseActivity) mContext).getTitleBar().getLocationInWindow(locations); // 获得button位于window中的位置
		mPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, DensityUtils.dp2px(5f),
				locations[1] + ((BaseActivity) mContext).getTitleBar().getHeight());

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss()
			{
			}
		});
	}

	private void switchProperty() {

		String cachekey = filterEntity.getCachekey();           //filter的关键信息：排序，筛选信息等
		// A cache hit draws the stored statistics and reports at once. The server request below
		// runs either way and replaces them.
		if (!TextUtils.isEmpty(cachekey) && cache.containsKey(cachekey)) { // 1.先从cache里面更新
			filterReport = cache.get(cachekey);
			filterEntity.setTime(selectTime);
			if (filterReport != null) {
				statistics = filterReport.getStatisticses();
				reports = filterReport.getReports();
				initDataToFilterView();
				showCacheData();
			}
		}
		// Labels are refreshed even without a cache hit, before the two-step server load starts.
		initDataToFilterView();          // 2.再从服务器更新缓存
		getReceiveTotal();
	}

	private void initDataToFilterView()
	{
		// Assumes at least one sort exists. init sets one before any call can reach here.
		Sort nowSort = filterEntity.getSorts().get(0);//默认最近更新排序
		if (nowSort.isAscending()) {
			btFilterProperty.setText(nowSort.getSortName() + "-" + getString(R.string.sort_asc));
		}
		else {
			btFilterProperty.setText(nowSort.getSortName() + "-" + getString(R.string.sort_desc));
		}
		// Shows the count of chosen writers, or the plain writer label when none are chosen.
		if (filterEntity.getSelectUserIds().size() != 0) {
			btFilterWriter.setText(getString(R.string.dc_view_report_select_user, filterEntity.getSelectUserIds().size()));
		}
		else {
			btFilterWriter.setText(R.string.dc_fragment_select_writer);
		}

		// The displayed span is rebuilt from the filter's UTC strings converted to local time, so
		// the title matches what is queried.
		selectTime.setBeginTime(SelectTime.UTCtimeStrToLocalCal(filterEntity.getBeginTime()));
		selectTime.setEndTime(SelectTime.UTCtimeStrToLocalCal(filterEntity.getEndTime()));
		tvSelectTime.setText(DCDateTimeUtils.getTitleTime(selectTime));

		List<ReportMetadataProperties> selectProperty = filterEntity.getSelectProperty();//当前已经选择的统计指标
		// The left column names the first chosen property, and is blank when nothing is chosen.
		if (selectProperty.size() >= 1) {
			ReportMetadataProperties firstProperty = selectProperty.get(0);
			fieldLeft.setText(firstProperty.getDisplayName());
			topFieldLeft.setText(firstProperty.getDisplayName());
		}
		else {
			fieldLeft.setText("");
			topFieldLeft.setText("");
		}

		// With fewer than two chosen properties, the right column falls back to getFirstProperty,
		// or to blank when that is null.
		if (selectProperty.size() >= 2) {
			ReportMetadataProperties secondProperty = selectProperty.get(1);
			fieldRight.setText(secondProperty.getDisplayName());
			topFieldRight.setText(secondProperty.getDisplayName());
		}
		else {
			ReportMetadataProperties secondProperty = filterEntity.getFirstProperty();
			if (secondProperty != null) {
				fieldRight.setText(secondProperty.getDisplayName());
				topFieldRight.setText(secondProperty.getDisplayName());
			}
			else {
				fieldRight.setText("");
				topFieldRight.setText("");
			}
		}
	}

	private void showCacheData()
	{
		// Makes the same adapter and header updates as a successful query, but from the cached
		// fields and without any network call.
		listAdapter.setReportMetadataProperties(filterEntity.getSelectProperty());
		listAdapter.setReportStatistics(statistics);
		listAdapter.setData(reports);
		initListTotalView(statistics);
	}

	private void refreshDate()
	{
		// Labels come first, then the two-step load: statistics, followed by reports from position
		// 0.
		initDataToFilterView();
		getReceiveTotal();
	}

	private void cacheData(List<UserReport> reports)
	{
		// Stores the filterReport field under the current filter key. An empty key skips caching.
		String key = filterEntity.getCachekey();
		if (!TextUtils.isEmpty(key)) {
			cache.put(key, filterReport);
		}
	}

	private void initListView()
	{
		this.emptyView = (FrameLayout) findViewById(R.id.emptyView);
		this.tvListEmpty = (TextView) findViewById(R.id.tvListEmpty);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// BOTH enables pull-down for a full reload and pull-up for the next page.
		this.listView.setMode(PullToRefreshBase.Mode.BOTH);

		// The header row carries the field names, the totals read by setTvText and the average
		// bar.
		headView = LayoutInflater.from(mContext).inflate(R.layout.dc_fragment_receive_list_header, null);
		fieldNameLL = (LinearLayout) headView.findViewById(R.id.field_dispaly_name);
		fieldRight = (TextView) headView.findViewById(R.id.field_right);
		fieldLeft = (TextView) headView.findViewById(R.id.field_left);
		headAverageMarkView = (View) headView.findViewById(R.id.averageMarkView);

		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!Utils.isFastDoubleClick()) {
					if (template != null) {
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The sticky top view is hidden only while the header's name row is fully on
				// screen and the first visible position is 0 or 1. Any scroll beyond that shows
				// it.
				Rect rect = new Rect();
				fieldNameLL.getGlobalVisibleRect(rect);
				if (rect.bottom - rect.top >= fieldNameLL.getMeasuredHeight()
						&& firstVisibleItem <= 1) {
					topView.setVisibility(View.GONE);
				}
				else {
					topView.setVisibility(View.VISIBLE);
				}
			}
		});

		// Added before setAdapter, which older ListView versions require for header views.
		listView.getRefreshableView().addHeaderView(headView, null, true);
		listView.getRefreshableView().setHeaderDividersEnabled(false);
		listView.getRefreshableView().setDividerHeight(0);
		listAdapter = new ReceiveReportAdapter(mContext, R.layout.dc_fragment_receive_list_item);
		listAdapter.setListener(new ReceiveReportAdapter.OnAnalysisListListener() {

			@Override
			public void checkMarkRead(final UserReport userReport)
			{
				// Only rows with unread log entries trigger a mark-read request.
				if (userReport.getUnreadLogCount() > 0) {
					setIsMarkRead(userReport);
				}
			}
		});
		listView.setAdapter(listAdapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-down reloads the statistics, which in turn reload the list from 0.
				getReceiveTotal();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-up uses the adapter's row count as the start offset and appends the result.
				// For example, 20 loaded rows request from 20.
				refreshListDataOrAddMore(listAdapter.getCount(), false);
			}
		});
	}

	private void initListTotalView(ReportStatistics reportStatistics)
	{
		// Totals describe the second chosen property. They are filled only for a numeric type with
		// at least one report; otherwise every value shows "--" and the average bar is hidden.
		ReportMetadataProperties property = filterEntity.getSecondProperty();
		if (reportStatistics != null && reportStatistics.getReportCount() > 0 && property != null
				&& ReportPropertyType.isNumType(property.getType())) {

			ReportPropertyType type = ReportPropertyType.stringToValue(property.getType());
			reportStatistics.getL0Average();
			// For percentage properties the sum shows "--", while average, max and min are still
			// formatted by type.
			if (type.equals(ReportPropertyType.Percentage)) {
				setTvText(R.id.tvSum, "--");
			}
			else {
				setTvText(R.id.tvSum, ReportPropertyType.getTotalNum(type, reportStatistics.getL0Sum()));
			}

			setTvText(R.id.tvCount, getString(R.string.dc_analysis_report_count, reportStatistics.getReportCount()));

			setTvText(R.id.tvAverage, ReportPropertyType.getTotalNum(type, reportStatistics.getL0Average()));
			setTvText(R.id.tvMax, ReportPropertyType.getTotalNum(type, reportStatistics.getL0Max()));
			setTvText(R.id.tvMin, ReportPropertyType.getTotalNum(type, reportStatistics.getL0Min()));

			setAverageViewVisible(true);
			setAverageView(reportStatistics);
		}
		else {
			// Null statistics count as 0 reports.
			int reportCount = reportStatistics != null ? reportStatistics.getReportCount() : 0;
			setTvText(R.id.tvCount, getString(R.string.dc_analysis_report_count, reportCount));

			setAverageViewVisible(false);
			setTvText(R.id.tvSum, "--");
			setTvText(R.id.tvAverage, "--");
			setTvText(R.id.tvMax, "--");
			setTvText(R.id.tvMin, "--");
		}
	}

	private void setAverageViewVisible(boolean visibility)
	{
		// The top copy hides its whole average row, while the header hides only its marker image.
		if (visibility) {
			topAverage.setVisibility(View.VISIBLE);
			headView.findViewById(R.id.averageMarkUpIv).setVisibility(View.VISIBLE);
		}
		else {
			topAverage.setVisibility(View.GONE);
			headView.findViewById(R.id.averageMarkUpIv).setVisibility(View.GONE);
		}

	}

	private void setAverageView(ReportStatistics reportStatistics)
	{
		// The bar spans half the screen width, and the marker width places the average between min
		// and max. The final width then adds half the marker image and that half-width as an
		// offset.
		int width = ((BaseActivity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		int allWith = width / 2;
		int picWith = DCDensityUtils.dp2Px(mContext, 20);
		int averageWith = 0;

		long maxValue = reportStatistics.getL0Max();
		long minValue = reportStatistics.getL0Min();
		long averageValue = reportStatistics.getL0Average();

		// All values non-negative: the marker sits at avg/max of the span. With width 1080 and
		// picWith 60, max 100 and avg 50 give 540*50/100 = 270, and a final width of 30 + 540 +
		// 270 = 840.
		if (maxValue > 0 && minValue >= 0) {
			averageWith = (int) ((allWith * averageValue) / (maxValue));
		}
		else if (maxValue <= 0 && minValue < 0) {
			averageWith = (int) ((allWith * averageValue) / (minValue));
			averageWith = allWith - averageWith;
		}
		else if (maxValue > 0 && minValue < 0) {
			averageWith = (int) (allWith * (averageValue - minValue) / (maxValue - minValue));
		}
		else if (maxValue == 0 && minValue == 0) {
			averageWith = allWith / 2;
		}
		// Turns the offset into a total width that includes the fixed half-span and half the
		// marker image.
		averageWith = picWith / 2 + allWith + averageWith;

		// Both markers get the same width, so the sticky bar and the header bar line up.
		ViewGroup.LayoutParams topParams = findViewById(R.id.topAverageMarkView).getLayoutParams();
		topParams.width = averageWith;
		topAverageMarkView.setLayoutParams(topParams);

		ViewGroup.LayoutParams upParams = headView.findViewById(R.id.averageMarkView).getLayoutParams();
		upParams.width = averageWith;
		headAverageMarkView.setLayoutParams(upParams);
	}

	/**
	 * Looks up ids in headView only, because the totals live in the list header.
	 */
	private void setTvText(int viewId, String text)
	{
		((TextView) headView.findViewById(viewId)).setText(text);
	}

	/**
	 * 统计 listview 的 totalView
	 */
	private void getReceiveTotal()
	{

		// First step of each load: stores statistics, then queries page 0 as a full refresh. The
		// loading view shown here is dismissed by the report query's callbacks or by the failure
		// paths below.
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		LoadingView.show(mContext, (BaseActivity) mContext);

		GetReportTemplateStatisticsInvokeItem item = new GetReportTemplateStatisticsInvokeItem(summary.getId(), summary.getTimestamp(), filterEntity);
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, 3, true,
					new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache)
						{
							if (mContext != null) {
								BaseHttpInvokeItem.RequestResult result = ((GetReportTemplateStatisticsInvokeItem) invokeItem).getResult();
								if (result.code == 0) {
									// The statistics must be set before refreshListDataOrAddMore,
									// which hands them to the adapter and header.
									statistics = null;
									statistics = (ReportStatistics) result.result.get("Statistics");
									refreshListDataOrAddMore(0, true);
								}
								else {
									// On a non-zero code the list keeps its current rows and only
									// the spinners stop.
									listView.onRefreshComplete();
									LoadingView.dismiss();
								}
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isFromCache)
						{
							if (mContext != null) {
								listView.onRefreshComplete();
								LoadingView.dismiss();
							}
						}
					});
		}
	}

	private void refreshListDataOrAddMore(final int start, final boolean isRefresh)
	{
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		// Reports are queried in the Viewer role combination, a page of PAGER_COUNT rows at a
		// time.
		ReportTemplateParticipantRole role = ReportTemplateParticipantRole.Viewer;
		String RoleCombination = ReportTemplateParticipantRole.getRoleCombination(role);
		Guid reportTemplateId = summary.getId();
		String reportTemplateTimestamp = summary.getTimestamp();
		// start is the row offset. Offset 0 with isRefresh true replaces the data.
		QueryReportsInvokeItem item = new QueryReportsInvokeItem(reportTemplateId, RoleCombination, start,
				DCConstantUtils.PAGER_COUNT, reportTemplateTimestamp, filterEntity);
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, 3, true,
					new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache)
						{
							if (mContext != null && listView != null) {
								listView.onRefreshComplete();
								BaseHttpInvokeItem.RequestResult result = ((QueryReportsInvokeItem) invokeItem).getResult();
								if (result.code == 0) {
									List<UserReport> reports = (List<UserReport>) result.result.get("UserReports");
									listAdapter.setReportMetadataProperties(filterEntity.getSelectProperty());
									listAdapter.setReportStatistics(statistics);
									// A refresh replaces the adapter data; a pull-up appends the
									// new page.
									if (isRefresh) {
										listAdapter.setData(reports);
									}
									else {
										listAdapter.addAll(reports);
										// An empty appended page means no more rows, and a toast
										// says so.
										if (DCListUtils.isEmpty(reports)) {
											DCUIHelper.showToast(R.string.dc_fragment_no_new_data, mtoast);
										}
									}
									initListTotalView(statistics);
									// Every successful page is cached and the totals header is
									// redrawn.
									cacheData(listAdapter.getData());
									// The empty view depends on the adapter's total rows, not just
									// on the last page.
									if (DCListUtils.isEmpty(listAdapter.getData())) {
										tvListEmpty.setText(R.string.dc_fragment_list_empty);
										emptyView.setVisibility(View.VISIBLE);
									}
									else {
										emptyView.setVisibility(View.GONE);
									}
								}
								LoadingView.dismiss();
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache)
						{
							if (mContext != null) {
								listView.onRefreshComplete();
								LoadingView.dismiss();
							}
						}
					});
		}
	}

	private void exportExcel()
	{
		LoadingView.show(mContext, this);

		HttpEngine engine = DataCubeApplication.getDataCubeEngine();
		if (engine != null) {
			try {
				// {0} takes the template id and {1} the current UTC time string. The request asks
				// for rows from 0 with count 9999, and the filter travels as JSON in the download
				// task.
				String downloadFileUrl = "ReportTemplates/{0}/ExportReports?start=0&count=9999&reportTemplateTimestamp={1}";
				Date nowDate = new Date();
				Date nowDateUtc = DateTimeUtility.convertLocalToUtc(nowDate);
				String fileUrl = UrlUtility.combine(
						engine.getRootUrl(),
						UrlUtility.format(downloadFileUrl, this.summary.getId(),
								DateTimeUtility.getDateTimeString(nowDateUtc)));
				final StringBuilder nameBuffer = new StringBuilder();
				String beginTime = DCDateTimeUtils.formatTime(selectTime.getBeginTimeSer());
				final String endTime = DCDateTimeUtils.formatTime(selectTime.getEndTimeSer());
				// The file name joins template name, begin time and end time with underscores,
				// e.g. Sales_<begin>_<end>.xls.
				nameBuffer.append(summary.getName()).append("_").append(beginTime).append("_").append(endTime).append(".xls");
				final String tempLogFile = CollaborationHeart.getAppStorage().getExternalPath(nameBuffer.toString());
				// Any earlier file with this name is deleted first, so the download writes a fresh
				// copy.
				StorageUtility.deleteFile(tempLogFile);

				new DownloadAsyncTask(fileUrl, DCSimpleFilter.getFilterJsonStr(filterEntity), DirectoryConfiguration.getAccessToken(this.getApplication()), tempLogFile,
						new DownloadListener() {
							@Override
							public void onSuccess(Object result)
							{
								LoadingView.dismiss();
								// A returned path opens an email intent built with that file path;
								// a null result only shows a success toast.
								if (result != null) {
									String filePath = (String) result;
									Intent intent = SystemUtility.createSendEmailIntent(DCReportAnalysisActivity.this, "", getString(R.string.export_email_title,
											summary.getName()), filePath);
									startActivity(intent);
								}
								else {
									DCUIHelper.showToast(R.string.export_succeed, mtoast);
								}
							}

							@Override
							public void onFailed()
							{
								LoadingView.dismiss();
								DCUIHelper.showToast(R.string.export_failed, mtoast);
							}
						}).execute();

			} catch (IOException e) {
				// An IOException raised while building the request ends the export with a failure
				// toast.
				e.printStackTrace();
				LoadingView.dismiss();
				DCUIHelper.showToast(R.string.export_failed, mtoast);
			}
		}

	}

	private void setIsMarkRead(final UserReport userReport)
	{
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		// Marks one report read. Failures are ignored, and the row keeps its unread state.
		MarkReadReportInvokeItem item = new MarkReadReportInvokeItem(userReport.getReportId());
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, 3, true, new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation,
					true) {
				@Override
				public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache)
				{
					BaseHttpInvokeItem.RequestResult result = (BaseHttpInvokeItem.RequestResult) ((MarkReadReportInvokeItem) invokeItem).getResult();
					// On success the adapter row is updated and notifications 8258, 8256 and 8259
					// are posted, carrying the report and template ids where an update is passed.
					if (result.code == 0) {
						if (listAdapter != null) {
							listAdapter.setItemMarkRead(userReport.getReportId());
							MarkReadUpdate update = new MarkReadUpdate();
							update.reportId = userReport.getReportId();
							update.templateId = summary.getId();
							NotificationCenter.getInstance().postNotification(8258, update);
							NotificationCenter.getInstance().postNotification(8256, null);
							NotificationCenter.getInstance().postNotification(8259, update);
						}
					}
				}

				@Override
				public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache)
				{
				}
			});
		}
	}

	public void setListMarkRead()
	{
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		// Marks every report of the template read, passing isFromIWrite to the request.
		MarkReadReportTemplateReportsInvokeItem item = new MarkReadReportTemplateReportsInvokeItem(summary.getId(),
				isFromIWrite, false);
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, 3, true,
					new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache)
						{
							BaseHttpInvokeItem.RequestResult result = (BaseHttpInvokeItem.RequestResult) ((MarkReadReportTemplateReportsInvokeItem) invokeItem).getResult();
							if (result.code == 0) {
								MarkReadUpdate update = new MarkReadUpdate();
								update.reportId = null;//更新summary全部标记为已阅
								update.templateId = summary.getId();
								NotificationCenter.getInstance().postNotification(8258, update);
								NotificationCenter.getInstance().postNotification(8256, null);
								NotificationCenter.getInstance().postNotification(8259, update);
								// The cache is cleared and the list reloaded, so no cached page
								// still shows unread markers.
								cache.clear();
								getReceiveTotal();
							}
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache)
						{

						}
					});
		}
	}

}
