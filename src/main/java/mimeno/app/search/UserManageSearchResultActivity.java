/*
 * Backs the user-management search result screen, where each listed user can be disabled or
 * re-enabled. The keyword from the launching intent is broadcast as a start-search notification,
 * and the result list arrives through the registered observer, which fills the adapter. When the
 * adapter reports a toggle, setUserDisable sends an async request while a loading view is shown.
 * On success it updates the user locally, refreshes the list and broadcasts the changed user.
 * Otherwise it shows a toast chosen by the result code.
 */
package mimeno.app.search;

import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;

import mimeno.app.R;
import mimeno.app.adapter.UserManageAdapter;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.entity.DisableUser;
import collaboration.infrastructure.invokeitems.SetUserDisableItem;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UserManageSearchResultActivity extends BaseSearchResultActivity {

private UserManageAdapter adapter;
private String keyWord;
private ArrayList<DisableUser> mAllData;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new UserManageAdapter(mContext, R.layout.activity_user_manage_list_item);
    adapter.setOnDisableListener(new UserManageAdapter.OnDisableListener() {

	@Override
	public void setIsDisable(DisableUser disableUser) {
	    // Requests the opposite of the current state: a disabled user is sent with isDisable
	    // false, so the user is re-enabled.
	    setUserDisable(disableUser, !disableUser.isDisabled());
	}
    });
    setAdapter(adapter);
    // 8312: search result notification
    NotificationCenter.getInstance().addObserver(
	    8312, showSearchResultReceived);
}

@Override
protected void onDestroy() {
    super.onDestroy();
    // Unregisters the same observer instance added in onCreate, so results posted after the screen
    // is gone no longer reach it.
    NotificationCenter.getInstance().removeObserver(
	    8312, showSearchResultReceived);
}

@Override
protected void getData(Intent intent) {
    // The keyword is posted with notification 8310 as soon as it is read from the "KeyWord" extra,
    // with the keyword itself as the payload.
    keyWord = intent.getStringExtra("KeyWord");
    // 8310: start search notification
    NotificationCenter.getInstance().postNotification(
	    8310, keyWord);
}

private Observer showSearchResultReceived = new Observer() {

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
	// The payload must be an ArrayList of DisableUser; the unchecked cast relies on that.
	mAllData = (ArrayList<DisableUser>) data;
	adapter.setData(mAllData);
	// An empty result turns on the no-result background; a non-empty result leaves it as it is.
	if (mAllData.size() == 0) {
	    setResultBackgroundVisible(true);
	}
    }
};

private void setUserDisable(final DisableUser user, final boolean isDisable) {
    LoadingView.show(mContext, (BaseActivity) mContext);
    SetUserDisableItem setUserDisableItem = new SetUserDisableItem(user.getId(), isDisable);
    HttpEngine httpEngine = CollaborationHeart.getDirectoryEngineInstance();
    // When CollaborationHeart has no directory engine, no request is sent and the else branch
    // dismisses the loading view shown above.
    if (httpEngine != null) {
    	DirectoryApplication.getDirectoryEngineInstance().invokeAsync(
    			setUserDisableItem, 3,
    		    true, new HttpEngineCallback() {

    			@Override
    			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
    				// Returns before touching the UI if the context or adapter is gone by the time
    				// the response arrives.
    				if (mContext == null || adapter == null) {
    					return;
    				}
    				LoadingView.dismiss();
    				SetUserDisableItem.Result result = ((SetUserDisableItem) item).getOutput();
    				// Only code 0 changes local state; codes -1 to -4 each map to a toast. Any
    				// other code shows nothing, though the loading view has already been
    				// dismissed.
    				if (result.code == 0) {
    					// The flag is set from the requested value, not re-read from the server,
    					// and other screens learn of it through notification 8311.
    					user.setDisabled(isDisable);
    					adapter.notifyDataSetChanged();
    					// 8311: disabled user changed notification
    					NotificationCenter.getInstance().postNotification(
    						8311, user);
    				} else if (result.code == -1) {
    					showToast(R.string.user_manage_toast_failed);
    				} else if (result.code == -2) {
    					showToast(R.string.user_manage_toast_join_other_corporation);
    				} else if (result.code == -3) {
    					showToast(R.string.user_manage_toast_self);
    				} else if (result.code == -4) {
    					showToast(R.string.user_manage_toast_not_permit);
    				}
    			}

    			@Override
    			public void handleFailure(HttpInvokeItem item, boolean isCache) {
    				if (mContext == null) {
    					return;
    				}
    				LoadingView.dismiss();
    				showToast(R.string.operation_http_error);
    			}
    		});
    } else {
    	LoadingView.dismiss();
    }
}
}
