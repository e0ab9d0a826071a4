/*
 * Loads an existing wish by id and submits it again as a new wish, reusing the editing screen of
 * WWEditCommonActivity. init reads "WishId", and the fetched wish is handed to the inherited
 * setDataWithWish. On submit, postNewWish first asks the server to copy the wish's attachments.
 * createNewWish then sends an add request with the attachment list that survived the copy. The
 * wish, fileEntityList, approverUsers, observerUsers and mAbTitleBar fields come from the base
 * class and are shared across these steps. On success the new wish is returned to the caller and
 * the activity finishes.
 */
package mimeno.wishingwell.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import mimeno.wishingwell.entity.ApproveEntity;
import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.invokeitems.AddWishInvokeItem;
import mimeno.wishingwell.invokeitems.CopyWishLogAttachments;
import mimeno.wishingwell.invokeitems.GetWish;
import mimeno.wishingwell.model.BriefInformation;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.ui.utils.FileSaveUtils;
import mimeno.wishingwell.ui.utils.FileUtil;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WWRecreateWishActivity extends WWEditCommonActivity {
	
	/**
	 * Id of the wish being recreated, read from the "WishId" intent extra.
	 */
	private Guid wishId;

	/**
	 * @category 生命周期相关方法
	 */
	@Override
	protected void init() {
		wishId = (Guid) getIntent().getSerializableExtra("WishId");
		// Cleared before the fetch, so the list holds only entries added after this point.
		fileEntityList.clear();
		// When the extra is absent or empty, no request is made.
		if (!Guid.isNullOrEmpty(wishId)) {
			requestWishById();
		}
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		String title = "";
		// The title comes from the wish's brief information; an empty title is shown as "".
		title = wish.deserializeBriefInformation().getTitle();
		mAbTitleBar.setTitleText(TextUtils.isEmpty(title) ? "" : title);
	}

	private void requestWishById() {
		// The request carries the wish id and the current time as a java.sql.Date.
		GetWish getWish = new GetWish(wishId, new Date(System.currentTimeMillis()));
        HttpEngine wishingWellEngine = WishingWellApplication.getWishingWellEngine();
        wishingWellEngine.invokeAsync(getWish, 4, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
            	LoadingView.dismiss();
            	Wish wish = ((GetWish) item).getOutput();
                // The output goes straight to setDataWithWish with no null check here.
                setDataWithWish(wish);            
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                if (!isCache) {
                	LoadingView.dismiss();
                } else {
                	LoadingView.show(WWRecreateWishActivity.this, WWRecreateWishActivity.this);
                }
            }
        });
	}

	@Override
	protected void postNewWish() {
		// Submission is split into two requests. The add request is sent only after the copy
		// request succeeds with code 0.
		copyAttachments();
	}

	// 设置需不需要检测是否修改过。
	@Override
	protected boolean isCheckWishChanged() {
		return false;
	}

	private void copyAttachments() {
		// This loading view stays up through the copy and is dismissed by whichever later callback
		// ends the flow.
		LoadingView.show(this, this, R.string.loading_submitting);

		// The copy request sends the wish id and the wish's materials JSON; the server returns the
		// attachment ids it added.
		final CopyWishLogAttachments copyWishLogAttachments = new CopyWishLogAttachments(wish.getId(), wish.getMaterialsJson());
		final HttpEngine engine = WishingWellApplication.getWishingWellEngine();

		engine.invokeAsync(copyWishLogAttachments, 3, true,
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
					@SuppressWarnings("unchecked")
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						CopyWishLogAttachments.Result result = ((CopyWishLogAttachments) item).getOutput();
						// A non-zero code dismisses the loading view and shows a toast.
						if (0L == result.code) {
							ArrayList<Guid> attachments = result.AddedAttachments;
							//比较附件列表，如果现在的列表里有服务器没保存下来的正式的fileId，就去掉
							ArrayList<FileEntity> failedFiles = new ArrayList<FileEntity>();
							// Entries whose id the server did not return are dropped. For example,
							// with local ids A, B and C and returned ids A and C, B is removed.
							// Entries are collected first and removed afterwards, because removing
							// inside this for-each would throw ConcurrentModificationException.
							for (FileEntity fileEntity : fileEntityList) {
								if (!attachments.contains(fileEntity.getId())) {
									failedFiles.add(fileEntity);
								}
							}
							if (!failedFiles.isEmpty()) {
								for (FileEntity fileEntity : failedFiles) {
									fileEntityList.remove(fileEntity);
								}
								//重新完整得遍历一次，生成fileGuidList
								addFileGuidToList(fileEntityList);
							}
							// The loading view is left open here, and createNewWish's callback
							// dismisses it.
							createNewWish();
						} else {
							LoadingView.dismiss();
							Toast.makeText(WWRecreateWishActivity.this, R.string.ww_add_submit_failed, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
				});
	}

	@Override
	protected String getBriefInformationJson(BriefInformation briefInformation) {
		// Defers to the base class unchanged; createNewWish calls it through this override.
		return super.getBriefInformationJson(briefInformation);
	}

	private void createNewWish() {
		// The brief information is deserialized and serialized again before sending, so the JSON
		// reflects any edits to it.
		wish.setBriefInformationJson(getBriefInformationJson(wish.deserializeBriefInformation()));
		final AddWishInvokeItem invokeItem = new AddWishInvokeItem(wish, fileEntityList);
		final HttpEngine engine = WishingWellApplication.getWishingWellEngine();

		engine.invokeAsync(invokeItem, 3, true,
				new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
						AddWishInvokeItem.AddWishResult result = ((AddWishInvokeItem) item).getOutput();
						// Only code 0 finishes the activity. -2 shows its own message, and -1 and
						// every other code share the generic error toast. On any non-zero code the
						// form stays open, so the user can submit again.
						if (result.code == 0) {
							Toast.makeText(WWRecreateWishActivity.this, R.string.ww_add_submit_succeed, Toast.LENGTH_SHORT).show();
							Wish wish = result.wish;
							//保存 审核人 抄送人
							FileSaveUtils.saveApproversToFile(WWRecreateWishActivity.this, wish.getTemplateId(), approverUsers);
							FileSaveUtils.saveObserversToFile(WWRecreateWishActivity.this, wish.getTemplateId(), observerUsers);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// A caller must read the bundle under
							// BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY first, then the wish inside it
							// under GET_WISH_FROM_APPLY_ACTIVITY.
							bundle.putParcelable(WWConstDef.GET_WISH_FROM_APPLY_ACTIVITY, wish);

							intent.putExtra(WWConstDef.BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY, bundle);
							setResult(RESULT_OK, intent);
							finish();
						} else if (result.code == -1) {
							Toast.makeText(WWRecreateWishActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
						} else if (result.code == -2) {
							Toast.makeText(WWRecreateWishActivity.this, R.string.result_code_wishwell_add_2, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WWRecreateWishActivity.this, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
				});
	}

	private void saveDataToFile() {
		ApproveEntity vo = null;
		try {
			vo = (ApproveEntity) FileUtil.readFile(this, WWConstDef.FILE_NAME_SAVE_APPROVE_PEOPLE);
			if (vo != null) {
				Map<String, List<DirectoryUser>> map = vo.getMap();
				map.put(wish.getTemplateId().toString(), approverUsers);
				FileUtil.delFile(this, WWConstDef.FILE_NAME_SAVE_APPROVE_PEOPLE);
				FileUtil.writeFile(this, WWConstDef.FILE_NAME_SAVE_APPROVE_PEOPLE, vo, Context.MODE_PRIVATE);
			}
		} catch (IOException e) {
			e.printStackTrace();
			vo = new ApproveEntity();
			Map<String, List<DirectoryUser>> map = new HashMap<String, List<DirectoryUser>>();
			map.put(wish.getTemplateId().toString(), approverUsers);
			vo.setMap(map);
			try {
				FileUtil.delFile(this, WWConstDef.FILE_NAME_SAVE_APPROVE_PEOPLE);
				FileUtil.writeFile(this, WWConstDef.FILE_NAME_SAVE_APPROVE_PEOPLE, vo, Context.MODE_PRIVATE);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
