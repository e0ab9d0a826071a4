/*
 * Shows the report templates in which the current user is a required or optional reporter as a
 * grid, loads them from the server through the shared HttpEngine, and opens a report when a cell
 * is tapped. initView wires the grid to its adapter and starts the first load. The load callback
 * fills the adapter, switches the empty view and posts notification 8256. Tapping a template whose
 * unread bits include Created sends a mark-read request, and its success also posts 8256. Between
 * onCreate and onDestroy, notification 8257 triggers a reload through the refreshTemplateData
 * observer.
 */
package mimeno.datacube.ui.fragment;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.enums.UserReportTemplateUnreadChange;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.GetParticipatedReportTemplatesInvokeItem;
import mimeno.datacube.invokeitem.MarkReadUserReportTemplateInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.adapter.UserReportAdapter;
import mimeno.datacube.ui.utils.DCConstantUtils;
import mimeno.datacube.ui.utils.DCListUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DCUserReportFragment extends DCBaseFragment {

	/**
	 * Created in initView, so it is null before the view exists; the mark-read callback checks for
	 * that before touching it.
	 */
	private UserReportAdapter adapter;
	
	private GridView gridView;
	
	private FrameLayout emptyView;
	
	/**
	 * The list from the last successful load, replaced each time the server answers with code 0.
	 */
	private List<UserReportTemplate> userReportTemplates;
	
	private boolean read = false;
	private TextView tvListEmpty;
	/**
	 * Process-wide single instance returned by newInstance; every caller gets the same fragment
	 * object until that fragment is destroyed.
	 */
	private static  DCUserReportFragment reportFormFragment = null;

	/**
	 * The first null check skips the lock once an instance exists; the second check, inside the
	 * lock, makes sure only one fragment is created when two threads reach this point together.
	 */
	public static  DCUserReportFragment newInstance() {
		
		if(reportFormFragment == null) {
			
			synchronized (DCUserReportFragment.class) {
				if(reportFormFragment == null) {
					reportFormFragment = new DCUserReportFragment();
				}
			}
		}
		
		return reportFormFragment;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dc_fragment_user_report;
	}

	@Override
	public void initView() {
		
		gridView = (GridView) findViewByIds(R.id.gridView);
		
		emptyView = (FrameLayout) findViewByIds(R.id.emptyView);
		tvListEmpty=(TextView) findViewByIds(R.id.tvListEmpty);
		// The adapter must be set before requestGetData runs, because the load callback writes
		// into it.
		adapter = new UserReportAdapter(activity, R.layout.dc_fragment_user_report_gridview_item);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// getUnreadChange is a bit set: ANDing it with the Created flag gives something
				// other than None only when that flag is set, so only newly created, unread
				// templates send a mark-read request.
				if((((UserReportTemplate) adapter.getItem(position)).getUnreadChange() & UserReportTemplateUnreadChange.Created) != UserReportTemplateUnreadChange.None) {
					
					//设置模板为已读的状态
					setMarkIsRead((UserReportTemplate) adapter.getItem(position));
				}
				// The mark-read request is asynchronous, so the report opens at once, whether or
				// not that request succeeds.
				DCUIHelper.addReport(activity, (UserReportTemplate) adapter.getItem(position));
			}
		});
		requestGetData();
	}
	
	
	@Override
	public void requestGetData() {
		
		// The first load uses invoke type 4, while refreshes through refreshTemplateData use 3.
		getReportTemplates(4);
	}
	
	/**
	 * Sends a mark-read request for one template; when it returns code 0, the template's entry in
	 * the adapter is replaced by its id and 8256 is posted. If no engine is available, nothing is
	 * sent.
	 */
	private void setMarkIsRead(final UserReportTemplate reportTemplate) {
		
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		Guid userId = DirectoryConfiguration.getUserId(activity);
		Guid templateId = reportTemplate.getReportTemplateId();
		
		MarkReadUserReportTemplateInvokeItem markReadUserReportTemplateInvokeItem = new MarkReadUserReportTemplateInvokeItem(userId, templateId);
		
		if(dataCubeEngine != null) {
			
			HttpEngineCallback callBack = new HttpEngineCallback() {
				
				@Override
				public void handleSuccess(HttpInvokeItem invokeItem,
						boolean isCache) {
					
					BaseHttpInvokeItem.RequestResult result = (BaseHttpInvokeItem.RequestResult) ((MarkReadUserReportTemplateInvokeItem)invokeItem).getResult();
					
					// Any code other than 0, like any failure, leaves the grid as it is.
					if (result.code == 0) {
						if(adapter != null) {
							
							adapter.replace(reportTemplate.getReportTemplateId());
							setAllRead();
						}
					}
				}
				
				// A failed mark-read is ignored, so the template stays unread and is sent again on
				// its next tap.
				@Override
				public void handleFailure(HttpInvokeItem invokeItem,
						boolean isCache) {
					
				}
			};
			dataCubeEngine.invokeAsync(markReadUserReportTemplateInvokeItem, 3, true, callBack);
		}
	}

	/**
	 * Asks for the first page (offset 0, at most MAX_PAGER_COUNT items), passing httpInvokeType
	 * straight to invokeAsync; no request is made while the engine is null.
	 */
	private void getReportTemplates(int httpInvokeType) {
		
		HttpEngine dataCubeEngine = DataCubeApplication.getDataCubeEngine();
		Guid userId = DirectoryConfiguration.getUserId(activity);
		// Joins both reporter roles into one value, so the server returns templates where the user
		// has either role.
		String participantRoleCombination = ReportTemplateParticipantRole.getRoleCombination(
				ReportTemplateParticipantRole.RequiredReporter, 
				ReportTemplateParticipantRole.OptionalReporter) ;
		final GetParticipatedReportTemplatesInvokeItem getParticipatedReportTemplatesInvokeItem = new GetParticipatedReportTemplatesInvokeItem(
				userId, participantRoleCombination, 0, DCConstantUtils.MAX_PAGER_COUNT);
		
		if (dataCubeEngine != null) {
			
			HttpEngineHandleStatusCallBack httpEngineHandleStatusCallBack = new HttpEngineHandleStatusCallBack(activity, 
					HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
				
				@Override
				public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache) {
					
					// The callback can arrive after the fragment has lost its activity; in that
					// case the result is dropped and no view or toast is touched.
					if(activity != null) {
						LoadingView.dismiss();
						
						BaseHttpInvokeItem.RequestResult result = ((GetParticipatedReportTemplatesInvokeItem)invokeItem).getResult();
						
						if(result.code == 0) {
							
							userReportTemplates = (List<UserReportTemplate>)result.result.get("UserReportTemplates");
							
							// The adapter receives the list before the empty check, so an empty
							// answer also clears the old cells; setAllRead is then called after
							// every successful load, even an empty one.
							adapter.setData(userReportTemplates);
							
							if(DCListUtils.isEmpty(userReportTemplates)) {
								
								tvListEmpty.setText(R.string.dc_fragment_template_empty);
								emptyView.setVisibility(View.VISIBLE);
							} else {
								emptyView.setVisibility(View.GONE);
							}
							
							//设置所有模板的图标为已读的状态
							setAllRead();
						} else {
							
							// On a non-zero code the previous list stays on screen and only a
							// short toast appears.
							Toast.makeText(activity, R.string.loadingdata_http_error, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void handleStatusFailure(
						HttpInvokeItem invokeItem, boolean isCache) {
					
					if (activity != null) {
						
						// A failure reported for the cached copy keeps the loading view shown
						// while the network request is still pending; any other failure hides it.
						if (isCache) {
							LoadingView.show(activity, activity);
						} else {
							LoadingView.dismiss();
						}
					}
				}
			};
			
			dataCubeEngine.invokeAsync(getParticipatedReportTemplatesInvokeItem, httpInvokeType, true, httpEngineHandleStatusCallBack);
		}
	}

	// Notifies that all templates have been marked as read
	private void setAllRead() {
		// Called after a full load and after each single successful mark-read, always with a null
		// payload.
		NotificationCenter.getInstance().postNotification(8256, null);
	}
	
	/**
	 * Reloads with invoke type 3 whenever notification 8257 is posted.
	 */
	private Observer refreshTemplateData = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			
			getReportTemplates(3);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reload templates when a refresh notification arrives
		NotificationCenter.getInstance().addObserver(8257, refreshTemplateData);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must remove the same observer instance that onCreate registered; otherwise the
		// notification center keeps a reference to this destroyed fragment and keeps reloading
		// into it.
		NotificationCenter.getInstance().removeObserver(8257, refreshTemplateData);
		synchronized (DCUserReportFragment.class) {
			// Clears the shared instance only when it is this fragment, so destroying a different
			// instance, such as one the framework rebuilt through the public constructor, does not
			// drop the current one.
			if (reportFormFragment == this) {
				reportFormFragment = null;
			}
		}
	}
	
}
