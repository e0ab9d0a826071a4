/*
 * Shows the user's appointment invitations for one set of statuses in a pull-to-refresh list that
 * loads 25 rows at a time. It also keeps the list current when invitation changes are broadcast
 * elsewhere. An observer is registered with NotificationCenter in onAttach and removed in
 * onDestroy, and onCreateView builds the list and starts the first load. Every load goes through
 * loadData, which picks an offset from its tag and sends a GetInvitationList request on the
 * calendar HTTP engine. On success, showData either replaces or appends the adapter's rows, and
 * setNoData then toggles the empty-state text.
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
import mimeno.app.calendarcenterui.adapter.AppointmentInvitationDealedListAdapter;
import mimeno.calendarcenter.entity.AppointmentInvitation;
import mimeno.calendarcenter.entity.AppointmentInvitationResponseStatus;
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

public class AppointmentInvitaionDealedFragment extends BOFragment implements OnRefreshListener2<ListView>,OnItemClickListener{
	private Activity activity;
	
	/**
	 * Page size sent with every request; after 25 rows are shown, a load-more asks for offset 25
	 * and 25 more rows.
	 */
	private static final int ONETIME_LOAD_COUNT=25;
	/**
	 * These three tags travel from loadData into the callback, where they choose both the request
	 * offset and whether showData replaces or appends rows.
	 */
	private static final String LOAD_MORE_TAG="load_more_tag";
	private static final String FIRST_LOAD_TAG="first_load_tag";
	private static final String REFRESH_DATA_TAG="refresh_load_tag";
	private HttpEngine httpEngine;
	
	private PullToRefreshListView invitationList;
	private TextView noDataText;
	private AppointmentInvitationDealedListAdapter invitationAdapter;
	
	/**
	 * Status filter passed unchanged as the last GetInvitationList argument; the
	 * pending-invitation fragment sends a different set.
	 */
	private String statusParams="16|32|48|80";
	
	/**
	 * Merges a broadcast invitation into this list by adding or updating it, then rechecks the
	 * empty state; payloads of any other type are ignored.
	 */
	private Observer observerChangeInvitationState=new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			if(data!=null && data instanceof AppointmentInvitation){
				AppointmentInvitation appointmentInvitation=(AppointmentInvitation) data;
				invitationAdapter.addOrRefreshItem(appointmentInvitation);
				setNoData();
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
		// Uses the same notification id 8246 as the pending-invitation fragment, so one broadcast
		// reaches both lists; it is paired with removeObserver in onDestroy.
		NotificationCenter.getInstance().addObserver(8246, observerChangeInvitationState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.appointment_invitation_dealed_fragment, null);
		initView(contentView);
		setListener();
		// The first load passes type 4, which loadData uses to skip the LoadingView overlay; the
		// pull handlers pass 3 and do show it.
		loadData(4, FIRST_LOAD_TAG);
		return contentView;
	}
	
	private void initView(View contentView){
		httpEngine = CollaborationHeart.getCalendarGridEngineInstance();
		noDataText=(TextView) contentView.findViewById(R.id.tv_no_content);
		invitationList=(PullToRefreshListView) contentView.findViewById(R.id.invitaion_list);
		invitationList.getRefreshableView().setDividerHeight(0);
		// BOTH enables pull-down, routed to onPullDownToRefresh for a refresh, and pull-up, routed
		// to onPullUpToRefresh for loading more.
		invitationList.setMode(Mode.BOTH);
		// The adapter is built with the activity saved in onAttach, so this must run after attach.
		invitationAdapter=new AppointmentInvitationDealedListAdapter(activity);
		invitationList.setAdapter(invitationAdapter);
	}
	
	private void setListener(){
		invitationList.setOnRefreshListener(this);
		invitationList.setOnItemClickListener(this);
	}
	
	/**
	 * The type is forwarded as the second argument to invokeAsync and also decides whether the
	 * loading overlay appears.
	 */
	private void loadData(int type ,final String loadTag){
		if(type!=4){
			LoadingView.show(activity, activity);
		}
		int offset=0;
		// Refresh and first load restart at offset 0; load-more continues from the current row
		// count, so 50 shown rows give offset 50.
		if(REFRESH_DATA_TAG.equals(loadTag)||FIRST_LOAD_TAG.equals(loadTag)){
			offset=0;
		}else{
			offset=invitationAdapter.getCount();
		}
		GetInvitationList httpInvokeItem=new GetInvitationList(DirectoryConfiguration.getUserId(activity),offset,ONETIME_LOAD_COUNT,statusParams);
		// Without an engine no request is sent, but the overlay and the pull spinner are still
		// closed so the list is not left waiting.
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
				// Any non-zero code shows an error toast and leaves the current rows as they are.
				if(result.Code==0L){
					List<AppointmentInvitation> appointmentInvitationList=result.appointmentInvitations;
					// An empty page leaves the rows untouched, so a refresh that returns nothing
					// keeps the old list; only a load-more tells the user there is no more data.
					if(appointmentInvitationList==null || appointmentInvitationList.isEmpty()){
						if (LOAD_MORE_TAG.equals(loadTag)) {
							Toast.makeText(activity, R.string.load_more_no_data, Toast.LENGTH_SHORT).show();
						}
					}else{
						showData(appointmentInvitationList, loadTag);
					}
				}else{
					Toast.makeText(activity,R.string.loadingdata_http_error,Toast.LENGTH_SHORT).show();
				}
				setNoData();
			}
			
			@Override
			public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isFromCache) {
				// A failure reported from cache puts the overlay up and leaves the pull state
				// alone; any other failure ends the refresh and updates the empty text.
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
	 * First load and refresh replace the adapter's data, and load-more appends to it.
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
		AppointmentInvitation appointmentInvitation = invitationAdapter.getItemAppointmentInvitation(position);
		// A position with no invitation does nothing.
		if (appointmentInvitation!=null) {
			// 80: the invitation has been canceled
			if (appointmentInvitation.getAppointmentInvitationResponseStatus()==AppointmentInvitationResponseStatus.OBSOLETE) {
				Toast.makeText(activity, R.string.invitation_canceled, Toast.LENGTH_SHORT).show();
			}else{
				// The detail screen receives the appointment id under the "appointmentId" extra.
				Intent intent=new Intent(activity, AppointmentDetailActivity.class);
		        intent.putExtra("appointmentId", appointmentInvitation.getAppointmentId());
		        startActivity(intent);
			}
		}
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
		NotificationCenter.getInstance().removeObserver(8246, observerChangeInvitationState);
	}
	
}
