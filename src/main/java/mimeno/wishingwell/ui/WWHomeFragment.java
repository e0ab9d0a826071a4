package mimeno.wishingwell.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.wishingwell.invokeitems.BatchArchiveStatus;
import mimeno.wishingwell.invokeitems.GetParticipatedWishCounts;
import mimeno.wishingwell.invokeitems.GetParticipatedWishes;
import mimeno.wishingwell.invokeitems.UpdateArchiveStatus;
import mimeno.wishingwell.invokeitems.WishTemplateGroupInvokeItem;
import mimeno.wishingwell.invokeitems.WishTemplateInvokeItem;
import mimeno.wishingwell.model.ParticipatedWishCount;
import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.UserWishParameter;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishSort;
import mimeno.wishingwell.model.WishStatus;
import mimeno.wishingwell.model.WishTemplate;
import mimeno.wishingwell.model.WishTemplateBean;
import mimeno.wishingwell.ui.adapter.ApplyTypeGridAdapter;
import mimeno.wishingwell.ui.adapter.UserFilterAdapter;
import mimeno.wishingwell.ui.adapter.WWHomeAdapter;
import mimeno.wishingwell.ui.search.WWSearchHistoryActivity;
import mimeno.wishingwell.ui.utils.ComparatorTime;
import mimeno.wishingwell.ui.utils.WWConstDef;
import mimeno.wishingwell.ui.utils.WWNotificationCenter;
import mimeno.wishingwell.ui.utils.WishFilterStatus;
import mimeno.wishingwell.ui.widget.MyGridView;
import mimeno.wishingwell.ui.widget.SegmentButtonViewGroup;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.AtPickUserActivity;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.UnreadRadioButton;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class WWHomeFragment extends BOFragment implements WWNotificationCenter.NotificationCenterDelegate {
    private View view;
    private Activity _hostActivity;
    private PullToRefreshListView homeListView;
    private Guid mUserId;
    private List<WishTemplate> list = new ArrayList<WishTemplate>();

    private UserWishParameter userWishParameter = new UserWishParameter();
    private WishParticipantRole currentRole = WishParticipantRole.Applicant;

    private ArrayList<UserWish> mAllData = new ArrayList<>();
    private ArrayList<UserWish> mAppliedData = new ArrayList<>();
    private ArrayList<UserWish> mApprovedData = new ArrayList<>();
    private ArrayList<UserWish> mAtmeData = new ArrayList<>();

    private Guid mFilterSelectedUserId = Guid.empty;
    private WishSort mFilterSelectedWishSort = WishSort.CreatedTimeDescending;

    private WishSort newFilterSelectedWishSort = WishSort.CreatedTimeDescending;
    
    private TextView typeFilter;
    private TextView userFilter;
    private TextView timeFilter;
    private TextView favorCountView;
    private ImageView favorUnreadCount;
    private LinearLayout favorArchiveAll;

    private LinearLayout filterView;

    private MyGridView myGridView;

    private PopupWindow window;
    private int archiveCount = 0;
    private boolean alreadyAddEmptyView = false;
    private WWHomeAdapter adapter;

    private final int AT_PICK_ACTIVITY_CODE = 0x75;

    private List<ParticipatedWishCount> participatedWishCounts;

    private UnreadRadioButton applicantTabView;
    private UnreadRadioButton approverTabView;
    private UnreadRadioButton observerTabView;

    private WishTemplateBean currentWishTemplateBean;
    private WishTemplateBean newWishTemplateBean;
    private ArrayList<WishTemplateBean> wishTemplates;

    private PopupWindow mPopupWindow;
    private UserFilterAdapter userFilterAdapter;
    private ApplyTypeGridAdapter applyTypeGridAdapter;
    private String keyWord;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        mUserId = DirectoryConfiguration.getUserId(_hostActivity);
        // Each id added here has a matching removeObserver in onDetach. Any new observer needs
        // both, or a detached fragment would go on receiving updates.
        NotificationCenter.getInstance().addObserver(8286, didSocketMessageReceived);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_LOG_MARK_READ, wishLogMarkRead);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, WishStatusUpdated);
        NotificationCenter.getInstance().addObserver(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_FILTER_DATA, wishSearchfilterData);

        WWNotificationCenter.getInstance().addObserver(this, WWNotificationCenter.recreateWish);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(8286, didSocketMessageReceived);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_STATUS_UPDATED, WishStatusUpdated);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_LOG_MARK_READ, wishLogMarkRead);
        NotificationCenter.getInstance().removeObserver(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_FILTER_DATA, wishSearchfilterData);

        WWNotificationCenter.getInstance().removeObserver(this, WWNotificationCenter.recreateWish);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initActionBarView();
        // The guide page opens only when preferences exist and have not marked the wishing well
        // guide as shown.
        if (CollaborationHeart.getUserPreferencesMap(_hostActivity) != null && !CollaborationHeart.getUserPreferencesMap(_hostActivity).getBoolean("userGuideWishingWell")) {
            Intent newIntent = new Intent(_hostActivity, GuidePageActivity.class);
            newIntent.putExtra("GuideType", "userGuideWishingWell");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }

        return inflater.inflate(R.layout.layout_ww_home_activity, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListeners(view);
        // The first load uses invokeType 4, while pull-to-refresh and server pushes use 3.
        requestData(4);
    }

    private void initViews(View view) {
        filterView = (LinearLayout) view.findViewById(R.id.filter_view);
        typeFilter = (TextView) view.findViewById(R.id.mm_type_filter);
        userFilter = (TextView) view.findViewById(R.id.mm_user_filter);
        timeFilter = (TextView) view.findViewById(R.id.mm_time_filter);
        filterView.setVisibility(View.GONE);
        userFilterAdapter = new UserFilterAdapter(_hostActivity);

        homeListView = (PullToRefreshListView) view.findViewById(R.id.ww_home_listView);
        homeListView.getRefreshableView().setDividerHeight(0);
        adapter = new WWHomeAdapter(_hostActivity);
        adapter.setMode(Attributes.Mode.Single);
        homeListView.setAdapter(adapter);

        setDefaultRequestAttribute();
        favorCountView = (TextView) view.findViewById(R.id.ww_favorites_count_view);
        favorUnreadCount = (ImageView) view.findViewById(R.id.ww_favorites_unread);
        favorArchiveAll = (LinearLayout) view.findViewById(R.id.ww_archive_all);
        homeListView.setRefreshing();
    }

    private void setListeners(View view) {
        responseToTypeFilter();
        responseToUserFilter();
        responseToTimeFilter();
        responseToFavorites(view);
        responseToListView();
        responseToSearchWish(view);
        responseToAddArchive();
        responseToArchiveAll();
        setOnRefreshListener();
    }

    private void responseToArchiveAll() {
        favorArchiveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtility.showPositiveNegativeAlertDialog(_hostActivity, R.string.ww_home_list_item_dialog_message_archive_all, R.string.ww_home_list_item_dialog_archive_positive, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards against a quick double tap sending a second request.
                        if (!Utils.isFastDoubleClick()) {
                            ArchiveAllWish();
                        }
                    }
                });
            }
        });
    }

    private void responseToAddArchive() {
        adapter.setOnSwipeLayoutListener(new WWHomeAdapter.OnSwipeLayoutListener() {
            @Override
            public void onAddToArchiveClicked(int position, final UserWish userWish) {
                if (!Utils.isFastDoubleClick()) {
                    updateArchiveStatus(userWish, true);
                }
            }
        });
    }

    private void showFileDialog(final UserWish userWish) {
        DialogUtility.showPositiveNegativeAlertDialog(_hostActivity, R.string.ww_home_list_item_dialog_message_archive, R.string.ww_home_list_item_dialog_archive_positive, R.string.ww_home_list_item_dialog_archive_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!Utils.isFastDoubleClick()) {
                    updateArchiveStatus(userWish, true);
                }
            }
        });
    }

    private void responseToListView() {
        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    if (view instanceof SwipeLayout) {
                        SwipeLayout layout = ((SwipeLayout) view);
                        layout.close();
                    }
                    UserWish wish = (UserWish) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(_hostActivity, WWLogActivity.class);
                    intent.putExtra("UserWish", wish);
                    startActivityForResult(intent, WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY);
                }
            }
        });
    }

    private void setOnRefreshListener() {
        homeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(3);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    private void responseToFavorites(View view) {
        view.findViewById(R.id.ww_favorites_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    // Opening favorites while the dot is visible marks archived logs as read for
                    // the current role, by storing the newest archived log time as that role's
                    // last read time.
                    if (favorUnreadCount.getVisibility() == View.VISIBLE && participatedWishCounts != null) {
                        for (ParticipatedWishCount wishCount : participatedWishCounts) {
                            if (wishCount.role == currentRole) {
                                switch (currentRole) {
                                    case Applicant:
                                        DirectoryConfiguration.setApplicantArchiveLastUnreadTime(_hostActivity, wishCount.archivedLastLogCreatedTime);
                                        break;
                                    case Approver:
                                        DirectoryConfiguration.setApproverArchiveLastUnreadTime(_hostActivity, wishCount.archivedLastLogCreatedTime);
                                        break;
                                    case Observer:
                                        DirectoryConfiguration.setObserverArchiveLastUnreadTime(_hostActivity, wishCount.archivedLastLogCreatedTime);
                                        break;
                                }
                            }
                        }
                        favorUnreadCount.setVisibility(View.GONE);
                    }
                    Intent intent = new Intent(_hostActivity, WWFavoritesActivity.class);
                    // The role is sent as its int form so the favorites page lists only archives
                    // for the tab that is currently selected.
                    intent.putExtra("Role", currentRole.toInt());
                    startActivityForResult(intent, WWConstDef.REQUEST_CODE_ARCHIVE_PAGE_BACK);
                }
            }
        });
    }

    private void responseToSearchWish(View view) {
        view.findViewById(R.id.mm_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    startWWSearchHistoryActivity(mAllData);
                }
            }
        });
    }

    private void responseToTimeFilter() {
        timeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    showTimeFilter();
                }
            }
        });
    }

    private void responseToUserFilter() {
        userFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    displayWishUserFilter();
                }
            }
        });
    }

    private void responseToTypeFilter() {
        typeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    if (wishTemplates == null || wishTemplates.isEmpty()) {
                        requestGetWishTemplateGroups();
                    } else {
                        showTypeFilter();
                    }
                }
            }
        });
    }

    /**
     * Passing null archives every wish of the current role in a single request. On success the
     * whole list is reloaded rather than changed in place.
     */
    private void ArchiveAllWish() {
        BatchArchiveStatus batchArchiveStatus = new BatchArchiveStatus(mUserId, null, currentRole);
        WishingWellApplication.getWishingWellEngine().invokeAsync(batchArchiveStatus, 3, true, new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                BatchArchiveStatus.Result result = (BatchArchiveStatus.Result) item.getResultObject();
                if (result.code == 0) {
                    requestData(3);
                } else {
                    Toast.makeText(_hostActivity, getString(R.string.result_code_wishwell_participants_updatestatus_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

            }
        });

    }

    private void showTypeFilter() {
        final Dialog dialog = new Dialog(_hostActivity, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_select_layout);

        NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.blue));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.wish_filter_type_title));
        // Slot 0 is the "all types" entry, so template i is shown at i + 1. For example, 3
        // templates give 4 entries with maximum value 3, and choosing value 2 picks
        // wishTemplates.get(1).
        String[] propertyArray = new String[wishTemplates.size() + 1];
        propertyArray[0] = getString(R.string.wish_filter_type);
        int selectIndex = 0;

        for (int i = 0; i < wishTemplates.size(); i++) {
            WishTemplateBean wishTemplateBean = wishTemplates.get(i);
            propertyArray[i + 1] = wishTemplateBean.getWishTemplate().getName();

            // Templates are matched by id rather than by object, so the current choice is still
            // found after the template list is fetched again.
            if (currentWishTemplateBean != null && currentWishTemplateBean.getWishTemplate().getId().equals(wishTemplateBean.getWishTemplate().getId())) {
                selectIndex = i + 1;
            }
        }
        newWishTemplateBean = selectIndex == 0 ? null : wishTemplates.get(selectIndex - 1);

        np.setDisplayedValues(propertyArray);
        np.setMaxValue(propertyArray.length - 1);
        np.setMinValue(0);
        np.setValue(selectIndex);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setWrapSelectorWheel(false);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newWishTemplateBean changes only when the wheel moves. If the user confirms
                // without scrolling, it keeps the value set when this dialog opened.
                if (newVal == 0) {
                    newWishTemplateBean = null;
                } else {
                    newWishTemplateBean = wishTemplates.get(newVal - 1);
                }
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChange;
                // A change means one side is null and the other is not, or both are set with
                // different template ids. Confirming with no change just closes the dialog.
                if(currentWishTemplateBean == null && newWishTemplateBean == null){
                    isChange = false;
                }else if(currentWishTemplateBean != null && newWishTemplateBean != null){
                    if(currentWishTemplateBean.getWishTemplate().getId().equals(newWishTemplateBean.getWishTemplate().getId())){
                        isChange = false;
                    }else {
                        isChange = true;
                    }
                }else{
                    isChange = true;
                }

                if(isChange){
                    currentWishTemplateBean = newWishTemplateBean;

                    if(currentWishTemplateBean == null){
                        typeFilter.setText(getString(R.string.wish_filter_type));
                    }else{
                        typeFilter.setText(currentWishTemplateBean.getWishTemplate().getName());
                    }
                    // Only the template filter changed, so mAllData is split again without
                    // resorting it.
                    separateUserWishes();
                    setAdapterData();
                }

                dialog.dismiss();
            }
        });

        setNumberPickerLineColor(np, R.color.blue);
        setDialogLayout(dialog);
        dialog.show();
    }

    /**
     * NumberPicker has no public setter for its divider, so reflection replaces the private
     * mSelectionDivider field with a solid color drawable. If the field is missing, nothing
     * changes and the picker keeps its default line.
     */
    private void setNumberPickerLineColor(NumberPicker np, int color){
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
     * Docks the dialog to the bottom at full width, and removes the decor padding so it reaches
     * the screen edges.
     */
    private void setDialogLayout(Dialog dialog){
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
    }

    private void requestGetWishTemplateGroups(){
        WishTemplateGroupInvokeItem invokeItem = new WishTemplateGroupInvokeItem();
        HttpEngine httpEngine = WishingWellApplication.getWishingWellEngine();
        if (httpEngine != null) {
            httpEngine.invokeAsync(invokeItem, 1, true, callBack);
        }
    }

    /**
     * This field is set up while the fragment is being constructed, before onAttach assigns
     * _hostActivity, so the callback gets the value _hostActivity holds at that time.
     */
    private HttpEngineHandleStatusCallBack callBack = new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
        @Override
        public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
            // Caches the template groups so later taps on the type filter open the picker without
            // another request.
            WishTemplateGroupInvokeItem templateGroupInvokeItem = (WishTemplateGroupInvokeItem) item;
            wishTemplates = templateGroupInvokeItem.getOutput();
            showTypeFilter();
            LoadingView.dismiss();
        }

        @Override
        public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
            if (isCache) {
                LoadingView.show(_hostActivity, _hostActivity);
            } else {
                LoadingView.dismiss();
            }
        }
    };

    /**
     * On success the wish is removed from every role list it is in and from mAllData, and the
     * archive count for the current role goes up by one. A failed request leaves the lists
     * unchanged.
     */
    private void updateArchiveStatus(final UserWish userWish, boolean isArchived) {
        UpdateArchiveStatus updateArchiveStatus = new UpdateArchiveStatus(mUserId, userWish.getWish().getId(), isArchived);
        WishingWellApplication.getWishingWellEngine().invokeAsync(updateArchiveStatus, 3, true, new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
            @Override
            public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject();

                if (output.code == 0) {
                    Toast.makeText(_hostActivity, getString(R.string.result_code_wishwell_archive_success), Toast.LENGTH_SHORT).show();
                    if (mAppliedData.contains(userWish)) {
                        mAppliedData.remove(userWish);
                        mAllData.remove(userWish);
                    }
                    if(mApprovedData.contains(userWish)){
                        mApprovedData.remove(userWish);
                        mAllData.remove(userWish);
                    }
                    if(mAtmeData.contains(userWish)){
                        mAtmeData.remove(userWish);
                        mAllData.remove(userWish);
                    }
                   // Unread totals are recomputed from mAllData after the removal, so the archived
                   // wish stops counting toward the tab dots.
                   getUnreadCount();
                   setAdapterData();
                    increaseArchiveCount(currentRole);
                } else {
                    Toast.makeText(_hostActivity, getString(R.string.result_code_wishwell_archive_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {

            }
        });
    }

    /**
     * Counts are requested with the same status set as the list and with archived set to true,
     * giving one ParticipatedWishCount per role.
     */
    private void loadArchiveCount() {
        GetParticipatedWishCounts getParticipatedWishCounts = new GetParticipatedWishCounts(mUserId, userWishParameter.getWishStatuses(), true);
        WishingWellApplication.getWishingWellEngine().invokeAsync(getParticipatedWishCounts, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                // A null favorCountView means the views have not been built yet, so the result is
                // dropped.
                if (favorCountView != null) {
                    GetParticipatedWishCounts.Result result = ((GetParticipatedWishCounts) item).getOutput();
                    if (0 == result.code) {
                        participatedWishCounts = result.participatedWishCounts;
                        setArchiveCount(currentRole);
                    } else {
                        favorCountView.setText(getString(R.string.ww_archive_title, 0));
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                if (isAdded()) {
                    String countText = getString(R.string.ww_archive_title, 0);
                    favorCountView.setText(String.valueOf(countText));
                }
            }
        });
    }

    /**
     * Shows the archive count for the given role. The unread dot appears only when that role's
     * newest archived log is later than the time stored the last time the favorites page was
     * opened for that role.
     */
    private void setArchiveCount(WishParticipantRole role) {
        if (favorCountView == null || favorUnreadCount == null || participatedWishCounts == null) {
            return;
        }

        for (int i = 0; i < participatedWishCounts.size(); i++) {
            ParticipatedWishCount participatedWishCount = participatedWishCounts.get(i);
            if (participatedWishCount.role == role) {
                if (isAdded()) {
                    String countText = getString(R.string.ww_archive_title, participatedWishCount.archivedCount);
                    favorCountView.setText(countText);
                    switch (role) {
                        case Applicant:
                            if (participatedWishCount.archivedLastLogCreatedTime.after(DirectoryConfiguration.getApplicantArchiveLastUnreadTime(_hostActivity))) {
                                favorUnreadCount.setVisibility(View.VISIBLE);
                            } else {
                                favorUnreadCount.setVisibility(View.GONE);
                            }
                            break;
                        case Approver:
                            if (participatedWishCount.archivedLastLogCreatedTime.after(DirectoryConfiguration.getApproverArchiveLastUnreadTime(_hostActivity))) {
                                favorUnreadCount.setVisibility(View.VISIBLE);
                            } else {
                                favorUnreadCount.setVisibility(View.GONE);
                            }
                            break;
                        case Observer:
                            if (participatedWishCount.archivedLastLogCreatedTime.after(DirectoryConfiguration.getObserverArchiveLastUnreadTime(_hostActivity))) {
                                favorUnreadCount.setVisibility(View.VISIBLE);
                            } else {
                                favorUnreadCount.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * These adjustments change the cached counts locally without a request, then redraw them. A
     * role with no entry is left as it is.
     */
    private void decreaseArchiveCount(WishParticipantRole role) {
        if (favorCountView == null || participatedWishCounts == null) {
            return;
        }

        for (int i = 0; i < participatedWishCounts.size(); i++) {
            ParticipatedWishCount participatedWishCount = participatedWishCounts.get(i);
            if (participatedWishCount.role == role) {
                participatedWishCount.archivedCount--;
                break;
            }
        }

        setArchiveCount(role);
    }

    private void decreaseArchiveCount(WishParticipantRole role, int num) {
        if (favorCountView == null || participatedWishCounts == null) {
            return;
        }

        for (int i = 0; i < participatedWishCounts.size(); i++) {
            ParticipatedWishCount participatedWishCount = participatedWishCounts.get(i);
            if (participatedWishCount.role == role) {
                participatedWishCount.archivedCount -= num;
                break;
            }
        }

        setArchiveCount(role);
    }

    private void increaseArchiveCount(WishParticipantRole role) {
        if (favorCountView == null || participatedWishCounts == null) {
            return;
        }

        for (int i = 0; i < participatedWishCounts.size(); i++) {
            ParticipatedWishCount participatedWishCount = participatedWishCounts.get(i);
            if (participatedWishCount.role == role) {
                participatedWishCount.archivedCount++;
                break;
            }
        }

        setArchiveCount(role);
    }

    private void startWWSearchHistoryActivity(ArrayList<UserWish> userWishList) {
        Intent intent = new Intent(_hostActivity, WWSearchHistoryActivity.class);
        startActivity(intent);
    }

    private void getWishTemplate(View imageView, boolean isShowPopWindow) {
        WishTemplateInvokeItem invokeItem = new WishTemplateInvokeItem();
        HttpEngine wishingWellEngine = WishingWellApplication.getWishingWellEngine();
        if (wishingWellEngine != null) {
            wishingWellEngine.invokeAsync(invokeItem, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    list.clear();
                    list = ((WishTemplateInvokeItem) item).getOutput();
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    if (!isCache) {
                        Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void setNoDataView() {
        if (!alreadyAddEmptyView) {
            alreadyAddEmptyView = true;
            View emptyView = View.inflate(_hostActivity, R.layout.empty_list_item, null);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            homeListView.setEmptyView(emptyView);
        }
    }

    /**
     * The request covers every listed status and all three roles, but only wishes that are not
     * archived. Archived wishes are counted separately by loadArchiveCount.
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
        wishRoles.add(WishParticipantRole.Applicant);
        wishRoles.add(WishParticipantRole.Approver);
        wishRoles.add(WishParticipantRole.Observer);

        // The server is asked for DueTimeAscending, but every response is sorted again on the
        // client by mFilterSelectedWishSort.
        userWishParameter.setWishSort(WishSort.DueTimeAscending);
        userWishParameter.setIsArchived(false);
    }

    private void showTimeFilter() {
        final Dialog dialog = new Dialog(_hostActivity, R.style.dialog_fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sort_select_layout);

        NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        Button commitBtn = (Button) dialog.findViewById(R.id.commitBtn);
        commitBtn.setTextColor(getResources().getColor(R.color.blue));
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(getString(R.string.dc_sort_title));
        newFilterSelectedWishSort = mFilterSelectedWishSort;
        final String[] propertyArray = getResources().getStringArray(R.array.wish_time_array);
        int selectIndex = 0;
        // Picker index 0 is CreatedTimeDescending and index 1 is UpdateTimeDescending, matching
        // the order of R.array.wish_time_array. Any other sort opens the picker at index 0.
        switch (mFilterSelectedWishSort) {
            case CreatedTimeDescending:
                selectIndex = 0;
                break;
            case UpdateTimeDescending:
                selectIndex = 1;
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
        np.setWrapSelectorWheel(false);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 0:
                        newFilterSelectedWishSort = WishSort.CreatedTimeDescending;
                        break;
                    case 1:
                        newFilterSelectedWishSort = WishSort.UpdateTimeDescending;
                        break;
                    default:
                        break;
                }
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comparison is by enum identity, so confirming the sort already in use does not
                // resort the list. The list is resorted in place before being split so that every
                // role list keeps the new order.
                if (newFilterSelectedWishSort != mFilterSelectedWishSort) {
                    mFilterSelectedWishSort = newFilterSelectedWishSort;

                    switch (mFilterSelectedWishSort) {
                        case CreatedTimeDescending:
                            timeFilter.setText(propertyArray[0]);
                            break;
                        case UpdateTimeDescending:
                            timeFilter.setText(propertyArray[1]);
                            break;
                        default:
                            break;
                    }
                    filterUserWishesBySortType(mFilterSelectedWishSort);
                    separateUserWishes();
                    setAdapterData();
                }
                dialog.dismiss();
            }
        });

        setNumberPickerLineColor(np, R.color.blue);
        setDialogLayout(dialog);

        dialog.show();
    }

    private void displayWishUserFilter() {
        ArrayList<Guid> userIds = getFilterUsers();
        Intent intent = new Intent(_hostActivity, AtPickUserActivity.class);
        intent.putExtra("UserIds", userIds);
        intent.putExtra("CheckType", AtPickUserActivity.CheckType.SINGLE);
        intent.putExtra("AtFromModule", PickFriendsType.toInt(PickFriendsType.WISHWELL));
        intent.putExtra("TitleName", getString(R.string.ww_applicant));
        startActivityForResult(intent, AT_PICK_ACTIVITY_CODE);
        _hostActivity.overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
    }

    /**
     * Every list load also refreshes the archive counts. invokeType is passed straight to the
     * engine: 4 for the first load and 3 for a pull-down or a change from the server.
     */
    private void requestData(int invokeType) {
        loadArchiveCount();
        GetParticipatedWishes getParticipatedWishes = new GetParticipatedWishes(mUserId, userWishParameter);
        HttpEngine wishingWellEngine = WishingWellApplication.getWishingWellEngine();
        if (wishingWellEngine != null) {
            wishingWellEngine.invokeAsync(getParticipatedWishes, invokeType, true, new HttpEngineHandleStatusCallBack(_hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    GetParticipatedWishes.Result result = ((GetParticipatedWishes) item).getOutput();
                    // Replaces mAllData with the list from the response. The list is then sorted
                    // by the current sort and split, so the sort chosen by the user survives a
                    // reload.
                    mAllData = (ArrayList<UserWish>) result.userWishes;
                    filterView.setVisibility(View.VISIBLE);
                    filterUserWishesBySortType(mFilterSelectedWishSort);
                    separateUserWishes();
                    setAdapterData();
                    LoadingView.dismiss();
                    homeListView.onRefreshComplete();
                    // The empty view is attached only once. Later loads reuse it through
                    // alreadyAddEmptyView.
                    setNoDataView();
                    //刷新搜索返回的数据
                    NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_FILTER_DATA, keyWord);
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    // A failure on the cached pass keeps the loading indicator up while the
                    // network request is still pending. Only a failure from the network ends the
                    // refresh and shows the empty state.
                    if (isCache) {
                        LoadingView.show(_hostActivity, _hostActivity);
                    } else {
                        filterView.setVisibility(View.VISIBLE);
                        LoadingView.dismiss();
                        homeListView.onRefreshComplete();
                        setNoDataView();
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void initActionBarView() {
        super.initActionBarView();
        AbTitleBar mAbTitleBar = ((BaseActivity) _hostActivity).getTitleBar();
        mAbTitleBar.setVisibility(View.VISIBLE);
        setActionBarFromApplication(mAbTitleBar);
        mAbTitleBar.clearTitleView();

        LinearLayout titleLayout = mAbTitleBar.getTitleTextLayout();
        titleLayout.removeAllViews();
        View rootView = View.inflate(_hostActivity, R.layout.layout_mm_title_bar, null);
        titleLayout.addView(rootView);

        final SegmentButtonViewGroup segmentButton = (SegmentButtonViewGroup) rootView.findViewById(R.id.mm_segment_btn);
        applicantTabView = (UnreadRadioButton) rootView.findViewById(R.id.ww_applicant_seg_item);
        approverTabView = (UnreadRadioButton) rootView.findViewById(R.id.ww_approver_seg_item);
        observerTabView = (UnreadRadioButton) rootView.findViewById(R.id.ww_observer_seg_item);

        segmentButton.changeButtonsImages();
        segmentButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing tabs re-reads the archive count for the new role and shows that role's
                // list from data already loaded, with no new request.
                if (group == segmentButton) {
                    if (checkedId == R.id.ww_applicant_seg_item) {
                        currentRole = WishParticipantRole.Applicant;
                    } else if (checkedId == R.id.ww_approver_seg_item) {
                        currentRole = WishParticipantRole.Approver;
                    } else if (checkedId == R.id.ww_observer_seg_item) {
                        currentRole = WishParticipantRole.Observer;
                    }
                    setArchiveCount(currentRole);
                    separateUserWishes();
                    setAdapterData();
                }
            }
        });

        ImageView imageView = new ImageView(_hostActivity);
        imageView.setBackgroundResource(R.drawable.btn_ww_add_selector);
        mAbTitleBar.clearRightView();
        mAbTitleBar.addRightView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(_hostActivity, WWCategoryActivity.class);
                    startActivityForResult(intent,WWConstDef.REQUEST_CODE_SWITCH_TO_CREATE_APPLY);
                }
            }
        });

        // Runs while the view is being created, so mAllData is usually still empty and the tab
        // dots start hidden.
        getUnreadCount();
    }

    private void setActionBarFromApplication(AbTitleBar abTitleBar) {
        try {
            ModuleMainFragmentTitleParams moduleApplication = (WishingWellApplication.getApplicationInstance(_hostActivity));
            if (moduleApplication != null) {
                String title = moduleApplication.title;
                abTitleBar.setTitleText(title);
                abTitleBar.setBackgroundDrawable(getResources().getDrawable(moduleApplication.actionBarBackgroundResourceId));

                int iconResource = moduleApplication.actionBarIconResourceId;
                int iconActionBarResource = moduleApplication.actionBarResourceId;
                // iconResource only decides whether a logo is set; the value actually applied is
                // actionBarResourceId.
                if (iconResource != 0) {
                    abTitleBar.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A newly created wish is added to mAllData, then the list is resorted and split so the
        // new wish lands in its sorted place in each role list it belongs to.
        if (requestCode == WWConstDef.REQUEST_CODE_SWITCH_TO_CREATE_APPLY && resultCode == WWConstDef.RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra(WWConstDef.BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY);
                if (bundle != null) {
                    Wish wish = bundle.getParcelable(WWConstDef.GET_WISH_FROM_APPLY_ACTIVITY);
                    if (wish != null) {
                        UserWish userWish = new UserWish(wish);
                        mAllData.add(userWish);
                        filterUserWishesBySortType(mFilterSelectedWishSort);
                        separateUserWishes();
                        setAdapterData();
                    }
                }
            }
        } else if(requestCode == WWConstDef.REQUEST_CODE_ARCHIVE_PAGE_BACK && resultCode == Activity.RESULT_OK){
            if(data != null){
                ArrayList<UserWish> wishes = data.getParcelableArrayListExtra("UserWishes");
                if(wishes != null && !wishes.isEmpty()){
                    mAllData.addAll(wishes);
                    Collections.sort(mAllData, new ComparatorTime());
                    separateUserWishes();
                    setAdapterData();
                    decreaseArchiveCount(currentRole,wishes.size());
                }
            }
        } else if(requestCode == WWConstDef.REQUEST_CODE_WISHLOG_ACTIVITY && resultCode == Activity.RESULT_OK){
            if(data != null){
                UserWish userWish = data.getParcelableExtra("UserWish");
                // The edited wish is copied back only when it has a real id and a non-zero
                // timestamp; other returned data is ignored. It is matched by id, and only the
                // first match is updated.
                if(!Guid.isNullOrEmpty(userWish.getWish().getId()) && userWish.getWish().getTimestamp().getTime() != 0){
                    if(mAllData != null){
                        for(int i = 0;i < mAllData.size();i ++){
                            UserWish listedWish = mAllData.get(i);
                            if(listedWish.getWish().getId().equals(userWish.getWish().getId())){
                                listedWish.setWish(userWish.getWish());
                                setAdapterData();
                                break;
                            }
                        }
                    }
                }
            }
        } else if (requestCode == AT_PICK_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                DirectoryUser chooseUser = (DirectoryUser) data.getSerializableExtra("User");
                if (chooseUser != null) {
                    // An empty id from the picker means "all users", so the filter is cleared only
                    // if one was set before.
                    if (Guid.isNullOrEmpty(chooseUser.id)) {
                        if (!Guid.isNullOrEmpty(mFilterSelectedUserId)) {
                            filterUserWishesByUserId(Guid.empty);
                            userFilter.setText(getString(R.string.wish_filter_all_user));
                        }
                    } else {
                        // A null selection and a different user both reapply the filter. Picking
                        // the user already selected changes nothing.
                        if (mFilterSelectedUserId == null) {
                            filterUserWishesByUserId(chooseUser.id);
                            userFilter.setText(chooseUser.name);
                        } else if (!mFilterSelectedUserId.equals(chooseUser.id)) {
                            filterUserWishesByUserId(chooseUser.id);
                            userFilter.setText(chooseUser.name);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the three per-role lists from mAllData in two passes. The first pass keeps only
     * wishes matching the selected template and, when a user filter is set, whose Applicant
     * participant has that user id. The second pass files each kept wish under the current user's
     * role. A wish with no participants is always dropped. mAllData must already be in display
     * order, since both passes preserve it.
     */
    private void separateUserWishes() {
        mAppliedData.clear();
        mApprovedData.clear();
        mAtmeData.clear();

        ArrayList<UserWish> filterAllData = new ArrayList<>();

        for (UserWish userWish : mAllData) {
            if(currentWishTemplateBean != null){
                if(!currentWishTemplateBean.getWishTemplate().getId().equals(userWish.getWish().getTemplateId())){
                    continue;
                }
            }

            List<WishParticipant> participants = userWish.getWish().getParticipants();
            if (participants == null || participants.isEmpty()) {
                continue;
            }

            // With no user filter, the first participant is enough to keep the wish, so the loop
            // breaks at once. With a filter, every participant is checked until an Applicant with
            // the selected id is found.
            for (WishParticipant participant : participants) {
                if (!Guid.isNullOrEmpty(mFilterSelectedUserId) && participant.getRole() == WishParticipantRole.Applicant && participant.getUserId().equals(mFilterSelectedUserId)) {
                    filterAllData.add(userWish);
                    break;
                } else {
                    if (Guid.isNullOrEmpty(mFilterSelectedUserId)) {
                        filterAllData.add(userWish);
                        break;
                    }
                }
            }
        }
        // These totals come only from wishes that passed the template and user filters, so the tab
        // dots shown after filtering can differ from the ones getUnreadCount shows.
        long unreadCountApplied = 0;
        long unreadCountApproved = 0;
        long unreadCountAtme = 0;
        for (UserWish userWish : filterAllData) {
            List<WishParticipant> participants = userWish.getWish().getParticipants();
            if (participants == null || participants.isEmpty()) {
                continue;
            }

            // There is no break here, so a user listed under two roles on the same wish puts it in
            // both lists. That user's unread log count is added once per matching role.
            for (WishParticipant participant : participants) {
                if (participant.getUserId().equals(mUserId)) {
                    if(participant.getRole() == WishParticipantRole.Applicant){
                        mAppliedData.add(userWish);
                        unreadCountApplied += userWish.getUnreadLogCount();
                    }else if(participant.getRole() == WishParticipantRole.Approver){
                        mApprovedData.add(userWish);
                        unreadCountApproved += userWish.getUnreadLogCount();
                    }else if(participant.getRole() == WishParticipantRole.Observer){
                        mAtmeData.add(userWish);
                        unreadCountAtme += userWish.getUnreadLogCount();
                    }
                }
            }
        }
        updateUnreadView(unreadCountApplied,unreadCountApproved,unreadCountAtme);
    }

    /**
     * Same per-role unread sums as separateUserWishes, but over all of mAllData with no template
     * or user filter. It leaves the per-role lists unchanged and only updates the dots and the
     * posted total.
     */
    private void getUnreadCount(){
        long unreadCountApplied = 0;
        long unreadCountApproved = 0;
        long unreadCountAtme = 0;
        for (UserWish userWish : mAllData) {
            List<WishParticipant> participants = userWish.getWish().getParticipants();
            if (participants == null || participants.isEmpty()) {
                continue;
            }

            for (WishParticipant participant : participants) {
                if (participant.getUserId().equals(mUserId)) {
                    if(participant.getRole() == WishParticipantRole.Applicant){
                        unreadCountApplied += userWish.getUnreadLogCount();
                    }else if(participant.getRole() == WishParticipantRole.Approver){
                        unreadCountApproved += userWish.getUnreadLogCount();
                    }else if(participant.getRole() == WishParticipantRole.Observer){
                        unreadCountAtme += userWish.getUnreadLogCount();
                    }
                }
            }
        }
        updateUnreadView(unreadCountApplied,unreadCountApproved,unreadCountAtme);
    }

    /**
     * Each tab dot shows only whether its count is above zero; the exact numbers go out only as
     * the capped total under notification id 1010.
     */
    private void updateUnreadView(long unreadCountApplied,long unreadCountApproved,long unreadCountAtme){
        long maxUnreadCount = 999;
        if(unreadCountApplied > 0){
            applicantTabView.showUnreadView();
        }else{
            applicantTabView.hideUnreadView();
        }

        if(unreadCountApproved > 0){
            approverTabView.showUnreadView();
        }else {
            approverTabView.hideUnreadView();
        }

        if(unreadCountAtme > 0){
            observerTabView.showUnreadView();
        }else{
            observerTabView.hideUnreadView();
        }

        // Caps the posted total at 999. For example, unread counts of 600, 500 and 10 add up to
        // 1110, so 999 is posted. Totals of 999 or less pass through unchanged.
        long totalUnreadCount = unreadCountApplied + unreadCountApproved + unreadCountAtme <= maxUnreadCount ? unreadCountApplied + unreadCountApproved + unreadCountAtme : maxUnreadCount;
        NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_UNREAD_UPDATED, totalUnreadCount);//向小红点发送未读消息数
    }

    /**
     * Shows the per-role list that matches currentRole. Open swipe rows are closed first so that
     * no row stays open over a different item once the data changes.
     */
    private void setAdapterData() {
        ArrayList<UserWish> reuseData = null;
        switch (currentRole) {
            case Applicant:
                reuseData = mAppliedData;
                break;
            case Approver:
                reuseData = mApprovedData;
                break;
            case Observer:
                reuseData = mAtmeData;
                break;
            default:
                break;
        }
        adapter.closeAllItems();
        adapter.setData(reuseData);
    }

    /**
     * Collects each distinct Applicant id in mAllData, in first-seen order, as the choices for the
     * user filter.
     */
    private ArrayList<Guid> getFilterUsers() {
        ArrayList<Guid> filterUsers = new ArrayList<>();
        if (mAllData != null) {
            for (UserWish userWish : mAllData) {
                for (WishParticipant participant : userWish.getWish().getParticipants()) {
                    if (participant.getRole() == WishParticipantRole.Applicant && !filterUsers.contains(participant.getUserId())) {
                        filterUsers.add(participant.getUserId());
                    }
                }
            }
        }
        return filterUsers;
    }

    private void filterUserWishesByUserId(Guid userId) {
        mFilterSelectedUserId = userId;
        separateUserWishes();
        setAdapterData();
    }

    private void filterUserWishesByWishStatus(WishFilterStatus status) {
        separateUserWishes();
        setAdapterData();
    }

    /**
     * Sorts mAllData in place, newest first. Sorts other than the two time sorts leave the order
     * unchanged.
     */
    private void filterUserWishesBySortType(WishSort sort) {
        if (sort == WishSort.CreatedTimeDescending) {
            Collections.sort(mAllData, new CreateTimeSortRule());
        } else if (sort == WishSort.UpdateTimeDescending) {
            Collections.sort(mAllData, new UpdateTimeSortRule());
        }
    }

    private Observer wishLogMarkRead = new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
            // Only the first wish with a matching id has its unread count reset. The totals are
            // then recomputed from mAllData without refiltering.
            Guid wishId = (Guid) arg;
            for (UserWish userWish : mAllData) {
                if (userWish.getWish().getId().equals(wishId)) {
                    userWish.setUnreadLogCount(0);
                    break;
                }
            }
            Logger.warning("wishLogMarkRead", "wishLogMarkRead");
            getUnreadCount();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private Observer WishStatusUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            UserWish updatedWish = (UserWish) o;
            Guid wishId = updatedWish.getWish().getId();
            for (UserWish userWish : mAllData) {
                if (userWish.getWish().getId().equals(wishId)) {
                    userWish.getWish().setStatus(updatedWish.getWish().getStatus());
                    userWish.getWish().setParticipants(updatedWish.getWish().getParticipants());
                    // After a status change pushed from elsewhere, the cached participated-wishes
                    // response for the current parameters is cleared, so the next cached read
                    // cannot bring back the old status.
                    GetParticipatedWishes getParticipatedWishes = new GetParticipatedWishes(mUserId, userWishParameter);
                    WishingWellApplication.clearWishListCache(getParticipatedWishes.getCacheKey(WishingWellApplication.getWishingWellEngine().getRootUrl()));
                    break;
                }
            }
            // The updated wish may now belong to different roles, so the list is resorted and
            // split again.
            filterUserWishesBySortType(mFilterSelectedWishSort);
            separateUserWishes();
            setAdapterData();
        }
    };

    private Observer didSocketMessageReceived = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            requestData(3);
        }
    };

    /**
     * 按关键字过滤已加载的数据
     */
    private Observer wishSearchfilterData = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof String) {
                if (mAllData == null) {
                    return;
                }

                keyWord = (String) data;

                // An empty keyword is still stored in keyWord but posts no result.
                if (!TextUtils.isEmpty(keyWord)) {
                    ArrayList<UserWish> filterData = new ArrayList<>();
                    if (mAllData != null && !TextUtils.isEmpty(keyWord)) {
                        for (int i = 0; i < mAllData.size(); i++) {
                            UserWish userWish = mAllData.get(i);
                            Wish wish = userWish.getWish();
                            // Wishes without brief information JSON can never match, even when
                            // their content contains the keyword.
                            if (!TextUtils.isEmpty(wish.getBriefInformationJson())) {
                                try {
                                    JSONObject jsonObject = new JSONObject(wish.getBriefInformationJson());
                                    String title = jsonObject.optString("Title");
                                    String briefContent = jsonObject.optString("BriefContent");
                                    // Matching is a case-insensitive substring test on the title,
                                    // the brief content or the wish content.
                                    if (title.toLowerCase().contains(keyWord.toLowerCase())
                                            || briefContent.toLowerCase().contains(keyWord.toLowerCase())
                                            || wish.getContent().toLowerCase().contains(keyWord.toLowerCase())) {
                                        filterData.add(userWish);
                                    }

                                    // Results are posted under 1016 after each wish that has brief
                                    // information JSON, so listeners get the growing list several
                                    // times during one search.
                                    NotificationCenter.getInstance().postNotification(WWConstDef.NOTIFICATION_TAG_WISH_SEARCH_RESULT, filterData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Sorts by created time in descending order by comparing wish2 to wish1. Created times are
     * assumed to be present.
     */
    private class CreateTimeSortRule implements Comparator<UserWish> {
        @Override
        public int compare(UserWish wish1, UserWish wish2) {
            Date wish1Date = wish1.getWish().getCreatedTime();
            Date wish2Date = wish2.getWish().getCreatedTime();
            return wish2Date.compareTo(wish1Date);
        }
    }

    /**
     * Sorts by timestamp in descending order, so the most recently updated wish comes first.
     */
    private class UpdateTimeSortRule implements Comparator<UserWish> {
        @Override
        public int compare(UserWish wish1, UserWish wish2) {
            Date wish1Date = wish1.getWish().getTimestamp();
            Date wish2Date = wish2.getWish().getTimestamp();
            return wish2Date.compareTo(wish1Date);
        }
    }

    /**
     * Handles recreateWish the same way a successful create result is handled: the wish in the
     * Intent bundle is added, resorted and split.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args[0] is expected to be an Intent; any other value makes the cast fail.
        Intent data = (Intent) args[0];
        Bundle bundle = data.getBundleExtra(WWConstDef.BUNDLE_KEY_FROM_CREATE_APPLY_ACTIVITY);
        if (bundle != null) {
            Wish wish = bundle.getParcelable(WWConstDef.GET_WISH_FROM_APPLY_ACTIVITY);
            if (wish != null) {
                UserWish userWish = new UserWish(wish);
                mAllData.add(userWish);
                filterUserWishesBySortType(mFilterSelectedWishSort);
                separateUserWishes();
                setAdapterData();
            }
        }
    }
}
