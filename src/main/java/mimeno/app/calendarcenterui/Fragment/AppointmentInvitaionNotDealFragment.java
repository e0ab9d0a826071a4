/*
 * Shows the user's pending invitations, filtered by a different status set, in a list that
 * refreshes only by pulling down. Up to 9999 rows are fetched in one request. The lifecycle and
 * load path match the dealt-invitation fragment: an observer on notification id 8246 is registered
 * in onAttach, the first load starts in onCreateView, and loadData, showData and setNoData handle
 * the request and its result. A broadcast invitation is removed from this list, while the
 * dealt-invitation fragment adds it to its own list. Tapping any row opens the appointment's
 * details.
 */
package mimeno.app.calendarcenterui.Fragment;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.calendarcenterui.AppointmentDetailActivity;
import mimeno.app.calendarcenterui.adapter.AppointmentInvitationNotDealListAdapter;
import mimeno.calendarcenter.entity.AppointmentInvitation;
import mimeno.calendarcenter.httpinvokeitems.GetInvitationList;
import mimeno.calendarcenter.httpinvokeitems.GetInvitationList.Result;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack.RequestType;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AppointmentInvitaionNotDealFragment extends BOFragment implements OnRefreshListener2<ListView>, OnItemClickListener{
	private Activity activity;
	/**
	 * One request asks for up to 9999 rows, so a refresh normally replaces the whole pending list
	 * at once.
	 */
	private static final int ONETIME_LOAD_COUNT=9999;
	private static final String LOAD_MORE_TAG="load_more_tag";
	private static final String FIRST_LOAD_TAG="first_load_tag";
	private static final String REFRESH_DATA_TAG="refresh_load_tag";
	private HttpEngine httpEngine;
	
	private PullToRefreshListView invitationList;
	private TextView noDataText;
	private AppointmentInvitationNotDealListAdapter invitationAdapter;
	
	/**
	 * Status filter sent unchanged as the last GetInvitationList argument; it differs from the
	 * dealt-invitation fragment's set.
	 */
	private String statusParams="0|64";
	
	/**
	 * Removes the broadcast invitation from this list and rechecks the empty state; payloads of
	 * any other type are ignored.
	 */
	private Observer observerChangeInvitationState=new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if(data!=null && data instanceof AppointmentInvitation){
				AppointmentInvitation appointmentInvitation=(AppointmentInvitation) data;
				invitationAdapter.removeItem(appointmentInvitation);
				setNoData();
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
		// Subscribes under the same id as the dealt-invitation fragment and is paired with
		// removeObserver in onDestroy.
		NotificationCenter.getInstance().addObserver(8246, observerChangeInvitationState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.appointment_invitation_not_deal_fragment, null);
		initView(contentView);
		setListener();
		// Type 4 makes loadData skip the loading overlay for this first request.
		loadData(4, FIRST_LOAD_TAG);
		return contentView;
	}
	
	private void initView(View contentView){
		httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		noDataText=(TextView) contentView.findViewById(R.id.tv_no_content);
		invitationList=(PullToRefreshListView) contentView.findViewById(R.id.invitaion_list);
		invitationList.getRefreshableView().setDividerHeight(0);
		// Only pull-down refresh is enabled for this list.
		invitationList.setMode(Mode.PULL_FROM_START);
		invitationAdapter=new AppointmentInvitationNotDealListAdapter(activity);
		invitationList.setAdapter(invitationAdapter);
	}
	
	private void setListener(){
		invitationList.setOnRefreshListener(this);
		invitationList.setOnItemClickListener(this);
	}
	
	/**
	 * The type is passed to invokeAsync and also decides whether the overlay is shown, which it is
	 * for 3 and not for 4.
	 */
	private void loadData(int type, final String loadTag){
		if(type!=4){
			LoadingView.show(activity, activity);
		}
		int offset=0;
		if(REFRESH_DATA_TAG.equals(loadTag)||FIRST_LOAD_TAG.equals(loadTag)){
			offset=0;
		}else{
			// Refresh and first load use offset 0; load-more would continue from the current row
			// count.
			offset=invitationAdapter.getCount();
		}
		GetInvitationList httpInvokeItem=new GetInvitationList(DirectoryConfiguration.getUserId(activity),offset,ONETIME_LOAD_COUNT,statusParams);
		// Without an engine no request is sent, and the overlay and the pull spinner are closed.
		if (httpEngine==null) {
			LoadingView.dismiss();
			invitationList.onRefreshComplete();
			return;
		}
		httpEngine.invokeAsync(httpInvokeItem, type, true, new HttpEngineHandleStatusCallBack(activity,RequestType.LoadingData ,true) {
			@Override
			public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
				LoadingView.dismiss();
				invitationList.onRefreshComplete();
				Result result=((GetInvitationList) httpInvokeItem).getOutput();
				// Unlike the dealt-invitation fragment, the result goes to showData with no empty
				// check, so an empty refresh clears the list.
				if(result.Code==0L){
					List<AppointmentInvitation> appointmentInvitationList=result.appointmentInvitations;
					showData(appointmentInvitationList, loadTag);
				}else{
					// A non-zero code shows an error toast and keeps the current rows.
					Toast.makeText(activity,R.string.loadingdata_http_error,Toast.LENGTH_SHORT).show();
				}
				setNoData();
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
				// A failure from cache shows the overlay; any other failure ends the pull and
				// updates the empty text.
				if(isFromCache){
					LoadingView.show(activity, activity);
				}else{
					LoadingView.dismiss();
					invitationList.onRefreshComplete();
					setNoData();
				}
			}
		});
	}
	
	/**
	 * First load and refresh replace the adapter's rows, and any other tag appends to them.
	 */
	private synchronized void showData(List<AppointmentInvitation> dataList,String loadTag){
		if(FIRST_LOAD_TAG.equals(loadTag)||REFRESH_DATA_TAG.equals(loadTag)){
			invitationAdapter.setDataList(dataList);
		}else{
			invitationAdapter.addDataList(dataList);
		}
	}
	
	/**
	 * The empty-state text is visible only while the adapter holds zero rows.
	 */
	private synchronized void setNoData(){
		if(invitationAdapter.getCount()==0){
			noDataText.setVisibility(View.VISIBLE);
		}else{
			noDataText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The appointment id comes from the adapter's guid for the tapped position, with no status
		// check before opening.
		Intent intent=new Intent(activity, AppointmentDetailActivity.class);
        intent.putExtra("appointmentId", invitationAdapter.getItemAppointmentGuid(position));
        startActivity(intent);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(3, REFRESH_DATA_TAG);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(3, LOAD_MORE_TAG);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so later broadcasts no longer reach this fragment's adapter.
		NotificationCenter.getInstance().removeObserver(8246, observerChangeInvitationState);
	}
}
