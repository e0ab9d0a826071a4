/*
 * Shows the current user's MimeNo breezes in a pull-to-refresh list, loaded 25 at a time, and lets
 * the user open one, delete one by swiping or clear them all. loadData fetches a page through
 * GetUserBreezes: the first load and a pull-down refresh replace the adapter contents from offset
 * 0, while a pull-up appends from the current count. Each successful load records its cache key,
 * and the key of the latest non-empty page-0 result is kept so a single deletion can also be taken
 * out of that cached JSON; clearing all removes every recorded key. Unread counts come from the
 * server totals and are published through NotificationCenter, whose observers are registered in
 * onAttach and removed in onDetach.
 */
package mimeno.conchshell.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeType;
import mimeno.conchshell.entity.Breezes;
import mimeno.conchshell.httpinvokeitems.DeleteAllBreezes;
import mimeno.conchshell.httpinvokeitems.DeleteBreeze;
import mimeno.conchshell.httpinvokeitems.GetUserBreezes;
import mimeno.conchshell.serialization.BreezesSerializer;
import mimeno.conchshell.ui.adapter.NotificationAndPromptAdapter;

import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.daimajia.swipe.SwipeLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class PromptFragment extends BOFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener, NotificationAndPromptAdapter.OnSwipeLayoutListener, View.OnClickListener {

	private Activity activity;
	private PullToRefreshListView promptList;
	private NotificationAndPromptAdapter promptAdapter;
	private HttpEngine httpEngine;
	/**
	 * The tags decide paging: FIRST_LOAD and REFRESH start at 0 and replace the list, while
	 * LOAD_MORE starts at the adapter count and appends.
	 */
	private static final String LOAD_MORE_TAG = "load_more_tag";
	private static final String FIRST_LOAD_TAG = "first_load_tag";
	private static final String REFRESH_DATA_TAG = "refresh_load_tag";
	private static final int ONETIME_LOAD_COUNT = 25;
	private RelativeLayout noDataRl;
	private RelativeLayout clearRl;
	private Button clearBtn;
	/**
	 * Every cache key that a successful load has produced, without duplicates; clear-all removes
	 * each of these from HttpCacheDb.
	 */
	private List<String> cacheKeyList = new ArrayList<String>();
	private boolean isSetEmptyView = false;
	private static final int BREEZE_DETAIL_INTENT = 100;
	/**
	 * Prompt unread count from the last successful load; observerChangeUnReadState decrements it
	 * and keeps it at zero or above.
	 */
	private int unreadCount = 0;
	/**
	 * Cache key of the most recent non-empty first or refresh load, used by deleteCacheSingleItem;
	 * it stays null until such a load succeeds.
	 */
	private String firstGetDataKey;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// Paired with the removeObserver calls in onDetach, which use the same ids and observer
		// objects.
		NotificationCenter.getInstance().addObserver(8275, observerChangeUnReadState);
		NotificationCenter.getInstance().addObserver(8297,
				observerRefresh);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("", "PromptFragment:onCreateView");
		View view = inflater.inflate(R.layout.prompt_fragment, null);
		initView(view);
		setListener();
		// The initial load uses invoke type 4, the only type for which loadData skips the loading
		// overlay; pull and observer refreshes use 3 and show it.
		loadData(4, FIRST_LOAD_TAG);
		return view;
	}

	private void initView(View view) {
		httpEngine = ConchShellApplication.getConchShellEngineInstance();
		noDataRl = (RelativeLayout) view.findViewById(R.id.rl_no_content);
		clearRl = (RelativeLayout) view.findViewById(R.id.clearRl);
		clearBtn = (Button) view.findViewById(R.id.clearBtn);
		promptList = (PullToRefreshListView) view.findViewById(R.id.prompt_list);
		promptList.getRefreshableView().setDividerHeight(0);
		// BOTH enables pull-down and pull-up, which reach onPullDownToRefresh (refresh) and
		// onPullUpToRefresh (load more).
		promptList.setMode(PullToRefreshBase.Mode.BOTH);
		promptAdapter = new NotificationAndPromptAdapter(activity);
		promptList.setAdapter(promptAdapter);
	}

	private void setListener() {
		promptList.setOnRefreshListener(this);
		promptList.setOnItemClickListener(this);
		promptAdapter.setListener(this);
		clearBtn.setOnClickListener(this);

	}

	private void loadData(int httpInvokeType, final String loadTag) {
		if (ConchShellApplication.getConchShellEngineInstance() != null) {
			if (httpInvokeType != 4) {
				LoadingView.show(activity, activity);
			}

			// Worked example: with 50 items in the adapter, LOAD_MORE requests start 50 and count
			// 25, while a refresh requests start 0 and count 25.
			int start = 0;
			if (FIRST_LOAD_TAG.equals(loadTag) || REFRESH_DATA_TAG.equals(loadTag))
				start = 0;
			else
				start = promptAdapter.getCount();
			GetUserBreezes getUserBreezes = new GetUserBreezes(DirectoryConfiguration.getUserId(activity),
					BreezeType.MimeNo, start, ONETIME_LOAD_COUNT);
			if (httpEngine != null) {
				httpEngine.invokeAsync(getUserBreezes, httpInvokeType, true,
						new HttpEngineHandleStatusCallBack(activity,
								HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
							@Override
							public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
								LoadingView.dismiss();
								
								// The key is derived from the request and the engine root URL, and
								// it is recorded before the result code is checked.
								String cacheKey = item.getCacheKey(httpEngine.getRootUrl());
								if (!cacheKeyList.contains(cacheKey)) {
									cacheKeyList.add(cacheKey);
								}
								// Ends the pull indicator whatever the result code is.
								promptList.onRefreshComplete();
								Breezes breezes = ((GetUserBreezes) item).getOutput();
								int resultCode = breezes.getCode();
								if (resultCode == 0) {
									List<Breeze> resultList = breezes.getBreezes();
									if (resultList != null && !resultList.isEmpty()) {
										// Only a non-empty page-0 result updates firstGetDataKey;
										// an empty refresh never reaches showData, so the old list
										// and key remain.
										if (FIRST_LOAD_TAG.equals(loadTag) || REFRESH_DATA_TAG.equals(loadTag)) {
											firstGetDataKey = cacheKey;
										}
										showData(resultList, loadTag);
									} else if (LOAD_MORE_TAG.equals(loadTag)) {
										Toast.makeText(activity, R.string.load_more_no_data, Toast.LENGTH_SHORT)
												.show();
									}
									// Unread totals are rebuilt on every success code; 9035 gets
									// the sum, so 3 notification and 2 prompt unread post 5, and
									// 8298 gets the whole object.
									ConchShellHomeFragment.ConchShellUnread conchShellUnread = new ConchShellHomeFragment.ConchShellUnread();
									conchShellUnread.setNotificationUnread(breezes.getNotificationUnreadCount());
									conchShellUnread.setPromptUnread(breezes.getPromptUnreadCount());
									unreadCount = conchShellUnread.getPromptUnread();
									NotificationCenter.getInstance().postNotification(
											9035,
											conchShellUnread.getNotificationUnread() + conchShellUnread.getPromptUnread());
									NotificationCenter.getInstance().postNotification(
											8298,
											conchShellUnread);
								} else if (resultCode == -403) {
									Toast.makeText(activity, R.string.cannot_load_other_data, Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(activity, R.string.load_breezes_failed, Toast.LENGTH_SHORT).show();
								}
								// Runs after every result code so the clear bar or the empty view
								// matches what the adapter now holds.
								setNoData();
							}

							@Override
							public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
								// A cached failure keeps the overlay up; otherwise it dismisses
								// the overlay, ends the pull indicator and updates the empty view.
								if (isCache) {
									LoadingView.show(activity, activity);
								} else {
									LoadingView.dismiss();
									promptList.onRefreshComplete();
									setNoData();
								}
							}
						});
			}
		}

	}

	/**
	 * Synchronized on the fragment; first and refresh tags replace the adapter list, and any other
	 * tag appends to it.
	 */
	private synchronized void showData(List<Breeze> dataList, String tag) {
		if (FIRST_LOAD_TAG.equals(tag) || REFRESH_DATA_TAG.equals(tag)) {
			promptAdapter.setDataList(dataList);
		} else {
			promptAdapter.addDataList(dataList);
		}

	}

	private void setNoData() {
		// An empty adapter hides the clear bar and shows the empty view; otherwise the reverse.
		if (promptAdapter.getCount() == 0) {
			clearRl.setVisibility(View.GONE);
			noDataRl.setVisibility(View.VISIBLE);
		} else {
			clearRl.setVisibility(View.VISIBLE);
			noDataRl.setVisibility(View.GONE);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 防止重击点事件
		if (Utils.isFastDoubleClick())
			return;

		// Closes an open swipe row before the detail screen starts.
		if (view instanceof SwipeLayout) {
			SwipeLayout layout = (SwipeLayout) view;
			layout.close();
		}

		Breeze breeze = (Breeze) parent.getAdapter().getItem(position);
		startBreezeDetailActivityForResult(breeze);
	}

	@Override
	public void onSwipeLayoutClicked(int position, final Breeze breeze) {
		if (breeze != null)
			delete(breeze);
	}

	private void delete(final Breeze breeze) {

		LoadingView.show(activity, activity);
		DeleteBreeze deleteBreeze = new DeleteBreeze(DirectoryConfiguration.getUserId(activity), breeze.getId());
		if (httpEngine != null) {
			httpEngine.invokeAsync(deleteBreeze, 3, true, new HttpEngineHandleStatusCallBack(
					activity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
				@Override
				public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
					LoadingView.dismiss();
					HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) ((DeleteBreeze) item)
							.getOutput();
					long resultCode = output.code;
					// On 0, an unread breeze first posts 9035 with null, then the cache and the
					// adapter drop it; -1 and -2 have their own messages, and any other code shows
					// the generic failure.
					if (resultCode == 0) {
						Toast.makeText(activity, R.string.delete_breeze_success, Toast.LENGTH_SHORT).show();
						if (!breeze.isHasRead()) {
							NotificationCenter.getInstance().postNotification(
									9035,
									null);
						}
						// Removes the breeze from the cached page-0 JSON as well as from the
						// adapter, so the cached copy matches the list.
						deleteCacheSingleItem(breeze);
						promptAdapter.removeItemData(breeze);
					} else if (resultCode == -1) {
						Toast.makeText(activity, R.string.cannot_delete_other_breeze_, Toast.LENGTH_SHORT).show();
					} else if (resultCode == -2) {
						Toast.makeText(activity, R.string.cannot_find_breeze, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, R.string.delete_breeze_failed, Toast.LENGTH_SHORT).show();
					}
					setNoData();
				}

				@Override
				public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
					// A failure only dismisses the overlay and leaves the list unchanged.
					LoadingView.dismiss();
				}
			});
		}
	}
	
	private void deleteCacheSingleItem(Breeze breeze) {
		// Only the first page's cached response is rewritten; a breeze that came from a load-more
		// page stays in that page's cache entry.
		if(!TextUtils.isEmpty(firstGetDataKey)) {
			String firstCacheData = HttpCacheDb.query(firstGetDataKey);
			try {
				Breezes breezes = BreezesSerializer.parseBreezes(firstCacheData);
				List<Breeze> breezeList = breezes.getBreezes(); // 获得list集合
				if(breezeList != null && breezeList.size() > 0) {
					// Removes the first entry with a matching id and stops; a JSONException is
					// only printed and leaves the cache entry unchanged.
					for(Iterator<Breeze> iterator = breezeList.iterator();iterator.hasNext();) {
						Breeze breezeItem = iterator.next();
						if(breezeItem.getId().equals(breeze.getId())) {
							iterator.remove();
							break;
						}
					}
				}
				// The list is serialized and written back under the same key even when no match
				// was found.
				String jsonStr = BreezesSerializer.parseJSONString(breezes);
				HttpCacheDb.insertOrUpdate(firstGetDataKey, jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.clearBtn:
			responseToClearBtn();
			break;
		}
	}

	private void responseToClearBtn() {
		DialogUtility.showPositiveNegativeAlertDialog(activity, R.string.clear_all_breezes, R.string.dialog_clear,
				R.string.cancel, clearListener);
	}

	/**
	 * Listener handed to the clear-all confirmation dialog; it sends DeleteAllBreezes for the user
	 * and the MimeNo type.
	 */
	DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LoadingView.show(activity, activity, R.string.clearing_all_breezes);
			DeleteAllBreezes deleteAllBreezes = new DeleteAllBreezes(DirectoryConfiguration.getUserId(activity),
					BreezeType.MimeNo);
			if (httpEngine != null) {
				httpEngine.invokeAsync(deleteAllBreezes, 3, true, new HttpEngineHandleStatusCallBack(
						activity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
					@Override
					public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
						DeleteAllBreezes.Result result = ((DeleteAllBreezes)item).getOutput();
						long resultCode = result.code;
						LoadingView.dismiss();
						if (resultCode == 0) {
							// On success, clears the adapter and then removes every recorded cache
							// key; cacheKeyList itself is not emptied.
							promptAdapter.clearData();
							// 清空提示/通知缓存
							for(String cacheKey : cacheKeyList){
								HttpCacheDb.remove(cacheKey);
							}
							// 更新界面
							NotificationCenter.getInstance().postNotification(
									9035,
									result.unreadCount);
							NotificationCenter.getInstance().postNotification(8300, null);
						} else if (resultCode == -403) {
							Toast.makeText(activity, R.string.cannot_clear_other_data, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, R.string.clear_breezes_failed, Toast.LENGTH_SHORT).show();
						}
						setNoData();
					}

					@Override
					public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
						LoadingView.dismiss();
					}
				});
			}
		}
	};

	private Observer observerChangeUnReadState = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The data is cast to Guid, and a null or empty id is ignored.
			Guid breezeId = (Guid) data;
			if (!Guid.isNullOrEmpty(breezeId)) {
				promptAdapter.setReadData(breezeId);
				// Worked example: 1 unread becomes 0 and posts 8300; at 0 already, it drops to -1,
				// is clamped to 0 and posts 8300 again.
				unreadCount = unreadCount - 1;
				if(unreadCount < 0) {
					unreadCount = 0;
				}
				if(unreadCount == 0) {
					NotificationCenter.getInstance().postNotification(8300, null);
				}
			}
		}
	};

	private Observer observerRefresh = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Any post to 8297 triggers a full refresh from offset 0, with the overlay shown.
			loadData(3, REFRESH_DATA_TAG);
		}
	};

	private void startBreezeDetailActivityForResult(Breeze breeze) {
		Intent hIntent = new Intent(activity, BreezeDetailActivity.class);
		hIntent.putExtra("Breeze", breeze);
		// The request code BREEZE_DETAIL_INTENT is matched again in onActivityResult.
		startActivityForResult(hIntent, BREEZE_DETAIL_INTENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with the detail request code marks the returned "BreezeId" as read;
		// unlike observerChangeUnReadState, it leaves unreadCount unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (BREEZE_DETAIL_INTENT == requestCode) {
				Guid breezeId = (Guid) data.getSerializableExtra("BreezeId");
				if (!Guid.isNullOrEmpty(breezeId)) {
					promptAdapter.setReadData(breezeId);
				}
			}
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		NotificationCenter.getInstance().removeObserver(8275, observerChangeUnReadState);
		NotificationCenter.getInstance().removeObserver(8297,
				observerRefresh);
	}
}
