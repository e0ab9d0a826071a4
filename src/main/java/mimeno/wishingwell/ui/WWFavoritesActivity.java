/*
 * Shows the current user's archived wishes as a paged pull-to-refresh list that can be filtered by
 * wish template, by applicant and by sort order, and lets each row be restored from the archive.
 * onCreate fills the shared UserWishParameter and then calls requestData, whose callback replaces
 * or extends userWishes and hands it to the adapter. The filter dialogs and the user-picker result
 * change that parameter or the two id lists and then reload from the start. Observers registered
 * with NotificationCenter in onCreate and removed in onDestroy patch loaded rows in place.
 * Restored wishes collect in fallbackData, which is returned to the caller on back.
 */
package mimeno.wishingwell.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.wishingwell.invokeitems.GetParticipatedWishes;
import mimeno.wishingwell.invokeitems.UpdateArchiveStatus;
import mimeno.wishingwell.invokeitems.WishTemplateGroupInvokeItem;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.UserWishParameter;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishSort;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.model.WishTemplateBean;
import mimeno.wishingwell.ui.adapter.WWFavoritesAdapter;
import mimeno.wishingwell.ui.search.WWArchiveSearchHistoryActivity;
import mimeno.wishingwell.ui.utils.WWConstDef;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.daimajia.swipe.SwipeLayout;
import com.handmark.pulltorefresh.library.GetDataType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class WWFavoritesActivity extends BaseActivity {

    /**
     * Page size, used both as the request count and as the "more pages" test: a response of
     * exactly 25 items keeps pull-up enabled, and any other size switches the list to pull-down
     * only.
     */
    public static final int PAGER_COUNT                 = 25;

    /**
     * Activity reference that the inner listeners and callbacks use for dialogs, the loading view
     * and intents.
     */
    private Activity mActivity;

    private TextView typeFilter;
    private TextView userFilter;
    private TextView timeFilter;
    private ImageView searchBtn;

    private PullToRefreshListView mListView;
    /**
     * Id of the signed-in user, read once in initData and sent with every list and archive
     * request.
     */
    private Guid mUserId;

    /**
     * Participant role from the "Role" intent extra, or -1 when the extra is absent; -1 adds no
     * role constraint, and the value is also forwarded to the search screen.
     */
    private int role;
    /**
     * Request state shared by paging and every filter; each requestData call builds its request
     * from whatever this holds at that moment.
     */
    private UserWishParameter userWishParameter         = new UserWishParameter();

    /**
     * Rows currently loaded; null until a load succeeds, and iterated by the observers and the
     * restore callback.
     */
    private ArrayList<UserWish> userWishes;

    private WWFavoritesAdapter mAdapter;

    /**
     * Template list fetched lazily on the first tap of the type filter and reused afterwards.
     */
    private ArrayList<WishTemplateBean> wishTemplates;
    /**
     * Template filter that is currently applied; null means all types.
     */
    private WishTemplateBean currentWishTemplateBean;
    /**
     * Selection inside an open type dialog, copied to currentWishTemplateBean only when confirmed.
     */
    private WishTemplateBean newWishTemplateBean;

    /**
     * Wishes restored during this session, handed back to the caller by onBackPressed under
     * "UserWishes".
     */
    private ArrayList<UserWish> fallbackData               = new ArrayList<>();
    /**
     * Applicant filter; it holds at most one id because the picker is single-select and the list
     * is cleared before each add.
     */
    private ArrayList<Guid>     mApplicantUserIds          = new ArrayList<>();
    /**
     * Template filter ids sent with the request; empty for all types, otherwise the one applied
     * template's id.
     */
    private ArrayList<Guid>     mWishTemplateIds           = new ArrayList<>();

    /**
     * Sort chosen in an open time dialog, applied to the request only on confirm.
     */
    private WishSort            newFilterSelectedWishSort;
    /**
     * Sort currently applied; it starts as newest-created-first and is written into the request by
     * setDefaultRequestAttribute.
     */
    private WishSort            mFilterSelectedWishSort    = WishSort.CreatedTimeDescending;


    /**
     * Last search keyword received from the search screen; it is re-posted after every successful
     * load so the search results follow fresh data.
     */
    private String keyWord;

    /**
     * Order matters here: initData sets role before setDefaultRequestAttribute reads it, and
     * initView creates mAdapter before setListeners attaches the swipe listener and before
     * requestData reads the adapter count.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        this.setAbContentView(R.layout.layout_ww_favorites_activity);
        initActionBar();
        initData();
        setDefaultRequestAttribute();
        initView();
        setListeners();
        requestData(GetDataType.FIRST_GET);

        addObserver();
    }

    /**
     * Styles the title bar and wires its logo to onBackPressed, so leaving through the logo also
     * returns the restored wishes.
     */
    private void initActionBar() {
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.getTitleTextButton().setEllipsize(TextUtils.TruncateAt.END);
        mAbTitleBar.setTitleText(this.getString(R.string.ww_favorites_activity_title_name));
        mAbTitleBar.setLogo(R.drawable.menu_itask_back_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_itask_backbg));
        responseToBack(mAbTitleBar);
    }

    private void initData() {
        // The user id comes from directory configuration; the role defaults to -1 when the caller
        // passed none.
        mUserId = DirectoryConfiguration.getUserId(this);
        role = this.getIntent().getIntExtra("Role", -1);
    }

    /**
     * Builds the initial query: six wish statuses, the optional role, the applied sort, archived
     * items only, and a first page of start 0 and count 25.
     */
    private void setDefaultRequestAttribute() {
        List<WishStatus> statuses = userWishParameter.getWishStatuses();
        statuses.add(WishStatus.Draft);
        statuses.add(WishStatus.Created);
        statuses.add(WishStatus.Cancelled);
        statuses.add(WishStatus.PartialApproved);
        statuses.add(WishStatus.Approved);
        statuses.add(WishStatus.Rejected);

        List<WishParticipantRole> wishRoles = userWishParameter.getWishRoles();

        // -1 is the default from initData meaning "no Role extra"; any other int is converted with
        // WishParticipantRole.valueOf and added as the only role from this screen.
        if (-1 != role) {
            wishRoles.add(WishParticipantRole.valueOf(role));
        }

        userWishParameter.setWishSort(mFilterSelectedWishSort);
        userWishParameter.setIsArchived(true);
        userWishParameter.setStart(0);
        userWishParameter.setCount(WWFavoritesActivity.PAGER_COUNT);
    }

    /**
     * Binds the filter bar and list; mode BOTH enables both pull-down reload and pull-up paging
     * until a short page turns paging off.
     */
    private void initView() {
        typeFilter = (TextView) this.findViewById(R.id.mm_type_filter);
        userFilter = (TextView) this.findViewById(R.id.mm_user_filter);
        timeFilter = (TextView) this.findViewById(R.id.mm_time_filter);
        searchBtn = (ImageView) this.findViewById(R.id.mm_search_btn);
        mListView = (PullToRefreshListView) this.findViewById(R.id.ww_favorites_listView);
        mAdapter = new WWFavoritesAdapter(this);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setAdapter(mAdapter);

        // Empty-list placeholder that the list view shows or hides by itself depending on the
        // adapter count; it starts hidden.
        View emptyView = View.inflate(this, R.layout.empty_list_item, null);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        mListView.setEmptyView(emptyView);
    }

    private void addObserver() {
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_REFRESH_FAVORITES_WISH_LOG, refreshFavoritesWishLog);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_FAVORITES_WISH_LOG_MARK_READ, favoritesWishLogMarkRead);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_FAVORITES_STATUS_UPDATE, favoritesWishStatusUpdated);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_FILTER_DATA, wishSearchfilterData);
    }

    /**
     * Pull-down reloads from offset 0 (REGET), while pull-up asks for the next page starting at
     * the current adapter count (LOAD_MORE).
     */
    private void setListeners() {
        responseToTypeFilter();
        responseToUserFilter();
        responseToTimeFilter();
        responseToSearch();
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(GetDataType.REGET);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(GetDataType.LOAD_MORE);
            }

        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row may have its swipe actions open; closing it first means the row is
                // shown closed when the user returns.
                if (view instanceof SwipeLayout) {
                    SwipeLayout layout = (SwipeLayout) view;
                    layout.close();
                }
                // The wish is read through the adapter the list view reports, so the click
                // position maps to the right row if the list adds header rows.
                UserWish wish = (UserWish) parent.getAdapter().getItem(position);

                Intent intent = new Intent(WWFavoritesActivity.this, WWLogActivity.class);
                intent.putExtra("UserWish", wish);

                // The edited wish comes back through the REQUEST_CODE_WISHLOG_ACTIVITY branch of
                // onActivityResult.
                startActivityForResult(intent, WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY);
            }
        });
        // The restore button in a swiped row unarchives that wish, that is, calls
        // updateArchiveStatus with false.
        mAdapter.setOnSwipeLayoutListener(new WWFavoritesAdapter.OnSwipeLayoutListener() {
            @Override
            public void onRestoreButtonClicked(int position, UserWish userWish) {
                // Utils.isFastDoubleClick drops rapid repeat taps; every click handler in this
                // screen uses the same guard.
                if (!Utils.isFastDoubleClick())
                    updateArchiveStatus(userWish, false);
            }
        });
    }

    private void responseToTimeFilter() {
        timeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick())
                    showTimeFilter();
            }
        });
    }

    private void responseToUserFilter() {
        userFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick())
                    goToPickUserActivity();
            }
        });
    }

    private void responseToTypeFilter() {
        typeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches the templates, and the request callback opens the dialog;
                // later taps open it straight away with the cached list.
                if (!Utils.isFastDoubleClick())
                    if (null == wishTemplates || wishTemplates.isEmpty())
                        requestGetWishTemplateGroups();
                    else
                        showTypeFilter();
            }
        });
    }

    /**
     * Opens a single-select user picker; the chosen DirectoryUser returns under the "user" extra
     * with REQUEST_CODE_SELECT_USER.
     */
    public void goToPickUserActivity() {
        Intent intent = new Intent(this, PickFriendsActivity.class);
        intent.putExtra("isSingleSelected", true);
        intent.putExtra("AddLogo", R.drawable.menu_itask_back_selector);
        intent.putExtra("Merge", true);
        this.startActivityForResult(intent, WWConstDef.REQUEST_CODE_SELECT_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled; the super call runs in every case.
        if (resultCode == Activity.RESULT_OK && null != data) {
            if (requestCode == WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY) {
                UserWish userWish = data.getParcelableExtra("UserWish");
                // The returned wish is applied only if it has a non-empty id and a non-zero
                // timestamp and the list is loaded; the first row with the same id takes the new
                // wish, and its unread count is cleared.
                if (!Guid.isNullOrEmpty(userWish.getWish().getId()) && userWish.getWish().getTimestamp().getTime() != 0 && null != userWishes) {
                    for (UserWish existingUserWish : userWishes) {
                        if (existingUserWish.getWish().getId().equals(userWish.getWish().getId())) {
                            existingUserWish.setWish(userWish.getWish());
                            existingUserWish.setUnreadLogCount(0);
                            mAdapter.setData(userWishes);
                            break;
                        }
                    }
                }
            } else if (requestCode == WWConstDef.REQUEST_CODE_SELECT_USER) {
                // The picked user replaces any earlier applicant filter, becomes the filter label,
                // and the list reloads from offset 0.
                DirectoryUser user = (DirectoryUser) data.getExtras().get("user");
                mApplicantUserIds.clear();
                mApplicantUserIds.add(user.id);
                userFilter.setText(user.name);
                requestData(GetDataType.REGET);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirmation dialog built from the given string resource ids; its positive button restores
     * the wish, and both the opening and the button are guarded against double taps.
     */
    private void showDialog(final UserWish userWish, int mId, int mPositiveId, int mNegativeId) {
        if (!Utils.isFastDoubleClick())
            DialogUtility.showPositiveNegativeAlertDialog(mActivity, mId, mPositiveId, mNegativeId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!Utils.isFastDoubleClick())
                                updateArchiveStatus(userWish, false);
                        }
                    }
            );
    }

    /**
     * Sends the new archive flag for one wish. On result code 0 it shows a success toast, takes
     * the wish out of the adapter's rows and records it in fallbackData; any other code only shows
     * the failure toast.
     */
    private void updateArchiveStatus(final UserWish userWish, boolean isArchived){

        UpdateArchiveStatus updateArchiveStatus = new UpdateArchiveStatus(mUserId, userWish.getWish().getId(), isArchived);

        WishingWellApplication.getWishingWellEngine()
                .invokeAsync(updateArchiveStatus, 3, true
                        , new HttpEngineHandleStatusCallBack(
                        this,
                        HttpEngineHandleStatusCallBack.RequestType.Operation,
                        true){
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem invokeItem,boolean isCache) {
                        HttpInvokeItem.HttpInvokeItemStandardOutput result =
                                (HttpInvokeItem.HttpInvokeItemStandardOutput)invokeItem.getResultObject();
                        if(result.code == 0){
                            Toast.makeText(WWFavoritesActivity.this,
                                    WWFavoritesActivity.this.getString(R.string.result_code_wishwell_fallback_success),
                                    Toast.LENGTH_SHORT).show();
                            // Only a wish still present in the loaded list is moved. It is marked
                            // unarchived before it is added to fallbackData, so the caller
                            // receives it in its restored state.
                            if( userWishes.contains(userWish)){
                                mAdapter.getData().remove(userWish);
                                userWish.setIsArchived(false);
                                fallbackData.add(userWish);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(WWFavoritesActivity.this,
                                    WWFavoritesActivity.this.getString(R.string.result_code_wishwell_fallback_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem invokeItem,boolean isCache){

                    }
                });

    }

    /**
     * The search icon opens the archive search history screen.
     */
    private void responseToSearch() {
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick())
                    startWWArchiveSearchHistoryActivity(userWishes);
            }

        });
    }

    //返回按钮监听事件
    private void responseToBack(AbTitleBar mAbTitleBar) {
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick())
                    WWFavoritesActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Only the role travels in the intent; the search screen and this activity then exchange
     * keywords and results through NotificationCenter.
     */
    private void startWWArchiveSearchHistoryActivity(ArrayList<UserWish> userWishes) {
        Intent intent = new Intent(mActivity, WWArchiveSearchHistoryActivity.class);
        intent.putExtra("Role", role);
        startActivity(intent);
    }

    /**
     * Sets the paging offset from the fetch kind and passes invokeAsync a request type of 3 for
     * REGET and 4 otherwise. FIRST_GET keeps the start of 0 from setDefaultRequestAttribute, REGET
     * resets it to 0, and LOAD_MORE uses the number of rows shown, so with 25 rows loaded the next
     * page starts at 25.
     */
    private void requestData(final GetDataType getDataType) {
        int type = 4;
        switch (getDataType) {
            case FIRST_GET:
                type = 4;
                break;
            case REGET:
                type = 3;
                userWishParameter.setStart(0);
                break;
            case LOAD_MORE:
                type = 4;
                userWishParameter.setStart(mAdapter.getCount());
                break;
        }

        // The request is built from the shared parameter and both filter lists at call time, so
        // any filter changed just before the call already applies.
        GetParticipatedWishes getParticipatedWishes = new GetParticipatedWishes(mUserId, userWishParameter, mApplicantUserIds, mWishTemplateIds);
        WishingWellApplication.getWishingWellEngine()
                .invokeAsync(getParticipatedWishes, type, true, new HttpEngineHandleStatusCallBack(
                                this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                            @Override
                            public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                                GetParticipatedWishes.Result result = ((GetParticipatedWishes) invokeItem).getOutput();
                                ArrayList<UserWish> list = (ArrayList<UserWish>) result.userWishes;
                                // Page-fullness check: 25 items keep both pull directions. Null or
                                // any other size, for example 10, ends paging, and a LOAD_MORE
                                // that hits this case also shows a "no more data" toast.
                                if (list == null || list.size() != PAGER_COUNT) {
                                    mListView.onRefreshComplete();
                                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                    if (getDataType == GetDataType.LOAD_MORE) {
                                        Toast.makeText(WWFavoritesActivity.this, R.string.no_load_more_data, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    mListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                                // FIRST_GET also dismisses the loading view; FIRST_GET and REGET
                                // replace the loaded rows, even with null, while LOAD_MORE appends
                                // to them or adopts the page when nothing was loaded yet.
                                if (getDataType == GetDataType.FIRST_GET) {
                                    LoadingView.dismiss();
                                    userWishes = list;
                                    mAdapter.setData(userWishes);
                                } else if (getDataType == GetDataType.REGET){
                                    userWishes = list;
                                    mAdapter.setData(userWishes);
                                } else if (getDataType == GetDataType.LOAD_MORE) {
                                    if (null == userWishes)
                                        userWishes = list;
                                    else if (null != list)
                                        userWishes.addAll(list);
                                    mAdapter.setData(userWishes);
                                }
                                mListView.onRefreshComplete();
                                // Re-posts the last keyword under the filter tag; this activity's
                                // own wishSearchfilterData observer receives it and filters the
                                // refreshed rows again.
                                NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_FILTER_DATA, keyWord);
                            }

                            @Override
                            public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache) {
                                // On a failed first load, the cache flag decides between showing
                                // and dismissing the loading view; a failed REGET only stops the
                                // pull indicator.
                                if (getDataType == GetDataType.FIRST_GET)
                                    if (isCache)
                                        LoadingView.show(mActivity, mActivity);
                                    else
                                        LoadingView.dismiss();
                                else if (getDataType == GetDataType.REGET)
                                    mListView.onRefreshComplete();
                            }
                        }
                );

    }

    /**
     * Builds the type picker with index 0 as the "all types" entry and index i+1 for template i,
     * and preselects the applied template. For example, with three templates and the second
     * applied, the values run 0 to 3 and 2 is preselected.
     */
    private void showTypeFilter() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_select_layout);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.blue));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.wish_filter_type_title));

        String propertyArray[] = new String[wishTemplates.size() + 1];
        propertyArray[0] = getString(R.string.wish_filter_type);
        int selectIndex = 0;
        for (int i = 0; i < wishTemplates.size(); i++) {
            WishTemplateBean wishTemplateBean = wishTemplates.get(i);
            propertyArray[i + 1] = wishTemplateBean.getWishTemplate().getName();
            if (null != currentWishTemplateBean && currentWishTemplateBean.getWishTemplate().getId().equals(wishTemplateBean.getWishTemplate().getId()))
                selectIndex = i + 1;
        }
        // The pending choice starts as the preselected entry, so confirming without scrolling
        // counts as no change.
        newWishTemplateBean = selectIndex == 0 ? null : wishTemplates.get(selectIndex - 1);
        np.setDisplayedValues(propertyArray);
        // NumberPicker ranges are inclusive, so the maximum is the last array index.
        np.setMaxValue(propertyArray.length - 1);
        np.setMinValue(0);

        np.setValue(selectIndex);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        //不让滚动
        np.setWrapSelectorWheel(false);

        // Each scroll maps the picker value back to a template: 0 gives null for all types, and n
        // gives wishTemplates entry n-1.
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 0)
                    newWishTemplateBean = null;
                else
                    newWishTemplateBean = wishTemplates.get(newVal - 1);
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change test by template id: two nulls mean no change, exactly one null means a
                // change, and otherwise the ids are compared.
                boolean isChange;
                if (null == currentWishTemplateBean && newWishTemplateBean == null) {
                    isChange = false;
                } else if (currentWishTemplateBean == null || newWishTemplateBean == null) {
                    isChange = true;
                } else if (currentWishTemplateBean.getWishTemplate().getId().equals(newWishTemplateBean.getWishTemplate().getId())) {
                    isChange = false;
                } else {
                    isChange = true;
                }

                // A change replaces the template filter with zero or one id, updates the label and
                // reloads from offset 0; the dialog is dismissed either way.
                if (isChange) {
                    currentWishTemplateBean = newWishTemplateBean;
                    if (null == currentWishTemplateBean) {
                        mWishTemplateIds.clear();
                        typeFilter.setText(R.string.wish_filter_type);
                    } else {
                        mWishTemplateIds.clear();
                        mWishTemplateIds.add(currentWishTemplateBean.getWishTemplate().getId());
                        typeFilter.setText(currentWishTemplateBean.getWishTemplate().getName());
                    }
                    requestData(GetDataType.REGET);
                }
                dialog.dismiss();
            }
        });

        // The divider is tinted and the bottom-sheet layout applied before the dialog is shown.
        setNumberPickerLineColor(np, R.color.blue);
        setDialogLayout(dialog);
        dialog.show();
    }

    /**
     * Sort picker in which indices 0, 1 and 2 stand for created, timestamp and closed time
     * descending, matching the order of wish_time_archived_array; any other applied sort
     * preselects index 0.
     */
    private void showTimeFilter() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_select_layout);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.blue));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.dc_sort_title));

        final String propertyArray[];
        propertyArray = this.getResources().getStringArray(R.array.wish_time_archived_array);

        int selectIndex = 0;
        // The pending sort starts as the applied one, so confirming without scrolling sends no
        // request.
        newFilterSelectedWishSort = mFilterSelectedWishSort;
        switch (mFilterSelectedWishSort) {
            case CreatedTimeDescending:
                selectIndex = 0;
                break;
            case TimestampDescending:
                selectIndex = 1;
                break;
            case ClosedTimeDescending:
                selectIndex = 2;
                break;
            default:
                break;
        }

        np.setDisplayedValues(propertyArray);
        np.setMaxValue(propertyArray.length - 1);
        np.setMinValue(0);

        np.setValue(selectIndex);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        //不让滚动
        np.setWrapSelectorWheel(false);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 0: {
                        newFilterSelectedWishSort = WishSort.CreatedTimeDescending;
                        break;
                    }
                    case 1: {
                        newFilterSelectedWishSort = WishSort.TimestampDescending;
                        break;
                    }
                    case 2: {
                        newFilterSelectedWishSort = WishSort.ClosedTimeDescending;
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A different enum constant means a real change: it is written into the request,
                // the label is taken from the same array index, and the list reloads from offset
                // 0.
                if (newFilterSelectedWishSort != mFilterSelectedWishSort) {
                    mFilterSelectedWishSort = newFilterSelectedWishSort;
                    userWishParameter.setWishSort(mFilterSelectedWishSort);

                    switch (mFilterSelectedWishSort) {
                        case CreatedTimeDescending:
                            timeFilter.setText(propertyArray[0]);
                            break;
                        case TimestampDescending:
                            timeFilter.setText(propertyArray[1]);
                            break;
                        case ClosedTimeDescending:
                            timeFilter.setText(propertyArray[2]);
                            break;
                        default:
                            break;
                    }
                    requestData(GetDataType.REGET);
                }
                dialog.dismiss();
            }
        });

        setNumberPickerLineColor(np, R.color.blue);
        setDialogLayout(dialog);
        dialog.show();
    }

    /**
     * Uses reflection to swap NumberPicker's private mSelectionDivider drawable for a solid color.
     * It stops at the first match; if the field is absent nothing changes, and failures are only
     * printed.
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
                break;
            }
        }
    }

    /**
     * Anchors the dialog at the bottom of the screen at full width and content height, with the
     * decor padding removed so it reaches both screen edges.
     */
    private void setDialogLayout(Dialog dialog) {
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
    }

    /**
     * Template groups are requested only when the engine exists; the shared callBack field handles
     * the response.
     */
    private void requestGetWishTemplateGroups() {

        WishTemplateGroupInvokeItem invokeItem = new WishTemplateGroupInvokeItem();

        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(invokeItem, 1, true, callBack);
        }
    }

    /**
     * On success it stores the templates, then opens the type dialog and closes the loading view;
     * on failure the cache flag chooses between showing and dismissing the loading view.
     */
    private HttpEngineHandleStatusCallBack callBack = new HttpEngineHandleStatusCallBack(
            mActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
        public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache) {
            wishTemplates = ((WishTemplateGroupInvokeItem) invokeItem).getOutput();
            showTypeFilter();
            LoadingView.dismiss();
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache) {
            if (isCache)
                LoadingView.show(mActivity, mActivity);
            else
                LoadingView.dismiss();
        }
    };

    /**
     * A refresh notification reloads the list from offset 0 with the current filters.
     */
    private Observer refreshFavoritesWishLog = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            requestData(GetDataType.REGET);
        }
    };

    /**
     * The notification data is a wish id; the first loaded row with that id gets its unread count
     * set to 0, and the adapter redraws.
     */
    private Observer favoritesWishLogMarkRead = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Guid wishId = (Guid) data;
            for (UserWish userWish : userWishes) {
                if (userWish.getWish().getId().equals(wishId)) {
                    userWish.setUnreadLogCount(0);
                    break;
                }
            }
            if (null != mAdapter)
                mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Filters the loaded rows by keyword, ignoring non-String data and returning when nothing is
     * loaded. Matching is case-insensitive on the Title and BriefContent of the brief JSON and on
     * the wish content, so "trip" matches a title "Team Trip". Rows with empty brief JSON are
     * skipped, and the match list is posted under the search-result tag after each parsed row. An
     * empty keyword is stored but posts nothing.
     */
    private Observer wishSearchfilterData = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof String) {
                if (userWishes == null) {
                    return;
                }
                keyWord = (String) data;
                if (!TextUtils.isEmpty(keyWord)) {
                    ArrayList<UserWish> filterData = new ArrayList<UserWish>();
                    if (userWishes != null && !TextUtils.isEmpty(keyWord)) {
                        for (UserWish userWish : userWishes) {
                                Wish wish = userWish.getWish();
                            if (TextUtils.isEmpty(wish.getBriefInformationJson())) {
                                continue;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(wish.getBriefInformationJson());
                                String title = jsonObject.optString("Title");
                                String briefContent = jsonObject.optString("BriefContent");

                                if (title.toLowerCase().contains(keyWord.toLowerCase())
                                        || briefContent.toLowerCase().contains(keyWord.toLowerCase())
                                        || wish.getContent().toLowerCase().contains(keyWord.toLowerCase())) {
                                    filterData.add(userWish);
                                }
                                NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_RESULT, filterData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }
    };
    /**
     * The data is an updated UserWish; its status is copied onto the first loaded row with the
     * same id, and the adapter redraws.
     */
    private Observer favoritesWishStatusUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

            UserWish updatedWish = (UserWish) data;
            Guid wishId = updatedWish.getWish().getId();

            for (UserWish userWish : userWishes) {
                if (userWish.getWish().getId().equals(wishId)) {
                    userWish.getWish().setStatus(updatedWish.getWish().getStatus());
                    break;
                }
            }
            if (null != mAdapter)
                mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Always finishes with RESULT_OK and the restored wishes, an empty list if none were restored,
     * without calling the super implementation.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("UserWishes", fallbackData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The four observers are unregistered here, so NotificationCenter no longer calls into this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeObserver();
    }

    private void removeObserver() {
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_REFRESH_FAVORITES_WISH_LOG, refreshFavoritesWishLog);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_FAVORITES_WISH_LOG_MARK_READ, favoritesWishLogMarkRead);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_FAVORITES_STATUS_UPDATE, favoritesWishStatusUpdated);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_ARCHIVE_SEARCH_FILTER_DATA, wishSearchfilterData);
    }
}
