/*
 * Shows the members of a manager group fetched from the directory service, and lets an admin edit
 * that group through the friend picker. On start it requests the group members. A successful reply
 * stores the group id and the member list, fills the adapter and the id list, and shows an Edit
 * button when the IsAdmin extra is true. The picker's result is compared with the stored list to
 * fill the add and delete id lists. The add request runs first and the delete request is chained
 * after it, and then the list is fetched again. The member list, the add and delete lists and the
 * group id are shared by these steps. Tapping a row opens the user detail screen.
 */
package mimeno.app;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import mimeno.app.adapter.CorporationManagerListAdapter;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.AddGroupMembers;
import collaboration.infrastructure.invokeitems.DeleteGroupMembers;
import collaboration.infrastructure.invokeitems.GetGroupMembers;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CorporationManagerListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Members from the last successful fetch, or null before it. This is the base that picker
	 * results are compared against.
	 */
	private List<DirectoryUser> managerList = null;
	/**
	 * Ids mirrored from managerList by getManagerIdList, sent to the picker as selectedUsers.
	 */
	private ArrayList<Guid> managerListId = new ArrayList<Guid>();
	private ArrayList<DirectoryUser> chooseUser = null;
	/**
	 * Ids to add and ids to remove, worked out from one picker result. addManagerCallback reads
	 * delete to decide whether a delete request follows.
	 */
	private ArrayList<Guid> add = new ArrayList<Guid>();
	private ArrayList<Guid> delete = new ArrayList<Guid>();
	private ListView managerListView;
	private boolean isAdmin;
	private Activity mActivity;
	private CorporationManagerListAdapter corporationManagerListAdapter;
	/**
	 * Set by a successful fetch and needed by both the add and the delete requests.
	 */
	private Guid groupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setAbContentView(R.layout.corporation_manager_list);
		initAbTitleBar();
		// The extras are read before getData, because the fetch callback reads isAdmin.
		getIntentData();
		initView();
		setListener();
		getData(true);
	}

	private void initAbTitleBar() {
		getTitleBar();
		AbTitleBar abTitleBar = getTitleBar();
		abTitleBar.setTitleText(R.string.corporation_manager_title);
		abTitleBar.setLogo(R.drawable.qr_back_selector);
	}

	private void getIntentData() {
		isAdmin = getIntent().getBooleanExtra("IsAdmin", false);
	}

	/**
	 * When true, puts an Edit text view in the title bar's right area, and when false leaves that
	 * area empty. The right view is cleared first, so running this after each fetch replaces the
	 * button instead of adding another one.
	 */
	private void isShowEdit(boolean flag) {
		if (flag) {
			TextView message = new TextView(this);
			message.setBackgroundColor(Color.TRANSPARENT);
			message.setText(getString(R.string.todo_list_edit_text));
			message.setTextColor(getResources().getColor(
					R.color.task_force));
			message.setPadding(0, 0, DensityUtils.dp2px(18), 0);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			message.setOnClickListener(menuRightClickListener);
			mAbTitleBar.clearRightView();
			mAbTitleBar.addRightView(message);
		} else {
			mAbTitleBar.clearRightView();
		}
	}

	private void initView() {
		managerListView = (ListView) findViewById(R.id.manager_list);
		managerListView.setDividerHeight(0);
	}

	private void setListener() {
		managerListView.setOnItemClickListener(this);
	}

	/**
	 * 获取数据
	 */
	private void getData(boolean isShowLoadingView) {
		GetGroupMembers getGroupMembers = new GetGroupMembers();
		HttpEngine directoryEngine = CollaborationHeart
				.getDirectoryEngineInstance();
		// With no engine, nothing is requested and no loading view is shown.
		if (directoryEngine != null) {
			// Later refetches pass false, because syncManager already shows the loading view.
			if (isShowLoadingView)
				LoadingView.show(this, this, R.string.preview_loading);
			directoryEngine.invokeAsync(getGroupMembers,
					3, true,
					getManagerListCallback);
		}
	}

	HttpEngineCallback getManagerListCallback = new HttpEngineCallback() {

		@Override
		public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
			LoadingView.dismiss();
			GetGroupMembers.GetGroupMembersResult result = ((GetGroupMembers) invokeItem)
					.getOutput();
			// Code 0 is success and -1 means the group does not exist. Any other code only
			// dismisses the loading view.
			if (result.code == 0) {
				groupId = result.groupId;
				// The Edit button appears only once groupId is known, which is needed before any
				// add or delete request.
				isShowEdit(isAdmin);
				managerList = result.members;
				showManagerList();
				getManagerIdList();
			} else if (result.code == -1) {
				showToast(R.string.manager_group_not_exsit);
			}
		}

		@Override
		public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
			LoadingView.dismiss();
			showToast(R.string.network_disable);
		}

	};

	/**
	 * 展示数据到列表上
	 */
	private void showManagerList() {
		if (managerList != null) {
			// The adapter is created once. Later fetches hand it the new list through setManagers.
			if (corporationManagerListAdapter == null) {
				corporationManagerListAdapter = new CorporationManagerListAdapter(
						this, managerList);
				managerListView.setAdapter(corporationManagerListAdapter);
			} else {
				corporationManagerListAdapter.setManagers(managerList);
			}
		}
	}

	/**
	 * 整理用户ID列表
	 */
	private void getManagerIdList() {
		if (managerList != null) {
			// Cleared so that a refetch does not add the same ids again.
			managerListId.clear();
			for (DirectoryUser item : managerList) {
				managerListId.add(item.id);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (WWConstDef.REQUESTCODE_CC_PEOPLE == requestCode
				&& WWConstDef.RESULT_OK == resultCode) {
			if (chooseUser != null) {
				chooseUser.clear();
			}
			// Reset before the comparison so ids from an earlier round are not sent again.
			add.clear();
			delete.clear();
			@SuppressWarnings("unchecked")
			ArrayList<DirectoryUser> tmpObject = (ArrayList<DirectoryUser>) data
					.getExtras().get("users");
			chooseUser = tmpObject;
			analysisChooseUser();
		}
	}

	/**
	 * 编辑联系人按钮
	 */
	View.OnClickListener menuRightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<Guid> withoutUsers = new ArrayList<Guid>();
			// The signed-in user's id is passed as withoutUsers.
			withoutUsers.add(DirectoryConfiguration
					.getUserId(CorporationManagerListActivity.this));
			Intent intent = new Intent(CorporationManagerListActivity.this,
					PickFriendsActivity.class);
			intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
			intent.putExtra("isSingleSelected", false);
			intent.putExtra("selectedUsers", managerListId);
			intent.putExtra("Merge", true);
			intent.putExtra("withoutUsers", withoutUsers);
			startActivityForResult(intent, WWConstDef.REQUESTCODE_CC_PEOPLE);
		}
	};

	/**
	 * 解析用户选择内容
	 */
	private void analysisChooseUser() {
		if (chooseUser != null) {
			getAddManagerId();
			getDeleteManagerId();
			// No request is sent when the selection matches the current list.
			if (add.size() > 0 || delete.size() > 0)
				syncManager();
		}
	}

	/**
	 * 获取新增用户ID
	 */
	private void getAddManagerId() {
		for (DirectoryUser chooseUserItem : chooseUser) {
			// Uses List.contains, so matching depends on DirectoryUser.equals. Example: current
			// {A, B, me} and chosen {A, C} give add [C] and delete [B].
			if (!managerList.contains(chooseUserItem)) {
				add.add(chooseUserItem.id);
			}
		}
	}

	/**
	 * 获取删除用户的ID
	 */
	private void getDeleteManagerId() {
		for (DirectoryUser oldUserItem : managerList) {
			if (!chooseUser.contains(oldUserItem)
					&& !DirectoryConfiguration.getUserId(this).equals(
							oldUserItem.id)) {
				delete.add(oldUserItem.id);
			}
		}
	}

	/**
	 * 同步选择过的内容
	 */
	private void syncManager() {
		// One loading view covers the whole chain. The final refetch's callback dismisses it, as
		// do the error paths.
		LoadingView.show(this, this, R.string.preview_loading);
		// The add goes first, and the delete is started from addManagerCallback once the add
		// succeeds. The delete starts here only when there is nothing to add.
		if (add.size() > 0) {
			addManager();
		} else if (delete.size() > 0) {
			deleteManager();
		}
	}

	/**
	 * 新增管理员
	 */
	private void addManager() {
		AddGroupMembers addGroupMembers = new AddGroupMembers(groupId, add);
		HttpEngine directoryEngine = CollaborationHeart
				.getDirectoryEngineInstance();
		if (directoryEngine != null) {
			directoryEngine.invokeAsync(addGroupMembers,
					3, true,
					addManagerCallback);
		} else {
			LoadingView.dismiss();
		}
	}

	HttpEngineCallback addManagerCallback = new HttpEngineCallback() {

		@Override
		public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
			AddGroupMembers.AddGroupMembersResult result = ((AddGroupMembers) invokeItem)
					.getOutput();
			if (result.code == 0) {
				// The delete runs only after a successful add. A failed add shows a toast and ends
				// the chain with no delete and no refetch.
				if (delete.size() > 0) {
					deleteManager();
				} else {
					// Refetches silently. getManagerListCallback dismisses the loading view and
					// refreshes the list and the ids.
					getData(false);
				}
			} else {
				LoadingView.dismiss();
				showToast(R.string.update_manager_failed);
			}
		}

		@Override
		public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
			LoadingView.dismiss();
			showToast(R.string.network_disable);
		}

	};

	/**
	 * 删除管理员
	 */
	private void deleteManager() {
		DeleteGroupMembers deleteGroupMembers = new DeleteGroupMembers(groupId,
				delete);
		HttpEngine directoryEngine = CollaborationHeart
				.getDirectoryEngineInstance();
		if (directoryEngine != null) {
			directoryEngine.invokeAsync(deleteGroupMembers,
					3, true,
					deleteManagerCallback);
		} else {
			LoadingView.dismiss();
		}
	}

	HttpEngineCallback deleteManagerCallback = new HttpEngineCallback() {

		@Override
		public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
			DeleteGroupMembers.DeleteGroupMembersResult result = ((DeleteGroupMembers) invokeItem)
					.getOutput();
			if (result.code == 0) {
				// The list is fetched again after the delete, so the screen shows the server's
				// current members. That fetch's callback dismisses the loading view.
				getData(false);
			} else {
				getData(false);
			}
		}

		@Override
		public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
			// Even after a network failure the list is fetched again, which also ends the loading
			// view.
			getData(false);
		}

	};

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		Intent intent = new Intent(this, UserDetailDialog.class);
		// The Guid comes from the adapter at the tapped position. The adapter exists because rows
		// only appear after the first successful fetch.
		intent.putExtra("UserId",
				corporationManagerListAdapter.getItemGuid(position));
		startActivity(intent);
	}

}
