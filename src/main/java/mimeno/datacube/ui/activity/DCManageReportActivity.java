/*
 * Shows the report templates the current user can reach and lets them create a template or open
 * the online template shop. onCreate starts two independent requests. One loads the template list
 * and reorders it so the user's own templates come first. The other asks the directory service
 * whether the user is an admin. Both results go into the same adapter, in whichever order they
 * arrive. A NotificationCenter observer registered in onCreate reloads the list when notification
 * 8257 is posted, and onDestroy removes it again.
 */
package mimeno.datacube.ui.activity;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetReportTemplatesInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.DCCompanyReportTemplatedAdapter;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DCManageReportActivity extends BaseActivity {
	private PullToRefreshListView listView;
	/**
	 * Takes three inputs from two separate requests: the ordered template list, the count of the
	 * user's own templates, and the admin flag.
	 */
	private DCCompanyReportTemplatedAdapter adapter;
	private boolean isAdmin = false;// 当前用户是否是管理员

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAbContentView(R.layout.dc_activity_manage);
		initActionBar();
		initView();
		// Both requests start before the observer below is registered, so a notification cannot
		// arrive before the first load is under way.
		requestGetData();

		// Must be the same refreshTemplateData instance that onDestroy removes, or the observer
		// stays registered.
		NotificationCenter.getInstance().addObserver(
				8257,
				refreshTemplateData);

	}

	private void initActionBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(getString(R.string.dc_title_activity_manage));
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_datacube_backbg));

		LayoutInflater mInflater = LayoutInflater.from(this);
		View rightView = mInflater.inflate(
				R.layout.actionbar_manage_right_view, null);
		TextView rightTextView = (TextView) rightView
				.findViewById(R.id.tvRight);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView
				.setPadding(0, 0, DensityUtils.px2dp(10), 0);
		rightTextView.setText(getString(R.string.dc_manage_online_templates));
		// The right area is cleared first so only this view sits there.
		abTitleBar.clearRightView();
		abTitleBar.addRightView(rightView);

		responseToRightClick(rightTextView);
		responseToBack(abTitleBar);

	}

	private void responseToBack(AbTitleBar abTitleBar) {
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is ignored when Utils.isFastDoubleClick reports a quick repeat, so rapid
				// taps act once.
				if (!Utils.isFastDoubleClick()) {
					onBackPressed();
				}
			}
		});
	}

	private void responseToRightClick(TextView rightTextView) {
		rightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					// 点击进入模版商店的页面
					DCUIHelper.showTemplatesShop(mContext);
				}
			}
		});
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.manageListView);
		View headerView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_manage_report_header_layout, null);
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_manage_report_footer_layout, null);
		// Header and footer are added before setAdapter below, because older ListView versions
		// reject addHeaderView once an adapter is set.
		listView.getRefreshableView().addHeaderView(headerView);
		listView.getRefreshableView().addFooterView(footerView);
		responseToCreateReport(headerView);
		adapter = new DCCompanyReportTemplatedAdapter(mContext,
				R.layout.activity_manage_report_list_item);
		listView.setAdapter(adapter);
		// The pull gesture is off; reloads come only from requestGetData and the 8257 observer.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	public void requestGetData() {
		// The first load passes 4 and the observer refresh passes 3. The admin request runs
		// separately, and each callback updates the adapter on its own.
		getTemplateListData(4);
		getUserIsAdmin();
	}

	private void responseToCreateReport(View headerView) {
		headerView.findViewById(R.id.llCreateForm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Utils.isFastDoubleClick()) {
							// 创建模版的页面
							DCUIHelper.createReportTemplate(mContext);
						}
					}
				});
	}

	private void getTemplateListData(int httpInvokeType) {
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		GetReportTemplatesInvokeItem item = new GetReportTemplatesInvokeItem();
		if (dataCubeEngine != null) {
			dataCubeEngine.invokeAsync(item, httpInvokeType, true,
					new HttpEngineHandleStatusCallBack(mContext,
							HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem item,
								boolean isDataFromCache) {
							// Nothing is done when the context or list is gone, before any UI
							// work.
							if (mContext == null || listView == null) {
								return;
							}

							LoadingView.dismiss();

							BaseHttpInvokeItem.RequestResult result = ((GetReportTemplatesInvokeItem) item)
									.getResult();
							// Only code 0 updates the list; any other code shows the loading error
							// toast and leaves the current data in place.
							if (result.code == 0) {
								List<ReportTemplate> reportTemplates = (List<ReportTemplate>) result.result
										.get("ReportTemplates");

								setDataByCreator(reportTemplates);

							} else {
								DCUIHelper.showToast(
										R.string.loadingdata_http_error,
										mtoast);
							}

						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item,
								boolean isDataFromCache) {
							// When the failure concerns cached data, the loading view is shown
							// instead of dismissed. Otherwise it is dismissed after the same null
							// guard as the success path.
							if (isDataFromCache) {
								LoadingView.show(mContext,
										(BaseActivity) mContext);
							} else {
								if (mContext == null || listView == null) {
									return;
								}
								LoadingView.dismiss();
							}
						}
					});
		}
	}
	
	private void getUserIsAdmin() {
		// Identifies the current login by the corporation id, account type and account name stored
		// in configuration.
		GetUserCorporationSummary getUserCorporationSummary = new GetUserCorporationSummary(
				DirectoryConfiguration.getCorporationId(mContext),
				LoginConfiguration.getAccountType(mContext),
				LoginConfiguration.getAccountName(mContext));
		HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
		if (httpEngine != null) {
			httpEngine.invokeAsync(getUserCorporationSummary,
					3, true,
					new HttpEngineCallback() {

						@Override
						public void handleSuccess(HttpInvokeItem item,
								boolean isDataFromCache) {
							LoadingView.dismiss();
							GetUserCorporationSummary.GetUserCorporationSummaryResult result = ((GetUserCorporationSummary) item)
									.getOutput();
							// A non-zero code leaves the adapter's admin flag unchanged. Admin is
							// true only when a summary is present and its IsAdmin is set.
							if (result.code == 0) {
								GetUserCorporationSummary.UserCorporationSummary userCorporationSummary = result.userCorporationSummary;
								if (userCorporationSummary != null
										&& userCorporationSummary.IsAdmin) {
									adapter.setAdmin(true);
								} else {
									adapter.setAdmin(false);
								}
							}
						}

						@Override
						public void handleFailure(HttpInvokeItem item,
								boolean isDataFromCache) {
							if (isDataFromCache) {
								LoadingView.show(mContext,
										(BaseActivity) mContext,
										R.string.dc_refreshing);
							} else {
								LoadingView.dismiss();
							}
							// Any failure sets admin to false, whether or not the data came from
							// cache.
							adapter.setAdmin(false);
						}
					});
		}
	}

	/**
	 * Splits the templates in two: those whose creator id equals the current user id, and all
	 * others. It keeps the relative order inside each group. For example, [A other, B mine, C
	 * other, D mine] becomes [B, D, A, C], and 2 is passed as the own-template count.
	 */
	private void setDataByCreator(List<ReportTemplate> reportTemplates) {
		List<ReportTemplate> myCreate = new ArrayList<ReportTemplate>();
		List<ReportTemplate> otherShare = new ArrayList<ReportTemplate>();
		Guid userId = DirectoryConfiguration.getUserId(mContext);
		for (ReportTemplate template : reportTemplates) {
			if (userId.equals(template.getCreatorUserId())) {
				myCreate.add(template);
			} else {
				otherShare.add(template);
			}
		}
		// The list passed in is cleared and refilled in place, so the same list object handed to
		// the adapter holds the new order.
		reportTemplates.clear();
		reportTemplates.addAll(myCreate);
		reportTemplates.addAll(otherShare);

		// The adapter gets myCreate.size() as the boundary where the user's own templates end; in
		// the example above this is 2.
		adapter.setMyCreateCount(myCreate.size());
		adapter.setData(reportTemplates);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Created as a field initializer, so it is already set when onCreate registers it. Each 8257
	 * notification reloads the templates with type 3; admin status is not requested again.
	 */
	private Observer refreshTemplateData = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// 刷新模版列表
			getTemplateListData(3);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the same observer instance that onCreate registered for 8257.
		NotificationCenter.getInstance().removeObserver(
				8257, refreshTemplateData);
	}
}
