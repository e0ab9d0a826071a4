/*
 * Shows the current user's question sheets in a pull-to-refresh list, fetched 25 at a time.
 * onCreateView inflates the layout, sets up the title bar, binds the views, attaches listeners and
 * then starts the first load. initView must run before setOnListener and loadData, because both
 * use the fields it sets. loadData picks a start index and an invoke type from the GetDataType and
 * calls the module's engine asynchronously. Its callbacks update the adapter, the no-data view and
 * the failure group, and a tap on the failure group reloads. onDestroy nulls the view fields, and
 * the callbacks check for null before touching the UI.
 */
package mimeno.mindradar.ui;

import android.app.Activity;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.mindradar.ui.adapter.MindRadarAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import com.garmedor.mindradar.invokeitems.GetUserQuestionSheets;
import com.garmedor.mindradar.module.UserQuestionSheets;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MindRadarFragment extends BOFragment {

	private View rootView;
	private PullToRefreshListView mindRadarList;
	private Activity _hostActivity;
	private MindRadarAdapter mindRadarAdapter; 
	/**
	 * Page size sent with every request; pulling up asks for this many more rows.
	 */
	private static final int OnePageCount = 25;
	private LinearLayout mindRadarFailGroup;
	private View mindRadarNoData;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mindradar, container, false);
		initActionBarView();
		initView();
		setOnListener();
		loadData(GetDataType.FIRST_GET);
		
		// The guide page opens only while the "userGuideMindRadar" preference is false. It is
		// started with FLAG_ACTIVITY_NEW_TASK.
		if (CollaborationHeart.getUserPreferencesMap(_hostActivity) != null&&!CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideMindRadar")) {
			
			Intent intent = new Intent(_hostActivity, GuidePageActivity.class);
			intent.putExtra("GuideType", "userGuideMindRadar");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		return rootView;
	}
	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this._hostActivity = activity;
	}
	
	/**
	 * 加载数据
	 * @param type
	 */
	private void loadData(final GetDataType type){
		int startIndex;
		int invokeType;
		// The default start index is the number of rows already in the adapter, and only LOAD_MORE
		// keeps it. Example: with 25 rows shown, pulling up requests rows from index 25 with a
		// count of 25.
		if (mindRadarAdapter == null) {
			startIndex = 0;
		}else {
			startIndex = mindRadarAdapter.getCount();
		}
		// FIRST_GET sends invoke type 0 and every other type sends 3. FIRST_GET, REGET and
		// KEEP_LAST_TIME all restart at index 0, so their result replaces the list rather than
		// extending it.
		if (type == GetDataType.FIRST_GET) {
			startIndex = 0;
			invokeType = 0;
		}else if (type == GetDataType.REGET) {
			startIndex = 0;
			invokeType = 3;
		}else if (type == GetDataType.KEEP_LAST_TIME) {
			startIndex = 0;
			invokeType = 3;
		}else {
			invokeType = 3;//LOAD_MORE
		}
		// Final copy so that the callback can tell whether the request began at the first row.
		final int _start = startIndex;
		GetUserQuestionSheets getUserQuestionSheets = new GetUserQuestionSheets(MindRadarApplication.getUserId(_hostActivity), startIndex, OnePageCount);
		// getMindRadarEngine returns null when no service address is configured; the request is
		// then skipped.
		HttpEngine engine = MindRadarApplication.getMindRadarEngine();
		if (engine == null) {
			// Ends the refresh indicator that a pull gesture may have started, since no request
			// will complete it.
			mindRadarList.onRefreshComplete();
			return;
		}
		engine.invokeAsync(getUserQuestionSheets, invokeType,true,new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isFromCache) {
				//当Fragment被Detach的时候返回,如果用户在执行网络调用的过程中点返回键，那么返回时MindRadarFragment被Detach了，
				//那么后续UI更新将出现异常，设置为MindRadarFragment.isAdded()来判断这种情况
				if (!MindRadarFragment.this.isAdded()) {
					return;
				}
				//去掉过度帧
				LoadingView.dismiss();
				// These fields are nulled in onDestroy, so a response arriving after destruction
				// stops here.
				if (mindRadarAdapter == null ||  mindRadarList == null || mindRadarFailGroup == null || mindRadarNoData == null) {
					return;
				}
				GetUserQuestionSheets.GetUserQuestionSheetsResult getUserQuestionSheetsResult = ((GetUserQuestionSheets)item).getOutput();
				
				// A negative result code is treated as a failure: the refresh ends, a toast
				// appears and the failure group is shown so that the user can retry.
				if (getUserQuestionSheetsResult.code >= 0) {
					List<UserQuestionSheets> questionSheets = getUserQuestionSheetsResult.userQuestionSheets;
					// An empty or null result is treated as "no data" only when the request began
					// at index 0. An empty page past the first row falls through to the LOAD_MORE
					// branch, which shows the "no more data" toast.
					if ((questionSheets == null || !(questionSheets.size() >0)) && _start ==0) {
						mindRadarAdapter.clearData();
						mindRadarNoData.setVisibility(View.VISIBLE);
						mindRadarList.onRefreshComplete();
					}else {
						// FIRST_GET, REGET and KEEP_LAST_TIME replace the adapter contents, while
						// LOAD_MORE appends to them.
						if (type ==  GetDataType.FIRST_GET) {
							mindRadarAdapter.setData(questionSheets);
							//一开始进来，请手动将LIST滑动到顶部
							mindRadarList.getRefreshableView().setSelection(0);
						}else if (type == GetDataType.REGET || type == GetDataType.KEEP_LAST_TIME) {
							mindRadarAdapter.setData(questionSheets);
							mindRadarList.onRefreshComplete();
						}else if (type == GetDataType.LOAD_MORE) {
							if (questionSheets == null || questionSheets.isEmpty()) {
								Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.no_more_data),Toast.LENGTH_SHORT).show();
							}
							if (questionSheets != null) {
								mindRadarAdapter.addData(questionSheets);
							}
							mindRadarList.onRefreshComplete();
						}
						// Any load that reaches this branch hides both the failure group and the
						// no-data view.
						mindRadarFailGroup.setVisibility(View.GONE);
						mindRadarNoData.setVisibility(View.GONE);
					}
				}else {
					mindRadarList.onRefreshComplete();
					mindRadarAdapter.notifyDataSetChanged();
					Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable_fail), Toast.LENGTH_SHORT).show();
					mindRadarFailGroup.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item,boolean isFromCache) {
				//当Fragment被Detach的时候返回,如果用户在执行网络调用的过程中点返回键，那么返回时MindRadarFragment被Detach了，
				//那么后续UI更新将出现异常，设置为MindRadarFragment.isAdded()来判断这种情况
				if (!MindRadarFragment.this.isAdded()) {
					return;
				}
				if (mindRadarAdapter == null ||  mindRadarList == null || mindRadarFailGroup == null) {
					return;
				}
				// When isFromCache is true, only the loading overlay is shown. The list, the
				// toasts and the failure group change only for failures that are not from the
				// cache.
				if (isFromCache) {
					LoadingView.show(_hostActivity, _hostActivity,R.string.loading_view_normal_msg);
				}else {
					// A failed refresh or page load keeps the rows already shown and only toasts.
					// A failed first load also shows the failure group, and tapping it retries
					// with REGET.
					if (type == GetDataType.REGET || type == GetDataType.KEEP_LAST_TIME || type == GetDataType.LOAD_MORE) {
						mindRadarList.onRefreshComplete();
						Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}else {
						mindRadarList.onRefreshComplete();
						mindRadarAdapter.notifyDataSetChanged();
						Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
						mindRadarFailGroup.setVisibility(View.VISIBLE);
					}
					LoadingView.dismiss();
				}
			}
		});
	}

	@Override
	public void initActionBarView() {
		setActionBarFromApplication(((BaseActivity) _hostActivity).getTitleBar());
		((BaseActivity) _hostActivity).getTitleBar().setVisibility(View.VISIBLE);
		((BaseActivity) _hostActivity).getTitleBar().clearTitleView();
		((BaseActivity) _hostActivity).getTitleBar().clearRightView();
	}
	
	/**
	 * Fills the title bar from the cached values in MindRadarApplication. A
	 * Resources.NotFoundException is caught and printed, so a missing drawable leaves the bar
	 * partly set.
	 */
	private void setActionBarFromApplication(final AbTitleBar actionBar) {
		try {
			ModuleMainFragmentTitleParams application = MindRadarApplication.getApplicationInstance(_hostActivity);
			if (application != null) {
				String title = application.title;
				actionBar.setTitleText(title);
				actionBar.setBackgroundDrawable(getResources().getDrawable(application.actionBarBackgroundResourceId));
				int image = application.actionBarIconResourceId;
				int actionBarBg = application.actionBarResourceId;
				if (image != 0) {
					actionBar.setLogo(actionBarBg);
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void initView(){
		mindRadarList = (PullToRefreshListView) rootView.findViewById(R.id.mindardar_list);
		mindRadarList.getRefreshableView().setDividerHeight(20);
		// BOTH enables pull-down and pull-up, which map to the two refresh callbacks set in
		// setOnListener.
		mindRadarList.setMode(PullToRefreshBase.Mode.BOTH);
		mindRadarAdapter = new MindRadarAdapter(_hostActivity,this);
		mindRadarList.setAdapter(mindRadarAdapter);
		mindRadarFailGroup = (LinearLayout) rootView.findViewById(R.id.mindradar_fail_group);
		mindRadarNoData = rootView.findViewById(R.id.mindradar_no_data);
	}
	
	private void setOnListener(){
		// Tapping the failure group reloads from the first row.
		mindRadarFailGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(GetDataType.REGET);
			}
		});
		
		mindRadarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		
		mindRadarList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Stamps the pull header with the current date and time before the reload starts.
				String label = DateUtils.formatDateTime(_hostActivity,System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadData(GetDataType.REGET);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> listView) {
				String label = DateUtils.formatDateTime(_hostActivity,System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
				listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadData(GetDataType.LOAD_MORE);
			}
			
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mindRadarAdapter == null) {
			return;
		}
		// Only the request and result pair 900/901 reloads the list from the start; any other
		// result just redraws the current rows.
		if (requestCode == 900 && resultCode == 901) {
			loadData(GetDataType.REGET);
		}else {
			mindRadarAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onDestroy() {
		// Nulls the views and the adapter so that a response still pending hits the null checks in
		// its callback and returns early.
		rootView = null;
		mindRadarList = null;
		mindRadarAdapter = null;
		mindRadarFailGroup = null;
		mindRadarNoData = null;
		super.onDestroy();
	}
}
