/*
 * Shows the online shop's report templates, fetched page by page through an asynchronous HTTP
 * engine. onCreate requests the first page, and the callback in requestData either replaces the
 * adapter's data or appends to it. The pull callbacks would reload from offset 0 or fetch from the
 * adapter's current count, but the pull mode is DISABLED. onDestroy nulls the fields the callbacks
 * check, so late responses are dropped.
 */
package mimeno.datacube.ui.activity;

import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;

import mimeno.datacube.entity.Product;
import mimeno.datacube.enums.ProductType;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetProductsInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.TeamplatesShopAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class DCTemplatesShopActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2{

	private TeamplatesShopAdapter adapter;
	private PullToRefreshListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.dc_fragment_templates_shop);

		initActionBar();
		initView();

		// First page: offset 0 and PAGER_COUNT items in the system language, sent with http type 4
		// and appended to the empty adapter.
		GetProductsInvokeItem item = new GetProductsInvokeItem(ProductType.DataCubeReportTemplate, 0, DCConstantUtils.PAGER_COUNT,AppProfileUtils.getSystemLanguageId());
		requestData(item, 4, false);
	}

	private void initActionBar() {
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setLogo(R.drawable.dc_menu_back_icon);
		abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_datacube_backbg));
		abTitleBar.setTitleText(getString(R.string.dc_templates_shop));
		responseToBack(abTitleBar);
	}

	private void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(this);
		adapter = new TeamplatesShopAdapter(this, R.layout.dc_activity_templates_shop_listview_item);
		listView.setAdapter(adapter);
		// With Mode.DISABLED the list offers no pull gestures, so the user cannot trigger the
		// refresh callbacks below.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	private void responseToBack(AbTitleBar abTitleBar) {
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void requestData(GetProductsInvokeItem item,final int httpType,final boolean isRefresh){
		HttpEngine onlineShopEngine = DataCubeApplication.getOnlineShopEngine();
		onlineShopEngine.invokeAsync(item, httpType, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				// Both fields are nulled in onDestroy, so a response arriving after the screen
				// closes does nothing.
				if(mContext!=null&&listView!=null){
					
					LoadingView.dismiss();
					listView.onRefreshComplete();
					GetProductsInvokeItem invokeItem = (GetProductsInvokeItem)item;
					
					BaseHttpInvokeItem.RequestResult result = invokeItem.getResult();
					// Only code 0 updates the list, reading products from the result map's
					// "Products" entry; any other code just ends the loading and refresh states.
					if(result.code==0){
						List<Product> products = (List<Product>) result.result.get("Products");
						if(isRefresh){
							adapter.setData(products);
						}else{
							adapter.addAll(products);
						}
					}
				}
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if(mContext!=null&&listView!=null){
					// A cache failure shows the loading view, and only for the first-page request
					// (type 4); any other failure ends the refresh and hides the loading view.
					if(isCache){
						if(httpType==4){
							LoadingView.show(mContext, (BaseActivity)mContext);
						}
					}else{
						listView.onRefreshComplete();
						LoadingView.dismiss();
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mContext = null;
		listView = null;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		
		// Pull-down reloads from offset 0 and replaces the data.
		GetProductsInvokeItem item = new GetProductsInvokeItem(ProductType.DataCubeReportTemplate, 0, DCConstantUtils.PAGER_COUNT,AppProfileUtils.getSystemLanguageId());
		requestData(item, 3, true);
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		
		// The next page starts at the number of items already held, e.g. 20 loaded gives offset
		// 20, and it is appended.
		GetProductsInvokeItem item = new GetProductsInvokeItem(ProductType.DataCubeReportTemplate, adapter.getCount(), DCConstantUtils.PAGER_COUNT,AppProfileUtils.getSystemLanguageId());
		requestData(item, 3, false);
		
	}
}
