/*
 * Shows the corporation's users in a pull-to-refresh list, filtered to either enabled or disabled
 * users and sorted by name or time, and lets each row toggle a user's disabled state on the
 * server. Data comes from getDisableUsers, which runs on create, on pull-down and on notification
 * 8311. It is stored in userList, then passed through handleData and showUserAble into showList,
 * which goes to the adapter. The title popup changes the filter and the sort dialog changes
 * sortType; both rebuild showList from the held userList without a new request. Searches arriving
 * through 8310 are answered from showList, so they follow the current filter.
 */
package mimeno.app;

import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mimeno.app.adapter.UserManageAdapter;
import mimeno.app.search.UserManageSearchHistoryActivity;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.entity.DisableUser;
import collaboration.infrastructure.invokeitems.GetDisableUsersItem;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.invokeitems.SetUserDisableItem;
import collaboration.infrastructure.sort.UserManageNameSortRule;
import collaboration.infrastructure.sort.UserManageTimeSortRule;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * 描述:用户管理列表页，可按可用/禁用筛选用户并设置禁用状态
 * </p>
 */
public class UserManageListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Receives showList through setData after every rebuild, and reports row toggles back through
     * OnDisableListener.
     */
    private UserManageAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Replaced whole by each successful fetch; stays null until the first fetch succeeds, so a
     * filter chosen before then is only kept, and applied when the users arrive.
     */
    private List<DisableUser> userList;//所有人员列表
    /**
     * One list that showUserAble clears and refills in place; the search observer reads it, so
     * results always match what is displayed.
     */
    private List<DisableUser> showList = new ArrayList<>();//显示列表
    private RelativeLayout sortRl; //排序按钮父布局
    private TextView sortTxt; //排序字符
    private PopupWindow mPopupWindow; //筛选下拉框
    private TextView tvTitle;
    private boolean showAbleOrDisable = true; //显示可用用户还是禁用用户，true为可用，false为禁用

    //默认按名称排序
    private SortType sortType = SortType.Name;
    /**
     * Holds the picker's pending choice; it becomes sortType only when the commit button is
     * pressed and the value differs.
     */
    private SortType newSortType = SortType.Name;

    /**
     * The declaration order matches picker indexes 0 and 1, which responseToSortFilter and
     * showUserAble both map by hand.
     */
    private enum SortType {
        Name,
        Time
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initAbTitleBar and initView assign tvTitle, listView and sortRl before initData starts
        // the fetch whose callback writes to them.
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_user_manage_list);
        initAbTitleBar();
        initView();
        setListener();
        initData();
        // 8311: 更新列表, 8310: 搜索请求
        NotificationCenter.getInstance().addObserver(8311, updateListReceived);
        NotificationCenter.getInstance().addObserver(8310, getSearchListReceived);
    }

    @Override
    protected void onDestroy() {
        // Removes the same Observer instances that were added in onCreate, so the notification
        // center no longer delivers 8311 or 8310 to this activity.
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(8311, updateListReceived);
        NotificationCenter.getInstance().removeObserver(8310, getSearchListReceived);
    }

    //更新列表
    private Observer updateListReceived = new Observer() {
        // Refetches from the server instead of editing userList locally; handleData then applies
        // the current filter and sort again.
        @Override
        public void update(Observable observable, Object data) {
            //更新数据
            getDisableUsers();
        }
    };

    //得到搜索结果
    private Observer getSearchListReceived = new Observer() {
        // data must be the keyword String; matching is a case-sensitive substring test on the
        // name, and an empty keyword matches every shown user.
        @Override
        public void update(Observable observable, Object data) {
            String keyWord = (String) data;
            List<DisableUser> searchResultList = new ArrayList<>();
            // Only the filtered showList is searched, so while the disabled filter is active,
            // enabled users never appear in the results.
            for (DisableUser user : showList) {
                if (user.getName().contains(keyWord)) {
                    searchResultList.add(user);
                }
            }
            // 8312: 发送搜索结果
            NotificationCenter.getInstance().postNotification(8312, searchResultList);
        }
    };

    /**
     * 绑定头部View
     */
    private void initAbTitleBar() {
        final AbTitleBar abTitleBar = getTitleBar();
        abTitleBar.setLogo(R.drawable.qr_back_selector);
        LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
        // Swaps the default title text for a custom view whose tv_title later shows the filtered
        // user count.
        titleLayout.removeAllViews(); // 移除所有子控件
        final View titleView = View.inflate(this, R.layout.activity_user_manage_titlebar, null);
        tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
        titleLayout.addView(titleView);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rapid double tap opens the popup or search screen only once.
                if (!Utils.isFastDoubleClick()) {
                    showPopupWindow(titleView);
                }
            }
        });
        ImageView searchView = new ImageView(mContext);
        searchView.setBackgroundResource(R.drawable.titlebar_search);
        abTitleBar.clearRightView();
        abTitleBar.addRightView(searchView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(mContext, UserManageSearchHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        sortRl = (RelativeLayout) findViewById(R.id.sort_rl);
        sortTxt = (TextView) findViewById(R.id.sort);

        adapter = new UserManageAdapter(mContext, R.layout.activity_user_manage_list_item);
        listView.setAdapter(adapter);
        // Sends the inverse of the row's current state: a disabled user is requested to be
        // enabled, and an enabled user to be disabled.
        adapter.setOnDisableListener(new UserManageAdapter.OnDisableListener() {
            @Override
            public void setIsDisable(DisableUser disableUser) {
                setUserDisable(disableUser, !disableUser.isDisabled());
            }
        });

        // Only a pull-down reloads the data; the pull-up handler is left empty.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDisableUsers();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    private void setListener() {
        sortRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // sort_rl is the only view registered with this listener in setListener.
        switch (v.getId()) {
            case R.id.sort_rl:
                responseToSortFilter();
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        getDisableUsers();
    }

    //显示筛选下拉框
    @SuppressWarnings("deprecation")
    private void showPopupWindow(View titleView) {
        // Each call builds a new popup and overwrites mPopupWindow, and the item handlers dismiss
        // whichever popup that field holds when they run.
        View view = View.inflate(mContext, R.layout.user_manage_popup_window, null);

        TextView all = (TextView) view.findViewById(R.id.manage_all);
        TextView disable = (TextView) view.findViewById(R.id.manage_disable);
        TextView able = (TextView) view.findViewById(R.id.manage_able);
        /*全部*/
        all.setOnClickListener(new View.OnClickListener() {
            // This item only closes the popup; the current filter stays as it was.
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });

        /*禁用*/
        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                showUserAble(false);
            }
        });

        /*可用*/
        able.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                showUserAble(true);
            }
        });


        mPopupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background together with outside-touchable and focusable lets a tap
        // outside the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        int[] locations = new int[2];
        ((BaseActivity) mContext).getTitleBar().getLocationInWindow(locations);
        // The y offset puts the popup just under the title bar: with the bar's top at y 72 and a
        // height of 144 px, it opens at 216. x is shifted 5 dp from the horizontal centre.
        mPopupWindow.showAtLocation(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                DensityUtils.dp2px(5.0f),
                ((BaseActivity) mContext).getTitleBar().getHeight() + locations[1]);

    }

    /**
     * 显示排序选择框
     */
    private void responseToSortFilter() {
        // Builds a bottom-sheet picker preselected from sortType. Scrolling it only updates
        // newSortType; the commit button applies the change and re-sorts through handleData.
        final Dialog dialog = new Dialog(mContext, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_select_layout);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.isetting));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.select_sort));

        //排序方式的字符数组
        final String[] propertyArray = getResources().getStringArray(R.array.manager_user_filter_array);
        int selectIndex = 0;
        switch (sortType) {
            case Name:
                selectIndex = 0;
                break;
            case Time:
                selectIndex = 1;
                break;
        }

        /*排序方式*/
        np.setDisplayedValues(propertyArray);
        // The range 0..length-1 gives each entry of propertyArray one picker value, so two entries
        // give the values 0 and 1.
        np.setMaxValue(propertyArray.length - 1);
        np.setMinValue(0);
        np.setValue(selectIndex);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        // Without wrapping, the wheel stops at the first and last entries instead of cycling
        // between them.
        np.setWrapSelectorWheel(false);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 0:
                        newSortType = SortType.Name;
                        break;
                    case 1:
                        newSortType = SortType.Time;
                        break;
                }
            }
        });
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newSortType != sortType) {
                    sortType = newSortType;
                    handleData();
                }
                dialog.dismiss();
            }
        });

        // The color resource id is passed along and resolved to a color inside
        // setNumberPickerLineColor.
        setNumberPickerLineColor(np, R.color.isetting);
        setDialogLayout(dialog);
        dialog.show();//显示对话框

    }

    /**
     * 设置分割线颜色
     */
    private void setNumberPickerLineColor(NumberPicker np, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(np, new ColorDrawable(getResources().getColor(color)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first field with a matching name, so the divider is set only
                // once.
                break;
            }
        }
    }

    //设置窗口大小
    private void setDialogLayout(Dialog dialog) {
        // Turns the dialog into a full-width sheet docked at the bottom, with the dialogWindowAnim
        // animation.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim); // 添加动画
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Clearing the decor padding lets the content span the window's full width instead of
        // keeping the default inset.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
    }

    /**
     * 处理新数据
     */
    private void handleData() {
        // Removes from userList any element equal to a freshly built DisableUser, as decided by
        // DisableUser.equals. If no users remain, only the sort row is hidden and the adapter and
        // title are left as they were; otherwise the stored filter is applied again.
        DisableUser me = new DisableUser();
        userList.remove(me);
        if (userList.isEmpty()) {
            sortRl.setVisibility(View.GONE);
        } else {
            showUserAble(showAbleOrDisable);
        }
    }

    /**
     * Rebuilds showList in place from userList; a filter chosen before the first fetch succeeds
     * is only kept, for handleData to apply.
     */
    private void showUserAble(boolean showAble) {
        // Filters userList into showList, sorts it by sortType, and updates the title count and
        // the sort label before handing the list to the adapter.
        showAbleOrDisable = showAble;
        if (userList == null)
            return;
        if (showList == null)
            showList = new ArrayList<>();

        //根据userList去除只显示可用或禁用用户
        if (showAble) {
            showList.clear();
            for (DisableUser user : userList) {
                if (!user.isDisabled()) {
                    showList.add(user);
                }
            }
            tvTitle.setText(getString(R.string.user_manage_able_user_count, showList.size()));
        } else {
            showList.clear();
            for (DisableUser user : userList) {
                if (user.isDisabled()) {
                    showList.add(user);
                }
            }
            tvTitle.setText(getString(R.string.user_manage_disable_user_count, showList.size()));
        }
        // Hiding the sort row when the list is empty means the sort dialog cannot be opened for an
        // empty list.
        if (showList.isEmpty()) {
            sortRl.setVisibility(View.GONE);
        } else {
            //按当前排序方式排序
            int selectIndex = 0;
            String[] propertyArray = getResources().getStringArray(R.array.manager_user_filter_array);
            switch (sortType) {
                case Name:
                    selectIndex = 0;
                    Collections.sort(showList, new UserManageNameSortRule());
                    break;
                case Time:
                    selectIndex = 1;
                    Collections.sort(showList, new UserManageTimeSortRule());
                    break;
            }
            // selectIndex indexes the same manager_user_filter_array used by the picker, so the
            // label reads the same text as the picker's selected entry.
            sortTxt.setText(getString(R.string.sort_filter, propertyArray[selectIndex]));
            sortRl.setVisibility(View.VISIBLE);
        }

        adapter.setData(showList);
    }

    /**
     * 获得禁用用户列表
     */
    private void getDisableUsers() {
        // Shows the loading view and requests the corporation's users with their disabled flags.
        // The request is sent only when CollaborationHeart returns an engine; otherwise the
        // loading view is left as shown.
        LoadingView.show(mContext, (BaseActivity) mContext);
        Guid corporationId = DirectoryConfiguration.getCorporationId(this);


        GetDisableUsersItem getDisableUsersItem = new GetDisableUsersItem(corporationId);
        final HttpEngine directoryEngine = CollaborationHeart
                .getDirectoryEngineInstance();
        if (directoryEngine != null) {
            DirectoryApplication.getDirectoryEngineInstance()
                    .invokeAsync(getDisableUsersItem, 4, true,
                            new HttpEngineCallback() {
                                @Override
                                public void handleSuccess(HttpInvokeItem item, boolean isUseCache) {
                                    // Ends the pull indicator before the result code is checked,
                                    // so it stops even when the server returns a non-zero code.
                                    listView.onRefreshComplete();

                                    GetDisableUsersItem.Result result = ((GetDisableUsersItem) item).getOutput();
                                    // On a non-zero code, the previous userList and the current
                                    // display are kept unchanged.
                                    if (result.code == 0) {
                                        userList = result.disableUsers;
                                        handleData();
                                    }
                                    LoadingView.dismiss();
                                }

                                @Override
                                public void handleFailure(HttpInvokeItem item, boolean isUseCache) {
                                    // A failure that was served from cache shows the loading view
                                    // again, while a real failure ends both the loading view and
                                    // the pull indicator.
                                    if (isUseCache) {
                                        LoadingView.show(mContext, (BaseActivity) mContext);
                                    } else {
                                        LoadingView.dismiss();
                                        listView.onRefreshComplete();
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * 设置用户是否禁用
     *
     * @param disableUser 要修改的用户
     * @param isDisable   true为禁用，false为启用
     */
    private void setUserDisable(final DisableUser disableUser, final boolean isDisable) {
        // Sends the new disabled flag for one user. On code 0, the same DisableUser object held in
        // userList and showList is updated in place and the rows redraw. The user stays in the
        // current filtered list until showList is next rebuilt.
        LoadingView.show(mContext, (BaseActivity) mContext);
        SetUserDisableItem setUserDisableItem = new SetUserDisableItem(disableUser.getId(), isDisable);
        final HttpEngine directoryEngine = CollaborationHeart
                .getDirectoryEngineInstance();
        if (directoryEngine != null) {
            DirectoryApplication.getDirectoryEngineInstance()
                    .invokeAsync(setUserDisableItem, 3, true,
                            new HttpEngineCallback() {
                                @Override
                                public void handleSuccess(HttpInvokeItem item, boolean isUseCache) {
                                    // Returns early if any of these is null, without touching the
                                    // UI.
                                    if (mContext == null || adapter == null || listView == null) {
                                        return;
                                    }
                                    LoadingView.dismiss();
                                    SetUserDisableItem.Result result =
                                            ((SetUserDisableItem) item).getOutput();
                                    if (result.code == 0L) {
                                        disableUser.setDisabled(isDisable);
                                        adapter.notifyDataSetChanged();
                                        //改变禁用状态后，需要更改缓存,用户列表缓存
                                        GetUsers usersItem = new GetUsers(DirectoryConfiguration.getUserId(UserManageListActivity.this), null);
                                        String usersCacheKey = usersItem.getCacheKey(DirectoryApplication.getDirectoryEngineInstance().getRootUrl());
                                        HttpCacheDb.remove(usersCacheKey); // 删掉缓存
                                    } else if (result.code == -1L) {
                                        // 禁用失败
                                        showToast(R.string.user_manage_toast_failed);
                                    } else if (result.code == -2L) {
                                        // 尝试禁用来自另一家公司的用户
                                        showToast(R.string.user_manage_toast_join_other_corporation);
                                    } else if (result.code == -3L) {
                                        // 不能禁用当前登录用户
                                        showToast(R.string.user_manage_toast_self);
                                    } else if (result.code == -4L) {
                                        // 没有权限setDisable
                                        showToast(R.string.user_manage_toast_not_permit);
                                    }
                                }

                                @Override
                                public void handleFailure(HttpInvokeItem item, boolean isUseCache) {
                                    if (mContext == null) {
                                        return;
                                    }
                                    LoadingView.dismiss();
                                    showToast(R.string.operation_http_error);
                                }
                            }
                    );
        } else {
            // Without an engine, no request is sent and the loading view shown above is closed.
            LoadingView.dismiss();
        }
    }
}
