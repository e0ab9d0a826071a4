/*
 * Lists the current user's breezes of BreezeType.User in a pull-to-refresh list, 25 per page, and
 * opens NotificationDetailActivity when a row is tapped. loadData requests from offset 0 for the
 * first load and for refresh, and from the adapter's size for load-more. The result either
 * replaces or appends the adapter's rows, and the unread counts it carries are posted through
 * NotificationCenter. Observers registered in onAttach and removed in onDestroy react to 8295 by
 * marking a row read and to 8296 by refreshing. Deleting a breeze also rewrites the cached
 * first-page response stored under firstGetDataKey.
 */
package mimeno.conchshell.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeType;
import mimeno.conchshell.entity.Breezes;
import mimeno.conchshell.httpinvokeitems.DeleteBreeze;
import mimeno.conchshell.httpinvokeitems.GetUserBreezes;
import mimeno.conchshell.serialization.BreezesSerializer;
import mimeno.conchshell.ui.adapter.NotificationAndPromptAdapter;
import mimeno.conchshell.ui.adapter.NotificationAndPromptCannotDelAdapter;

import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class NotificationFragment extends BOFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener,
		NotificationAndPromptAdapter.OnSwipeLayoutListener {

	/**
	 * Page size sent as the count in every GetUserBreezes request.
	 */
	private static final int ONETIME_LOAD_COUNT = 25;
	/**
	 * Set from each successful load and lowered by observerChangeUnReadState, never below 0.
	 */
	private int unreadCount = 0;
	private HttpEngine httpEngine;
	private TextView noDataText;
	private PullToRefreshListView notificationList;
	private NotificationAndPromptCannotDelAdapter notificationAdapter;
	private Activity activity;
	/**
	 * Cache key of the last first-load or refresh that returned rows. It stays null until then,
	 * and while null deleteCacheSingleItem does nothing.
	 */
	private String firstGetDataKey;
	/**
	 * The three tags pick both the start offset and whether showData replaces or appends rows.
	 */
	private static final String LOAD_MORE_TAG = "load_more_tag";
	private static final String REFRESH_DATA_TAG = "refresh_load_tag";
	private static final String FIRST_LOAD_TAG = "first_load_tag";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the context for toasts, the loading view and the adapter, including inside async
		// callbacks.
		this.activity = activity;
		// These registrations must stay paired with the removals in onDestroy.
		NotificationCenter.getInstance().addObserver(
				8295,
				observerChangeUnReadState);
		NotificationCenter.getInstance().addObserver(
				8296,
				observerRefresh);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_fragment, null);
		initView(view);
		setListener();
		// Type 4 is the only type for which loadData skips the loading view, so the first load
		// runs without it.
		loadData(4, FIRST_LOAD_TAG);
		return view;
	}

	private void initView(View view) {
		httpEngine = ConchShellApplication.getConchShellEngineInstance();
		noDataText = (TextView) view.findViewById(R.id.tv_no_content);
		notificationList = (PullToRefreshListView) view
				.findViewById(R.id.notification_list);
		notificationList.getRefreshableView().setDividerHeight(0);
		// BOTH enables pull-down, routed to onPullDownToRefresh, and pull-up, routed to
		// onPullUpToRefresh.
		notificationList.setMode(PullToRefreshBase.Mode.BOTH);
		notificationAdapter = new NotificationAndPromptCannotDelAdapter(
				activity);
		notificationList.setAdapter(notificationAdapter);
	}

	private void setListener() {
		notificationList.setOnRefreshListener(this);
		notificationList.setOnItemClickListener(this);
	}

	private void loadData(final int httpInvokeType, final String loadTag) {
		if (httpInvokeType != 4) {
			LoadingView.show(activity, activity);
		}
		int start = 0;
		if (FIRST_LOAD_TAG.equals(loadTag) || REFRESH_DATA_TAG.equals(loadTag)) {
			start = 0;
		} else {
			// Load-more continues after the rows already shown. Example: with 25 rows in the
			// adapter the request asks for 25 rows starting at offset 25.
			start = notificationAdapter.getCount();
		}
		GetUserBreezes getUserBreezes = new GetUserBreezes(
				DirectoryConfiguration.getUserId(this.activity),
				BreezeType.User, start, ONETIME_LOAD_COUNT);
		if (httpEngine != null) {
			httpEngine
					.invokeAsync(
							getUserBreezes,
							httpInvokeType,
							true,
							new HttpEngineHandleStatusCallBack(activity,
									HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
								@Override
								public void handleStatusSuccess(
										HttpInvokeItem item, boolean isCache) {
									LoadingView.dismiss();
									notificationList.onRefreshComplete();
									Breezes breezes = ((GetUserBreezes) item)
											.getOutput();
									if (breezes.getCode() == 0) {
										List<Breeze> resultList = breezes
												.getBreezes();
										if (resultList != null
												&& !resultList.isEmpty()) {
											if (FIRST_LOAD_TAG.equals(loadTag)
													|| REFRESH_DATA_TAG
															.equals(loadTag)) {
												// The key is recorded only when the first page or a
												// refresh brings rows, so deleteCacheSingleItem
												// edits the page that was shown. An empty first page
												// or refresh leaves the existing rows in place.
												firstGetDataKey = item
														.getCacheKey(httpEngine
																.getRootUrl());
											}
											showData(resultList, loadTag);
										} else if (LOAD_MORE_TAG
												.equals(loadTag)) {
											Toast.makeText(
													activity,
													R.string.load_more_no_data,
													Toast.LENGTH_SHORT).show();
										}
										// Counts are posted on every code-0 result, even an empty
										// page. Example: 3 notification and 2 prompt unread posts
										// 5 under 9035, posts the holder under 8298, and sets
										// unreadCount to 3.
										ConchShellHomeFragment.ConchShellUnread conchShellUnread = new ConchShellHomeFragment.ConchShellUnread();
										conchShellUnread.setNotificationUnread(breezes
												.getNotificationUnreadCount());
										conchShellUnread.setPromptUnread(breezes
												.getPromptUnreadCount());
										unreadCount = conchShellUnread
												.getNotificationUnread();
										NotificationCenter
												.getInstance()
												.postNotification(
														9035,
														(conchShellUnread
																.getNotificationUnread() + conchShellUnread
																.getPromptUnread()));
										NotificationCenter
												.getInstance()
												.postNotification(
														8298,
														conchShellUnread);
									} else if (breezes.getCode() == -403) {
										Toast.makeText(
												activity,
												R.string.cannot_load_other_data,
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												activity,
												R.string.load_breezes_failed,
												Toast.LENGTH_SHORT).show();
									}
									// Runs after every success, whatever the code, so the empty
									// text follows the adapter's current row count.
									setNoData();
								}

								@Override
								public void handleStatusFailure(
										HttpInvokeItem item, boolean isCache) {
									// A failure on the cached copy keeps the loading view up. A
									// failure that is not from cache also ends the pull spinner
									// and updates the empty text.
									if (isCache) {
										LoadingView.show(activity, activity);
									} else {
										LoadingView.dismiss();
										notificationList.onRefreshComplete();
										setNoData();
									}
								}
							});
		}
	}

	private synchronized void showData(final List<Breeze> dataList,
			final String loadTag) {
		if (FIRST_LOAD_TAG.equals(loadTag) || REFRESH_DATA_TAG.equals(loadTag)) {
			// The first load and refresh replace the list; load-more appends to it.
			notificationAdapter.setDataList(dataList);
		} else {
			notificationAdapter.addDataList(dataList);
		}
	}

	private synchronized void setNoData() {
		if (notificationAdapter.getCount() == 0) {
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.GONE);
		}
	}

	public void addAddAfterCreate(final Breeze breeze) {
		this.notificationAdapter.addDataToFirst(breeze);
	}

	/**
	 * Receives the breeze id posted under 8295 when a breeze is marked read. Example: with
	 * unreadCount at 1 it drops to 0 and 8299 is posted. With unreadCount already 0 it stays 0 and
	 * 8299 is posted again.
	 */
	private Observer observerChangeUnReadState = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			Guid breezeId = (Guid) data;
			if (!Guid.isNullOrEmpty(breezeId)) {
				notificationAdapter.setReadData(breezeId);
				unreadCount--;
				if (unreadCount < 0) {
					unreadCount = 0;
				}
				if (unreadCount == 0) {
					NotificationCenter
							.getInstance()
							.postNotification(
									8299,
									null);
				}
			}
		}
	};
	private Observer observerRefresh = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Same path as pull-down: a first-page reload that shows the loading view.
			loadData(3, REFRESH_DATA_TAG);
		}
	};

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(3, REFRESH_DATA_TAG);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(3, LOAD_MORE_TAG);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(activity, NotificationDetailActivity.class);
		// The adapter's Guid for the row goes under "BreezeId", the key NotificationDetailActivity
		// reads.
		intent.putExtra("BreezeId",
				notificationAdapter.getItemGuid(position));
		startActivity(intent);
	}

	@Override
	public void onSwipeLayoutClicked(int position, Breeze params) {
		// A null breeze is ignored, so no delete request is sent.
		if (params != null) {
			delete(params);
		}
	}

	private void delete(final Breeze breeze) {
		LoadingView.show(activity, activity);
		DeleteBreeze deleteBreeze = new DeleteBreeze(
				DirectoryConfiguration.getUserId(this.activity),
				breeze.getId());
		if (httpEngine != null) {
			httpEngine.invokeAsync(deleteBreeze, 3, true,
					new HttpEngineHandleStatusCallBack(activity,
							HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
						@Override
						public void handleStatusSuccess(HttpInvokeItem item,
								boolean isCache) {
							LoadingView.dismiss();
							long resultCode = ((DeleteBreeze) item).getOutput().code;
							// Result codes: 0 deletes, -1 means the breeze belongs to someone
							// else, -2 means it was not found, and anything else is a generic
							// failure. Only code 0 changes the cache and the adapter.
							if (resultCode == 0) {
								Toast.makeText(activity,
										R.string.delete_breeze_success,
										Toast.LENGTH_SHORT).show();
								// Deleting an unread breeze posts 9035 with no data, matching the
								// post made when a breeze is marked read.
								if (!breeze.isHasRead()) {
									NotificationCenter
											.getInstance()
											.postNotification(
													9035,
													null);
								}
								// The cached first page is edited before the row leaves the
								// adapter, so both drop the same breeze.
								deleteCacheSingleItem(breeze);
								notificationAdapter.removeItemData(breeze);
							} else if (resultCode == -1) {
								Toast.makeText(activity,
										R.string.cannot_delete_other_breeze_,
										Toast.LENGTH_SHORT).show();
							} else if (resultCode == -2) {
								Toast.makeText(activity,
										R.string.cannot_find_breeze,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity,
										R.string.delete_breeze_failed,
										Toast.LENGTH_SHORT).show();
							}
							setNoData();
						}

						@Override
						public void handleStatusFailure(HttpInvokeItem item,
								boolean isCache) {
							// A transport failure only dismisses the loading view and leaves the
							// list unchanged.
							LoadingView.dismiss();
						}
					});
		}
	}

	/**
	 * Parses the cached JSON for firstGetDataKey, drops the breeze with the same id and writes the
	 * result back under the same key. A JSONException is printed and the cache entry is left as it
	 * was.
	 */
	private void deleteCacheSingleItem(Breeze breeze) {
		if (!TextUtils.isEmpty(firstGetDataKey)) {
			String firstCacheData = HttpCacheDb.query(firstGetDataKey);
			try {
				Breezes breezes = BreezesSerializer.parseBreezes(firstCacheData);
				List<Breeze> breezeList = breezes.getBreezes();
				if (breezeList != null && breezeList.size() > 0) {
					Iterator<Breeze> iterator = breezeList.iterator();
					while (iterator.hasNext()) {
						Breeze breezeItem = iterator.next();
						if (breezeItem.getId().equals(breeze.getId())) {
							iterator.remove();
							// Only the first match is removed, since ids are compared one by one
							// and the loop stops there.
							break;
						}
					}
				}
				// The page is written back even when no id matched, re-serialized from the parsed
				// object.
				String jsonStr = BreezesSerializer.parseJSONString(breezes);
				HttpCacheDb.insertOrUpdate(firstGetDataKey, jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the same observer instances added in onAttach.
		NotificationCenter.getInstance().removeObserver(
				8295,
				observerChangeUnReadState);
		NotificationCenter.getInstance().removeObserver(
				8296,
				observerRefresh);
	}
}
