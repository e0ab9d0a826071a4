/*
 * Searches the user's archived wishes by keyword and lists the matches. Each match can be opened
 * to view its log or restored from the archive. Results arrive either from the request sent in
 * getData or from a notification observed on the archive-search tag. Both paths replace the shared
 * filterData list and bind a fresh WWFavoritesAdapter wired to restore. A successful restore
 * removes the wish from the adapter and posts refresh notifications. When the log screen returns
 * an updated wish, its entry in filterData is replaced and the list is rebound. The observer is
 * added in onCreate and removed in onDestroy.
 */
package mimeno.wishingwell.ui.search;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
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
import mimeno.wishingwell.ui.adapter.WWFavoritesAdapter;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 归档搜索结果
 */
public class WWArchiveSearchResultActivity extends WWBaseSearchResultActivity {
    /**
     * Search keyword from the intent. An empty or null value makes both result handlers show the
     * empty-result background instead of a list.
     */
    private String keyWord;
    /**
     * Rebuilt on each result. The restore path and onActivityResult work through whichever
     * instance is current.
     */
    private WWFavoritesAdapter wwFavoritesAdapter;
    /**
     * This activity itself, used as the context inside inner listeners and callbacks.
     */
    private Activity mActivity;

    /**
     * Handles results posted under the archive-search tag with the same rules as the success
     * callback in requestData. An empty keyword or an empty list shows the empty background;
     * otherwise a new adapter with a restore listener is bound.
     */
    private Observer wishSearchResult = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Payloads that are not an ArrayList are ignored, so the current list stays as it is.
            if (data instanceof ArrayList<?>) {
                filterData = (ArrayList<UserWish>) data;
                if (filterData == null || TextUtils.isEmpty(keyWord)) {
                    setResultBackgroundVisible(true);
                } else {
                    // 新建适配器 刷新数据
                    wwFavoritesAdapter = new WWFavoritesAdapter(mActivity);
                    // Restoring a swiped wish sends an archive-status update with the archived
                    // flag set to false.
                    wwFavoritesAdapter.setOnSwipeLayoutListener(new WWFavoritesAdapter.OnSwipeLayoutListener() {

                        @Override
                        public void onRestoreButtonClicked(int position, UserWish sender) {
                            // 取消归档提交服务器
                            updateArchiveStatus(sender, false);
                        }
                    });

                    if(filterData==null||filterData.isEmpty()) {
                        setResultBackgroundVisible(true);
                    }else
                    {
                        wwFavoritesAdapter.setData(filterData);
                        setAdapter(wwFavoritesAdapter);
                    }
                }
            }
        }
    };

    /**
     * Read from the "Role" extra, -1 when absent.
     */
    private int role;
    /**
     * Current result list, shared by both result handlers, the restore path and onActivityResult.
     * It is null until the first result arrives.
     */
    private ArrayList<UserWish> filterData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        role = getIntent().getIntExtra("Role", -1);
        // The item click listener is set before subscribing to search-result notifications.
        // onDestroy removes that subscription.
        initWidgetListener();
        //注册观察者
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_RESULT, wishSearchResult);
    }

    // 初始化控件监听
    private void initWidgetListener() {
        // 搜索结果的item的点击事件
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 免于连续点击多次
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // The wish is taken from the adapter bound to the list. WWLogActivity's answer
                // comes back to onActivityResult under REQUEST_CODE_WISHLOG_ACTIVITY.
                UserWish userWish = (UserWish) parent.getAdapter().getItem(position);
                Intent intent = new Intent(mActivity, WWLogActivity.class);
                intent.putExtra("UserWish", userWish);
                startActivityForResult(intent,
                        WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY);
            }
        });
    }

    @Override
    protected void getData(Intent intent) {
        // The query always targets archived wishes, newest first, matching the intent's keyword. A
        // null keyword still sends the request, but the success handler then shows the empty
        // background.
        keyWord = intent.getStringExtra("KeyWord");
        UserWishParameter userWishParameter = new UserWishParameter();

        userWishParameter.setKeywords(keyWord);
        userWishParameter.setIsArchived(true);
        userWishParameter.setWishSort(WishSort.TimestampDescending);

        requestData(userWishParameter);
    }

    // 网络请求
    private void requestData(final UserWishParameter userWishParameter) {
        // The request is scoped to the current user id. With no engine available no request is
        // made, and the screen keeps what it already shows.
        HttpInvokeItem invokeItem = new GetParticipatedWishes(
                DirectoryConfiguration.getUserId(mActivity), userWishParameter);
        HttpEngine engine = WishingWellApplication.getWishingWellEngine();
        if (engine != null) {
            engine.invokeAsync(invokeItem, 3, true,
                    new HttpEngineHandleStatusCallBack(mActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCachedData) {
                            // The cast holds because this callback is the one passed with the
                            // GetParticipatedWishes item created above.
                            GetParticipatedWishes.Result result = ((GetParticipatedWishes) invokeItem).getOutput();

                            // The result's collection is cast to ArrayList and replaces
                            // filterData, which the restore path and onActivityResult later read.
                            filterData = (ArrayList<UserWish>) result.userWishes;
                            if (filterData == null || TextUtils.isEmpty(keyWord)) {
                                setResultBackgroundVisible(true);
                            } else {
                                // 新建适配器 刷新数据
                                wwFavoritesAdapter = new WWFavoritesAdapter(mActivity);
                                wwFavoritesAdapter.setOnSwipeLayoutListener(new WWFavoritesAdapter.OnSwipeLayoutListener() {

                                    @Override
                                    public void onRestoreButtonClicked(int position, UserWish sender) {
                                        // 取消归档提交服务器
                                        updateArchiveStatus(sender, false);
                                    }
                                });
                                if(filterData==null||filterData.isEmpty()) {
                                    setResultBackgroundVisible(true);
                                }else
                                {
                                    wwFavoritesAdapter.setData(filterData);
                                    setAdapter(wwFavoritesAdapter);
                                }
                            }
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCachedData) {
                            // A failed request shows the empty-result background, the same as zero
                            // matches.
                            setResultBackgroundVisible(true);
                        }
                    });
        }
    }

    /**
     * 根据传入的值显示确认对话框
     *
     * @param messageId 设置对话框显示内容的id
     */
    private void showDialog(final UserWish userWish, int messageId, int CPositiveId, int CNegativeId) {
        // 免于连续点击多次
        if (Utils.isFastDoubleClick()) {
            return;
        }
        // Shows a confirm dialog built from the given message and button string ids. The positive
        // button restores the wish, again ignoring rapid repeat taps.
        DialogUtility.showPositiveNegativeAlertDialog(mActivity, messageId, CPositiveId, CNegativeId,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 免于连续点击多次
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // 提交服务器，成功则刷新显示数据 失败则，提示信息
                        updateArchiveStatus(userWish, false);
                    }
                });

    }

    /**
     * Sends the archive flag for one wish. The list changes only when the server answers with code
     * 0; the restore callers shown pass false.
     */
    private void updateArchiveStatus(final UserWish userWish, boolean isArchivedStatus) {

        HttpInvokeItem invokeItem = new UpdateArchiveStatus(
                DirectoryConfiguration.getUserId(mActivity),
                userWish.getWish().getId(), isArchivedStatus);
        HttpEngine engine = WishingWellApplication.getWishingWellEngine();
        engine.invokeAsync(invokeItem, 3, true, new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCachedData) {
                // Code 0 leads to a success toast, removal from the adapter's data, a redraw and
                // two notifications. Any other code only shows the failure toast.
                HttpInvokeItem.HttpInvokeItemStandardOutput result = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();
                if (result.code == 0) {
                    Toast.makeText(mActivity, getString(R.string.result_code_wishwell_fallback_success), Toast.LENGTH_SHORT).show();

                    // 从列表中移除
                    if (filterData.contains(userWish)) {
                        wwFavoritesAdapter.getData().remove(userWish);
                    }
                    // Redraws even when the wish was not found in filterData.
                    wwFavoritesAdapter.notifyDataSetChanged();
                    NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_REFRESH_FAVORITES_WISH_LOG, "");//更新归档图标
                    NotificationCenter.getInstance().postNotification(8286, "");//更新收藏夹左侧图标
                } else {
                    Toast.makeText(mActivity, getString(R.string.result_code_wishwell_fallback_failed), Toast.LENGTH_SHORT).show();
                }
            }

            // A failed update leaves the list and the adapter untouched.
            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCachedData) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the log screen that carry RESULT_OK and data are applied. Every result
        // still reaches the superclass at the end.
        if (requestCode == WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    UserWish userWish = data.getParcelableExtra("UserWish");
                    // The returned wish is applied only if its id is non-empty and its timestamp
                    // is non-zero.
                    if (!Guid.isNullOrEmpty(userWish.getWish().getId())
                            && userWish.getWish().getTimestamp().getTime() != 0) {
                        if (filterData != null) {
                            // Linear search by wish id. The first match takes the returned wish
                            // and has its unread count cleared, then the list is rebound. For
                            // example, with three results and the match at index 1, index 2 is
                            // never visited.
                            for (int i = 0; i < filterData.size(); i++) {
                                UserWish listedWish = filterData.get(i);
                                if (listedWish.getWish().getId().equals(userWish.getWish().getId())) {
                                    listedWish.setWish(userWish.getWish());
                                    listedWish.setUnreadLogCount(0);
                                    // An adapter created here gets no restore listener, unlike
                                    // those built by the result handlers.
                                    if (wwFavoritesAdapter == null) {
                                        wwFavoritesAdapter = new WWFavoritesAdapter(mActivity);
                                    }
                                    wwFavoritesAdapter.setData(filterData);
                                    setAdapter(wwFavoritesAdapter);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the observer added in onCreate, so later archive-search notifications no longer
        // reach this activity.
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_RESULT, wishSearchResult);
    }
}
