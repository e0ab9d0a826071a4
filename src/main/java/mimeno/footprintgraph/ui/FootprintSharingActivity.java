/*
 * Lets the user choose which directory users can see their footprints, and keeps that choice in
 * step with the server. On creation it loads the current shares into sharedUser, the picker
 * selection and a map from user id to share id. Tapping the item opens PickFriendsActivity with
 * the current selection, and the result is compared with sharedUser in sharingFootprint. That
 * method then sends create and delete requests; when both are needed, the delete runs only from
 * the create's success callback. Each success updates sharedUser and the count label, so the next
 * comparison starts from the server's state.
 */
package mimeno.footprintgraph.ui;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.footprintgraph.entity.ShareUser;
import mimeno.footprintgraph.invokeitems.CreateFootprintShares;
import mimeno.footprintgraph.invokeitems.DeleteFootprintShare;
import mimeno.footprintgraph.invokeitems.GetFootprintShares;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class FootprintSharingActivity extends BaseActivity {

	/**
	 * Request code that routes the picker's result in onActivityResult to sharingFootprint; it
	 * must differ from any other request code this activity uses.
	 */
	private static final int PICK_SHARING_USER = 0x108; // 可见范围

	// 视图
	private TextView countView;

	//被选中的用户
	private ArrayList<Guid> sharingSelected = new ArrayList<>();
	//被共享的用户
	private ArrayList<Guid> sharedUser = new ArrayList<>();
	//足迹对应的共享用户
	private ArrayList<ShareUser> shareUsers = new ArrayList<>();
	//缓存新共享用户，键为用户，值为对应的共享用户
	private HashMap<Guid,Guid> hashMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_footprint_sharing_activity);

		countView = (TextView) findViewById(R.id.footprint_count);

		initAbTitleBar();

		findViewById(R.id.footprint_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current selection goes out as selectedUsers, so the picker receives the
				// users already shared or picked; isSingleSelected false allows several users.
				Intent intent = new Intent(FootprintSharingActivity.this, PickFriendsActivity.class);
				intent.putExtra("isSingleSelected", false);
				intent.putExtra("selectedUsers", sharingSelected);
				intent.putExtra("BackgroundRes", R.drawable.actionbar_footprint_bg);
				intent.putExtra("MainColorRes", R.color.footprint);
				intent.putExtra("Merge", true);
				intent.putExtra("AddLogo", R.drawable.btn_footprint_back_selector);
				intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.FOOTPRINT));
				startActivityForResult(intent, PICK_SHARING_USER);

				MobclickAgent.onEvent(FootprintSharingActivity.this, getString(R.string.Home_CheckIn_Setting_AddShare));
			}
		});
		// The server state must load before any comparison is useful: until it succeeds sharedUser
		// is empty, so a pick made earlier would be sent as all new shares.
		requestSharingData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PICK_SHARING_USER:
					// A null or empty users list clears the selection, which sharingFootprint then
					// treats as removing every existing share.
					ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getExtras().get("users");
					if (users != null && !users.isEmpty()) {
						this.sharingSelected.clear();
						this.sharingSelected.addAll(getUsersId(users));
					} else
						this.sharingSelected.clear();
					sharingFootprint();
					break;
			}
		}
	}

	/**
	 * 无共享人,则不做共享操作(收集共享用户,更改后不共享,则不创建共享,如果之前共享,则做删除)
	 * 有共享人,之前并没共享人,执行创建共享
	 * 有共享人,之前有共享人,无新增,执行删除
	 * 有共享人,之前有共享人,有新增,执行创建共享
	 */
	private void sharingFootprint(){
		//之前和现在都没有共享人
		if (this.sharingSelected.isEmpty() && this.sharedUser.isEmpty()) {
			this.countView.setText(
					this.getString(R.string.footprint_sharing_count,0)
			);
		//之前有共享人,现在没有,执行删除
		} else if (this.sharingSelected.isEmpty() && !this.sharedUser.isEmpty()) {
			delFootprintShares(this.sharedUser);
		//之前没有共享人,现在有,执行创建共享
		} else if (!this.sharingSelected.isEmpty() && this.sharedUser.isEmpty()) {
			postFootprintShares(this.sharingSelected,null);
		//之前和现在都有有共享人
		} else {
			// Both lists are non-empty here: users found in both are removed from the copies,
			// leaving add as newly picked users and last as users no longer picked. Example:
			// shared [A,B] and selected [B,C] give add [C] and last [A], so C is created and then
			// A deleted; selected [A] gives add [] and last [B], so only B is deleted.
			ArrayList<Guid> add = new ArrayList<>();
			add.addAll(this.sharingSelected);
			ArrayList<Guid> last = new ArrayList<>();
			last.addAll(this.sharedUser);
			for(Guid id : this.sharingSelected) {
				if (last.contains(id)) {
					last.remove(id);
					add.remove(id);
				}
			}
			// The selection matches the server, so nothing is sent and only the count is
			// refreshed.
			if (add.isEmpty() && last.isEmpty()) {
				this.countView.setText(
						this.getString(R.string.footprint_sharing_count, this.sharingSelected.size())
				);
			} else {
				// Only a delete runs when nothing was added; otherwise the create runs first and
				// carries last, so the delete waits for the create to succeed.
				if (add.isEmpty() && !last.isEmpty())
					delFootprintShares(last);
				else
					postFootprintShares(add,last);
			}
		}
	}

	/**
	 * Creates shares for ids and, when delIds is non-empty, deletes those afterwards; a failed
	 * create or request failure skips the delete and leaves sharedUser unchanged.
	 */
	private void postFootprintShares(final ArrayList<Guid> ids,final ArrayList<Guid> delIds) {
		LoadingView.show(this, this);
		CreateFootprintShares create = new CreateFootprintShares(ids);
		FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync
				(create, 3,true,new HttpEngineHandleStatusCallBack(FootprintSharingActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation,true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
						CreateFootprintShares.Result output = ((CreateFootprintShares) httpInvokeItem).getOutput();
						if (output.code == 0L) {
							// The returned map adds user-to-share-id entries for the new shares,
							// which deleteShareUserIds needs to delete them later; adding ids to
							// sharedUser makes the next comparison treat them as shared.
							hashMap.putAll(output.getHashMap());
							sharedUser.addAll(ids);
							//是否需要掉用删除接口
							if (delIds != null && !delIds.isEmpty()){
								delFootprintShares(delIds);
							} else {
								countView.setText(
										getString(R.string.footprint_sharing_count, sharingSelected.size())
								);
								Toast.makeText(FootprintSharingActivity.this, getString(R.string.result_code_footprint_share_success), Toast.LENGTH_SHORT).show();
								LoadingView.dismiss();
							}
						} else {
							Toast.makeText(FootprintSharingActivity.this, getString(R.string.result_code_footprint_share_failed), Toast.LENGTH_SHORT).show();
							LoadingView.dismiss();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
						LoadingView.dismiss();
					}
				}
		);
	}

	/**
	 * Deletes the shares of the given user ids, first turning the user ids into share ids through
	 * hashMap.
	 */
	private void delFootprintShares(final ArrayList<Guid> ids) {
		if(!LoadingView.isShow())
			LoadingView.show(this, this);
		DeleteFootprintShare deleteFootprintShare = new DeleteFootprintShare(deleteShareUserIds(ids));
		FootprintGraphApplication.getFootprintGraphEngineInstance().invokeAsync(
				deleteFootprintShare, 3,true,new HttpEngineHandleStatusCallBack
				(FootprintSharingActivity.this, HttpEngineHandleStatusCallBack.RequestType.Operation,true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
						LoadingView.dismiss();
						HttpInvokeItem.HttpInvokeItemStandardOutput output = ((DeleteFootprintShare) httpInvokeItem).getOutput();
						if (output.code == 0L) {
							// ids is copied before removeAll; in the branch that removes
							// everything, ids is sharedUser itself, so the copy keeps the argument
							// apart from the list being changed.
							sharedUser.removeAll(new ArrayList<>(ids));
							countView.setText(
									getString(R.string.footprint_sharing_count, sharingSelected.size())
							);
							Toast.makeText(FootprintSharingActivity.this, getString(R.string.result_code_footprint_share_success), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FootprintSharingActivity.this, getString(R.string.result_code_footprint_share_failed), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
						LoadingView.dismiss();
					}
				}
		);
	}

	/**
	 * Maps each user id to its share id, removing the entry from hashMap; users without an entry
	 * are skipped, so the result can be shorter than ids or empty.
	 */
	private ArrayList<Guid> deleteShareUserIds(ArrayList<Guid> ids) {
		ArrayList<Guid> shareUserIds = new ArrayList<>();
		for(int i = 0;i < ids.size();i++) {
			Guid userId = ids.get(i);
			Guid shareUserId = this.hashMap.remove(userId);
			if(shareUserId != null)
				shareUserIds.add(shareUserId);
		}
		return shareUserIds;
	}

	/**
	 * Returns an empty list for null or empty input, so callers never get null.
	 */
	private ArrayList<Guid> getUsersId(ArrayList<DirectoryUser> users) {
		ArrayList<Guid> ids = new ArrayList<>();
		if(users != null && !users.isEmpty())
			for (DirectoryUser directoryUser : users)
				ids.add(directoryUser.id);
		return ids;
	}

	private void initAbTitleBar() {
		AbTitleBar abTitleBar = getTitleBar();
		// The right and title views of mAbTitleBar are cleared before this screen sets its own
		// logo, background and title.
		mAbTitleBar.clearRightView();
		mAbTitleBar.clearTitleView();

		abTitleBar.setLogo(getResources().getDrawable(R.drawable.btn_footprint_back_selector));
		abTitleBar.setBackgroundResource(R.drawable.actionbar_footprint_bg);
		abTitleBar.setTitleText(R.string.footprint_sharing_title);

		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}


	/**
	 * Loads the current user's shares and, on success, resets sharedUser, sharingSelected,
	 * shareUsers and hashMap from the result, replacing any earlier state.
	 */
	public void requestSharingData() {
		GetFootprintShares getFootprintShares =
				new GetFootprintShares(DirectoryConfiguration.getUserId(this));
		// The loading view is shown only when allowCreatingMoudle returns true for
		// footprintGraphAppId; the request is sent either way.
		if (AppProfileUtils.allowCreatingMoudle(this, FootprintGraphApplication.footprintGraphAppId)) {
			LoadingView.show(this, this);
		}
		FootprintGraphApplication.getFootprintGraphEngineInstance()
				.invokeAsync(getFootprintShares, 3, true,
						new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
							@Override
							public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
								GetFootprintShares.Result result = ((GetFootprintShares) httpInvokeItem).getOutput();
								LoadingView.dismiss();
								if (result != null && result.code == 0L) {
									// sharedUser is loaded here and then kept in step by each
									// successful create or delete, so later diffs compare against
									// the current server state.
									sharedUser.clear();
									sharedUser.addAll(result.getTargetUserIds());
									sharingSelected.clear();
									sharingSelected.addAll(sharedUser);
									shareUsers.clear();
									shareUsers.addAll(result.getShareUsers());
									hashMap.clear();
									hashMap.putAll(result.getHashMap());
									countView.setText(
											getString(R.string.footprint_sharing_count, sharedUser.size())
									);
								} else {
									// A null result or non-zero code shows a count of 0 but leaves
									// the lists as they were.
									countView.setText(getString(R.string.footprint_sharing_count,0));
								}
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isLoadingCache) {
								LoadingView.dismiss();
							}
						});
	}

}
