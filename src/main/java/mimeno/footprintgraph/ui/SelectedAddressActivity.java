/*
 * Shows a list of PoiItem results passed in by the caller and returns the tapped one as the POI
 * extra with RESULT_OK. A button shows how many address types are configured and opens
 * CheckAddressTypeActivity; when that returns OK, the count is refreshed and notification 8308 is
 * posted. The getAddressList observer, registered for notification 8309 in onCreate and removed in
 * onDestroy, replaces the list with the items it receives.
 */
package mimeno.footprintgraph.ui;

import android.app.Activity;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import mimeno.footprintgraph.ui.adapter.SelectedAddressAdapter;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.services.core.PoiItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

// 足迹 选择地址页面
public class SelectedAddressActivity extends BaseActivity {
	
	private static final int CHECK_ADDRESS_TYPE_ACTIVITY = 0x3E9; // 地址类型选择页面
	
	private Activity mActivity;
	
	private ListView list;
	private SelectedAddressAdapter selectedAddressAdapter = null;

	private RelativeLayout checkAddressType;
	private Button checkAddressTypeCount;
	
	private List<PoiItem> poiItems;
	private String locatedTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setAbContentView(R.layout.activity_selected_address);
		mActivity = this;

		initAbTitleBar();
		// initView must run before getData, because getData writes to the adapter that initView
		// creates.
		initView();
		getData();
		
		setAddressTypeCount(); // 设置可查询的地址类型
		// 获取 筛选过后的Poi
		NotificationCenter.getInstance().addObserver(8309, this.getAddressList);
	}

	/*
	 * 获取数据
	 */
	private void getData() {
		Intent intent = getIntent();
		// A null list and an empty list both show the no-result toast; only a non-null list
		// reaches the adapter.
		poiItems = intent.getParcelableArrayListExtra("PoiItems");
		if(poiItems != null){
			if(poiItems.isEmpty()) showToast(R.string.not_poi_search_result_prompt);
			selectedAddressAdapter.setData(poiItems);
			selectedAddressAdapter.notifyDataSetChanged();
		}else{
			showToast(R.string.not_poi_search_result_prompt);
		}
		locatedTitle = intent.getStringExtra("LocatedTitle");
		if(!TextUtils.isEmpty(locatedTitle)){
			selectedAddressAdapter.setLocatedTitle(locatedTitle);
		}
	}

	/*
	 * 初始化视图
	 */
	private void initView() {
		list = (ListView) findViewById(R.id.address_list);
		list.setDividerHeight(0);
		checkAddressType = (RelativeLayout) findViewById(R.id.select_address_type);
		checkAddressTypeCount = (Button) findViewById(R.id.select_address_type_count);
		
		checkAddressType.setOnClickListener(onClickListener);
		checkAddressTypeCount.setOnClickListener(onClickListener);
		
		selectedAddressAdapter = new SelectedAddressAdapter(mActivity);
		list.setAdapter(selectedAddressAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				// The adapter item at the tapped position is returned to the caller; a null item
				// leaves the screen open.
				PoiItem poiItem = (PoiItem) adapterView.getAdapter().getItem(i);					
				if(poiItem != null){
					Intent intent = new Intent();
					intent.putExtra("POI", poiItem);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	/**
	 * Shared by the type row and its count button, so a tap on either opens the type picker.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelectedAddressActivity.this, CheckAddressTypeActivity.class);
			startActivityForResult(intent, CHECK_ADDRESS_TYPE_ACTIVITY);
		}
	};

	/*
	 * 初始化 AbTitleBar
	 */
	private void initAbTitleBar(){
		AbTitleBar abTitleBar = this.getTitleBar();
		abTitleBar.setLogo(getResources().getDrawable(R.drawable.btn_footprint_back_selector));
		abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectedAddressActivity.this.onBackPressed();
			}
		});
		abTitleBar.setTitleText(R.string.selected_address_title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the type picker refreshes the count and posts 8308; a cancelled
		// pick changes nothing.
		if(resultCode == Activity.RESULT_OK 
				&& requestCode == CHECK_ADDRESS_TYPE_ACTIVITY){
			setAddressTypeCount();
			NotificationCenter.getInstance().postNotification(8308, null);
		}
	}
	
	// 接收自定义通知观察者模式
	Observer getAddressList = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Null data is taken as a failed load and keeps the current list; any other data must
			// be a List of PoiItem or the cast fails.
			if(data == null){
				showToast(R.string.loadingdata_http_error);
			}else{
				@SuppressWarnings("unchecked")
				List<PoiItem> pList = (List<PoiItem>) data;					
				poiItems = pList;
				if(poiItems.isEmpty()) showToast(R.string.not_poi_search_result_prompt);
				selectedAddressAdapter.setData(poiItems);
				selectedAddressAdapter.notifyDataSetChanged();
				// The located title is set again after the new data, as getData does.
				if(!TextUtils.isEmpty(locatedTitle)){
					selectedAddressAdapter.setLocatedTitle(locatedTitle);
				}
			}
		}
	};	
	
	/**
	 * Counts the pipe-separated entries in the stored address types; when nothing is stored, the
	 * default string has three entries, so the button shows 3.
	 */
	private void setAddressTypeCount(){
		String addressTypes = DirectoryConfiguration.getAddressTypeDefaultValue(this);
		if(TextUtils.isEmpty(addressTypes)){
			addressTypes = "商务住宅|公司企业|政府机构及社会团体"; // 默认设置三种地址类型
		}
		String [] ary = addressTypes.split("\\|");
		checkAddressTypeCount.setText(getString(R.string.check_address_count, ary.length));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer so notification 8309 no longer reaches this destroyed activity.
		NotificationCenter.getInstance().removeObserver(8309, this.getAddressList);
	}
}
