/*
 * Shows the user's participated, non-archived wishes that match a search keyword, and lets the
 * user open or archive them. getData reads the "KeyWord" extra into a UserWishParameter, and
 * requestData sends it through the shared HttpEngine. A successful non-empty reply becomes a fresh
 * WWHomeAdapter, while an empty reply, an empty keyword or a failure shows the no-result image.
 * Two notifications feed the same screen: a search-result tag that delivers a ready list, rendered
 * the same way, and a status-updated tag that re-sends the stored request. filterData is the list
 * every path reads and edits, so opening a wish, archiving it and any refresh all act on it.
 */
package mimeno.wishingwell.ui.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import mimeno.wishingwell.invokeitems.GetParticipatedWishes;
import mimeno.wishingwell.invokeitems.UpdateArchiveStatus;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.UserWishParameter;
import mimeno.wishingwell.model.WishSort;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WWLogActivity;
import mimeno.wishingwell.ui.WishingWellApplication;
import mimeno.wishingwell.ui.adapter.WWHomeAdapter;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WWSearchResultActivity extends WWBaseSearchResultActivity{

	/**
	 * Current result list. It is null until the first reply or notification arrives, and each one
	 * replaces it wholesale.
	 */
	private ArrayList<UserWish> filterData;
	private Activity mActivity;
	private WWHomeAdapter wwHomeAdapter;
	private String keyWord;
	private ArrayList<UserWish> mAllData;
	private UserWishParameter mUserWishParameter;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        // Set before the base onCreate, which calls getData and so requestData.
        mActivity = this;
        super.onCreate(savedInstanceState);
        initWidgetListener();
        // Observers are registered after the first request is sent, and onDestroy removes both
        // with the same tags.
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_RESULT, wishSearchResult);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, WishStatusUpdated);
    }
    
    private void initWidgetListener(){
    	 setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		 @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             if (!Utils.isFastDoubleClick()){
                 UserWish wish = (UserWish) parent.getAdapter().getItem(position);
                 Intent intent = new Intent(mActivity, WWLogActivity.class);
                 intent.putExtra("UserWish", wish);
                 // The request code lets onActivityResult pick out the reply from WWLogActivity.
                 startActivityForResult(intent, WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY);
             }
         }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
    	 // Only an OK reply from the log screen that carries data is used. The returned wish must
    	 // also have a non-empty id and a nonzero timestamp before it replaces anything.
    	 if (requestCode == WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY && resultCode == RESULT_OK && data != null) {
             UserWish userWish = (UserWish) data.getParcelableExtra("UserWish");
             if (!Guid.isNullOrEmpty(userWish.getWish().getId()) && userWish.getWish().getTimestamp().getTime() != 0) {
                 // If no reply has arrived yet, filterData is null and the returned wish is
                 // dropped.
                 if (filterData != null) {
                     // Linear scan by wish id. The first listed wish with the same id takes the
                     // returned wish data and has its unread log count reset to 0, then the
                     // adapter is refreshed and the scan stops. For example, returning id B
                     // against a list A, B, C updates only the second entry.
                     for (int i = 0; i < filterData.size(); i++) {
                         UserWish listedWish = filterData.get(i);
                         if (listedWish.getWish().getId().equals(userWish.getWish().getId())) {
                             listedWish.setWish(userWish.getWish());
                             listedWish.setUnreadLogCount(0);
                             setAdapterData();
                             break;
                         }
                     }
                 }
             }
         }
    	 super.onActivityResult(requestCode,resultCode,data);
    }
    
    /**
     * Pushes the current filterData into the adapter, creating the adapter first if none exists.
     */
    private void setAdapterData(){
    	if (wwHomeAdapter == null){
    		wwHomeAdapter = new WWHomeAdapter(mActivity);
    	}
    	wwHomeAdapter.setData(filterData);
    }

	@Override
	protected void getData(Intent intent) {
		// A missing extra leaves keyWord null. The request still goes out, but its success handler
		// then shows the no-result image.
		keyWord = intent.getStringExtra("KeyWord");
		mUserWishParameter = new UserWishParameter();
		mUserWishParameter.setKeywords(keyWord);
		// Results are requested newest first, with archived wishes left out.
		mUserWishParameter.setWishSort(WishSort.TimestampDescending);
		mUserWishParameter.setIsArchived(false);
		requestData(mUserWishParameter);
	}
	
	private void requestData(UserWishParameter userWishParameter){
		GetParticipatedWishes getParticipatedWishes = new GetParticipatedWishes(DirectoryConfiguration.getUserId(mActivity),userWishParameter);
		HttpEngine wishingWellEngine = WishingWellApplication.getWishingWellEngine();
		// With no engine available, nothing is sent and the screen stays as it is.
		if(wishingWellEngine != null){
			wishingWellEngine.invokeAsync(getParticipatedWishes, 3, true,
	                new HttpEngineHandleStatusCallBack(mActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
	                    @Override
	                    public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
	                        GetParticipatedWishes.Result result = ((GetParticipatedWishes) httpInvokeItem).getOutput();
	                        filterData = (ArrayList<UserWish>) result.userWishes;
	                         // A reply is rendered only when it has a non-null list and the
	                         // keyword is non-empty. Otherwise the no-result image is shown, as in
	                         // the empty-list branch and on failure.
	                         if (filterData != null && !TextUtils.isEmpty(keyWord)){
	                        	 // Each reply builds a new adapter and swipe listener instead of
	                        	 // reusing wwHomeAdapter.
	                        	 wwHomeAdapter = new WWHomeAdapter(mActivity);
	  					        if (filterData != null && !filterData.isEmpty()) {
	  					            wwHomeAdapter.setData(filterData);
	  					            setAdapter(wwHomeAdapter);
	  					            wwHomeAdapter.setOnSwipeLayoutListener(new WWHomeAdapter.OnSwipeLayoutListener() {
	  					                @Override
	  					                public void onAddToArchiveClicked(int position,UserWish userWish){
	  					                    if (!Utils.isFastDoubleClick()){
	  					                    	// Swiping a row to archive calls updateArchiveStatus
	  					                    	// with true; repeat taps are filtered by
	  					                    	// Utils.isFastDoubleClick().
	  					                    	updateArchiveStatus(userWish,true);
	  					                    }
	  					                }
	  					            });
	  					        } else {
	  					        	setResultBackgroundVisible(true);
	  					        }
	                          }else{
	                        	  setResultBackgroundVisible(true);
	                          }
	                    }
	                    @Override
	                    public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
	                    	setResultBackgroundVisible(true);
	                    }
	                });
		}
	}
	
	 private void updateArchiveStatus(final UserWish userWish,final boolean isArchived){
		   UpdateArchiveStatus updateArchiveStatus = new UpdateArchiveStatus(DirectoryConfiguration.getUserId(mActivity),userWish.getWish().getId(),isArchived);
	       WishingWellApplication.getWishingWellEngine().invokeAsync(updateArchiveStatus, 3, true,
	               new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
	            @Override
	            public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
	                HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) httpInvokeItem.getResultObject();
	                // A code of 0 counts as success. Only then is the wish removed from filterData
	                // by equality and the adapter given the shortened list, before the
	                // notification is posted.
	                if (output.code == 0) {
	                    Toast.makeText(mActivity, getString(R.string.result_code_wishwell_archive_success), Toast.LENGTH_SHORT).show();
	                    filterData.remove(userWish);
	                    wwHomeAdapter.setData(filterData);
	                    NotificationCenter.getInstance().postNotification(8286,"");
	                } else {
	                    Toast.makeText(mActivity, getString(R.string.result_code_wishwell_archive_failed), Toast.LENGTH_SHORT).show();
	                }
	            }
	            // A failed call shows no toast and changes nothing, so the wish stays in the list.
	            @Override
	            public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
	            }
	        });
	    }
	 
	/**
	 * Re-sends the request with the stored parameter, so the list is rebuilt from the server
	 * reply.
	 */
	private Observer WishStatusUpdated = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			requestData(mUserWishParameter);
		}
	};
	 
	private Observer wishSearchResult = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        	// Only ArrayList payloads are used, and any other notification data is ignored. The
        	// list is then rendered exactly as in the network success path.
        	if (data instanceof ArrayList<?>){
        		filterData = (ArrayList<UserWish>)data;
        		if (filterData != null && !TextUtils.isEmpty(keyWord)){
		        	 wwHomeAdapter = new WWHomeAdapter(mActivity);
			        if (filterData != null && !filterData.isEmpty()) {
			            wwHomeAdapter.setData(filterData);
			            setAdapter(wwHomeAdapter);
			            wwHomeAdapter.setOnSwipeLayoutListener(new WWHomeAdapter.OnSwipeLayoutListener() {
			                @Override
			                public void onAddToArchiveClicked(int position,UserWish userWish){
			                    if (!Utils.isFastDoubleClick()){
			                    	updateArchiveStatus(userWish,true);
			                    }
			                }
			            });
			        } else {
			        	setResultBackgroundVisible(true);
			        }
                 }else{
               	  setResultBackgroundVisible(true);
                 }
        	}
        }
    };
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering with the same tags keeps notifications from reaching this destroyed
        // activity.
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_RESULT, wishSearchResult);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, WishStatusUpdated);
    }
	
}
