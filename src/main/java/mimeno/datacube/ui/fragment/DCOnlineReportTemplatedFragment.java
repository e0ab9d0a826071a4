/*
 * Lists report-template products from the online shop engine in pages of
 * DCConstantUtils.PAGER_COUNT, using the system language id. newInstance hands out one cached
 * instance until that instance is destroyed, and initView loads the first page immediately. Every
 * load goes through requestData. Its refresh flag decides whether a page replaces the adapter's
 * data or is appended to it, and pull-up requests start at the adapter's current count.
 */
package mimeno.datacube.ui.fragment;

import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;

import mimeno.datacube.entity.Product;
import mimeno.datacube.enums.ProductType;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetProductsInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.TeamplatesShopAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;

import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * 在线报表
 */
public class DCOnlineReportTemplatedFragment extends DCBaseFragment
		implements PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView listView;

	private TeamplatesShopAdapter adapter;

	/**
	 * Cached instance from newInstance. onDestroy clears it only if it still refers to this
	 * fragment, so a newer instance is not dropped.
	 */
	private static DCOnlineReportTemplatedFragment fragment = null;

	public static DCOnlineReportTemplatedFragment newInstance() {
		if (fragment == null) {
			// The creation check here and the clearing in onDestroy lock the same class object,
			// DCUserReportFragment.class, so the two cannot interleave.
			synchronized (DCUserReportFragment.class) {
				if (fragment == null) {
					fragment = new DCOnlineReportTemplatedFragment();
				}
			}
		}
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (DCUserReportFragment.class) {
			if (fragment == this) {
				fragment = null;
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.dc_fragment_templates_shop;
	}

	@Override
	public void initView() {
		listView = (PullToRefreshListView) findViewByIds(R.id.listView);
		listView.setOnRefreshListener(this);
		adapter = new TeamplatesShopAdapter(activity, R.layout.dc_activity_templates_shop_listview_item);
		listView.setAdapter(adapter);
		// Pull gestures are disabled, so the refresh listener set above is registered but the list
		// itself will not start pulls.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		requestGetData();
	}

	/**
	 * 加载数据
	 */
	@Override
	public void requestGetData() {
		// Offset 0 with refresh false means the first page is appended to whatever the adapter
		// already holds.
		GetProductsInvokeItem item = new GetProductsInvokeItem(
				ProductType.DataCubeReportTemplate, 0, DCConstantUtils.PAGER_COUNT,
				AppProfileUtils.getSystemLanguageId());
		requestData(item, 4, false);
	}

	/**
	 * Sends the item on the online shop engine. On code 0, the "Products" list replaces the
	 * adapter's data when refresh is true and is appended otherwise. Both callbacks do nothing
	 * once activity or listView is null.
	 */
	private void requestData(final GetProductsInvokeItem item, final int requestType,
			final boolean refresh) {
		HttpEngine engine = DataCubeApplication.getOnlineShopEngine();
		engine.invokeAsync(item, requestType, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem httpInvokeItem,
					boolean fromCallback) {
				if (activity != null && listView != null) {
					LoadingView.dismiss();
					listView.onRefreshComplete();
					BaseHttpInvokeItem.RequestResult result = ((GetProductsInvokeItem) httpInvokeItem)
							.getResult();
					if (result.code == 0) {
						Object list = result.result
								.get("Products");
						@SuppressWarnings("unchecked")
						List<Product> products = (List<Product>) list;
						if (refresh) {
							adapter.setData(products);
						} else {
							adapter.addAll(products);
						}
					}
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem httpInvokeItem,
					boolean fromCallback) {
				if (activity != null && listView != null) {
					// A failure with fromCallback set shows the loading view only for requestType
					// 4 and leaves the refresh indicator running. Any other failure stops the
					// indicator and dismisses the loading view.
					if (fromCallback) {
						if (requestType == 4) {
							LoadingView.show(activity, activity);
						}
					} else {
						listView.onRefreshComplete();
						LoadingView.dismiss();
					}
				}
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		GetProductsInvokeItem item = new GetProductsInvokeItem(
				ProductType.DataCubeReportTemplate, 0, DCConstantUtils.PAGER_COUNT,
				AppProfileUtils.getSystemLanguageId());
		requestData(item, 3, true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// The next page starts at the number of items already loaded. With 20 shown, it asks for
		// PAGER_COUNT items from offset 20 and appends them.
		GetProductsInvokeItem item = new GetProductsInvokeItem(
				ProductType.DataCubeReportTemplate, adapter.getCount(), DCConstantUtils.PAGER_COUNT,
				AppProfileUtils.getSystemLanguageId());
		requestData(item, 3, false);
	}

}
