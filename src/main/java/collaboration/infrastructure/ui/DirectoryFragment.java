/*
 * Drives a three-tab contacts screen: directory colleagues, the phone's contacts kept in a local
 * database and synced against the server, and external users. Pages are built in the order of the
 * segment indices, and onSegmentControlClick both turns the pager and starts loading for the
 * personal and external tabs. Asynchronous HttpEngine callbacks fill the adapters, the
 * search-count hints and the empty-state views. They also keep the last lists for keyword searches
 * that other screens request through NotificationCenter. Observers registered in onAttach and
 * removed in onDetach trigger reloads and unread dots, and a title-bar menu opens external-user
 * search and ShareSDK invitations.
 */
package collaboration.infrastructure.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.Utils.PermissionUtils;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.entity.PreferencesMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalCorporation;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.invokeitems.ExternalUser.GetUserExternalUsersItem;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.GetUserCorporationSummary;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.sort.UserSortRule;
import collaboration.infrastructure.ui.adapter.ExternalUserAdapter;
import collaboration.infrastructure.ui.adapter.FirstCharacterIndexUserAdapter;
import collaboration.infrastructure.ui.adapter.FrequentContactsAdapter;
import collaboration.infrastructure.ui.adapter.PersonalUsersListAdapter;
import collaboration.infrastructure.ui.adapter.TabAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.AbViewUtil;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.contacts.SyncContactsManager;
import collaboration.infrastructure.ui.contacts.SyncContactsStatusManager;
import collaboration.infrastructure.ui.contacts.db.dao.ContactDao;
import collaboration.infrastructure.ui.contacts.db.dao.DaoMaster;
import collaboration.infrastructure.ui.contacts.db.dao.DaoSession;
import collaboration.infrastructure.ui.contacts.db.model.Contact;
import collaboration.infrastructure.ui.contacts.entity.SystemContact;
import collaboration.infrastructure.ui.externaluser.ExternalUserDetailActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserSearchExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserVerifyActivity;
import collaboration.infrastructure.ui.search.directoryuser.DirectoryUserSearchHistoryActivity;
import collaboration.infrastructure.ui.search.externaluser.ExternalUserSearchHistoryActivity;
import collaboration.infrastructure.ui.search.nativeuser.NativeUserSearchHistoryActivity;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.LogWriteInDiscUtil;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;
import collaboration.infrastructure.ui.view.PinnedHeaderPullToRefreshListView;
import collaboration.infrastructure.ui.view.SimulationNumberProgressBar;
import collaboration.infrastructure.ui.view.segementcontrol.SegmentControl;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.FragmentPermissionHelper;
import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a BaseActivity, because its title bar is cast and borrowed for the
 * segment control and the popup menu. The fragment is its own segment click listener, so one
 * callback drives both the pager and the per-tab loading.
 */
public class DirectoryFragment extends BOFragment implements SegmentControl.OnSegmentControlClickListener {
    /**
     * Request code for EditDepartmentActivity; onActivityResult does not branch on the request
     * code, only on the result code.
     */
    private int EDIT_DEPARTMENT=1000;
    /**
     * Segment and pager indices. They match the order in which initView adds pages to _pageViews:
     * colleagues first, personal contacts second, external users third.
     */
    private static final int COLLEAGUE_USERS = 0;
    private static final int PERSONAL_USERS = 1;

    private static final int EXTERNAL_USERS = 2;
    private static final int EMAIL_TEXT = 1;
    private static final int SOCIAL_TEXT = 2;
    private static final int MESSAGE_TEXT = 3;
    /**
     * Set in onAttach and used throughout as the Context, for resources and as the BaseActivity
     * whose title bar is reused.
     */
    private android.app.Activity _hostActivity;
    private View contactImportLoading;
    private LayoutInflater _inflater;
    /**
     * Pages in pager order; TabAdapter is built from this list in initAdapter, and onDestroy drops
     * the reference.
     */
    private ArrayList<View> _pageViews = new ArrayList<View>();
    private CustomViewPager _viewPager;
    private PersonalUsersListAdapter personalUsersListAdapter;
    private PinnedHeaderPullToRefreshListView personalUsersList;
    private View personalUsersListView;
    private View contactsNoDataView;
    private View contactsNoPermissionView;
    /**
     * Contacts currently shown on the personal tab; observerUpdateIsInvited edits entries in
     * place, and a pull-to-refresh sets it back to null before reloading.
     */
    private ArrayList<Contact> personalContactsList = null;

    private SegmentControl segmentControl;
    /**
     * Name of the disk log file for one contacts load; getContactsData resets it, and the later
     * log calls in the same load pass it back in so they go to the same file.
     */
    public static String LogFileName = null;
    /**
     * Shared status-sync worker; getContactsData reuses it while it reports that it should keep
     * running, and pull-to-refresh stops it and drops the reference.
     */
    private SyncContactsStatusManager syncContactsStatusManager;
    private ExternalUserAdapter externalUserAdapter;
    private PinnedHeaderPullToRefreshListView externalUserListView;

    private TextView externalSearchHintView;
    private TextView nativeUserSearchTv;
    private String nativeUserSearchFormatStr;
    private FragmentPermissionHelper fragmentPermissionHelper;

    private BladeView externalUserBladeView;
    private View noDataView_external;
    private ImageView external_user_unRead;

    // 常用联系人
    private FrequentContactsAdapter _FrequentUserAdapter;
    private FirstCharacterIndexUserAdapter _userAdapter;
    private PinnedHeaderPullToRefreshListView mUserList;
    private SimulationNumberProgressBar simulationNumberProgressBar;
    /**
     * Replaced on each showPopupWindow call; the menu entries dismiss the current popup if it is
     * still showing.
     */
    private PopupWindow mPopupWindow;

    private ImageView switchBtn;
    private CustomDrawView customDrawView;
    private Button buttonEditDepartment;
    private LinearLayout linearLayoutDepartment;
    /**
     * Starts false and becomes true only when the corporation summary call reports IsAdmin.
     */
    private boolean isAdmin;

    /**
     * Contact count handed to the native search screen as the UsersCount extra; it is updated each
     * time a personal list is shown.
     */
    private int searchNativeUsersCount;
    private BladeView mBladeView;
    private boolean haveShowedList = false;
    /**
     * Last colleague list returned by the server; observerSearchDirectoryUser filters it, and the
     * failure paths use its size for the search hint.
     */
    private List<DirectoryUser> searchDirectoryUsers;
    /**
     * Last external-user list returned by the server; observerSearchExternalUser filters it.
     */
    private List<DirectoryExternalUser> searchExternalUsers;
    private TextView colleaguesSearchHintView;

    /**
     * Contacts database objects, opened once in initDbUtils and closed in onDestroy. contactDao is
     * used by pull-to-refresh to wipe stored contacts and by the tab switch to count them.
     */
    private DaoMaster.DevOpenHelper helper;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private ContactDao contactDao;

    // 常用联系人
    private TextView userNoData;

    /**
     * Registered under key 8282: any post reloads the external-user list with invoke type 4, and
     * the payload is ignored.
     */
    private Observer observerRefreshExternalUsers = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            getExternalUsers(4);
        }
    };

    /**
     * Key 8280 toggles the unread marker in the external list header. The payload is cast to
     * Boolean; INVISIBLE rather than GONE keeps the header's space so the layout does not shift.
     */
    private Observer observerUpdateExternalUserUnread = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Boolean isVisible = (Boolean) data;
            if (isVisible) {
                external_user_unRead.setVisibility(View.VISIBLE);
            } else {
                external_user_unRead.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Key 8281 shows or hides the dot on segment 2, the external-users tab. The null check covers
     * posts that arrive after onAttach registers the observer but before onCreateView builds the
     * segment control.
     */
    private Observer observerUpdateExternalUserUnreadTab = new Observer() {
        private static final int ExternalUser = 2;

        @Override
        public void update(Observable observable, Object data) {
            Boolean isVisible = (Boolean) data;
            if (segmentControl != null) {
                segmentControl.setShowDot(ExternalUser, isVisible);
            }
        }
    };

    /**
     * Key 8237 carries a search keyword, and the result goes back out under 8238. Matching is a
     * case-insensitive substring test on title, name, mobile and English name, so the keyword "li"
     * matches a user named "Lily". Without a cached list an empty list is still posted; a payload
     * that is not a String posts nothing.
     */
    private Observer observerSearchDirectoryUser = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof String) {
                List<DirectoryUser> filterUsers = new ArrayList<DirectoryUser>();
                if (searchDirectoryUsers != null) {
                    String keyWord = (String) arg;
                    for (int i = 0; i < searchDirectoryUsers.size(); i++) {
                        DirectoryUser user = searchDirectoryUsers.get(i);
                        if (user.title.toLowerCase().contains(keyWord.toLowerCase())
                                || user.name.toLowerCase().contains(keyWord.toLowerCase())
                                || user.mobile.toLowerCase().contains(keyWord.toLowerCase())
                                || user.englishName.toLowerCase().contains(keyWord.toLowerCase())) {
                            filterUsers.add(user);
                        }
                    }
                }
                NotificationCenter.getInstance().postNotification(8238, filterUsers);
            }
        }
    };

    /**
     * Order matters: the inflater is stored before initActionBarView uses it, the database is
     * opened before any page listener can reach contactDao, and all pages are added to _pageViews
     * before initAdapter hands that list to the pager. The colleague list is requested at once
     * with invoke type 4; the personal and external tabs load when their segment is clicked or on
     * a refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        _inflater = inflater;
        // ShareSDK is initialised with the application context before any share sheet can be
        // opened from this screen.
        ShareSDK.initSDK(CollaborationHeart.getAppContext());
        customDrawView = new CustomDrawView(_hostActivity);
        rootView = _inflater.inflate(R.layout.fragment_directory_main, container, false);
        initActionBarView();
        initDbUtils();
        initView(rootView, _inflater);
        initAdapter();
        renderUserList(4);
        setHasOptionsMenu(false);
        return rootView;
    }

    /**
     * Builds the pages in segment-index order. The external page is inflated here without a
     * parent, and initExternalUser adds it to _pageViews. An offscreen limit of 2 keeps all three
     * pages alive, so switching tabs keeps their lists and scroll positions.
     */
    private void initView(View rootView, LayoutInflater inflater) {
        nativeUserSearchFormatStr = _hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text);
        _viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        _viewPager.setOffscreenPageLimit(2);
        initColleaguesPage();
        initPersonalUsers();
        View externalUsers = inflater.inflate(R.layout.fragment_external_users, null);
        initExternalUser(externalUsers);

    }

    /**
     * TabAdapter is given the filled page list, so this must run after initView.
     */
    private void initAdapter() {
        TabAdapter _tabsAdapter = new TabAdapter(_pageViews);
        _viewPager.setAdapter(_tabsAdapter);
    }

    private AbTitleBar abTitleBar;

    /**
     * Reuses the host activity's shared title bar. The right and title views are cleared first so
     * repeated calls do not stack copies, and then the share icon and the segment control are
     * added.
     */
    @Override
    public void initActionBarView() {
        abTitleBar = ((BaseActivity) _hostActivity).getTitleBar();
        setActionBarFromApplication(abTitleBar);
        View rightView = _inflater.inflate(R.layout.actionbar_iface_list, null);

        abTitleBar.setVisibility(View.VISIBLE);
        abTitleBar.clearRightView();
        abTitleBar.clearTitleView();
        abTitleBar.addRightView(rightView);

        rightView.findViewById(R.id.iface_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap opening two popups.
                if (!AbViewUtil.isFastDoubleClick()) {
                    showPopupWindow();
                }
            }
        });

        RelativeLayout segmentControlRl = (RelativeLayout) _inflater.inflate(
                R.layout.directory_fragment_action_bar_segment_control, null);

        segmentControl = (SegmentControl) segmentControlRl.findViewById(R.id.segment_control);
        segmentControl.setOnSegmentControlClickListener(this);

        // The title text layout is emptied and filled with the segment control, so the segments
        // take the place of the title set by setActionBarFromApplication.
        LinearLayout titleLayout = abTitleBar.getTitleTextLayout();
        titleLayout.removeAllViews();

        LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        titleLayout.addView(segmentControlRl, lp);
    }

    /**
     * Applies the title, background and logo from the module's title params. A null params object
     * leaves the bar as it is, and a missing resource is caught and only printed. The logo is set
     * only when actionBarIconResourceId is nonzero.
     */
    private void setActionBarFromApplication(AbTitleBar abTitleBars) {
        try {
            ModuleMainFragmentTitleParams moduleApplication = DirectoryApplication.getApplicationInstance(_hostActivity);
            if (moduleApplication != null) {
                String title = moduleApplication.title;
                abTitleBars.setTitleText(title);
                abTitleBars.setBackgroundDrawable(getResources().getDrawable(moduleApplication.actionBarBackgroundResourceId));

                int iconResource = moduleApplication.actionBarIconResourceId;
                int iconActionBarResource = moduleApplication.actionBarResourceId;
                if (iconResource != 0) {
                    abTitleBars.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The helper null check turns repeat calls into no-ops; after onDestroy nulls the helper, the
     * next call opens the database again.
     */
    private void initDbUtils() {
        if (helper == null) {
            helper = new DaoMaster.DevOpenHelper(_hostActivity, DirectoryApplication.getSyncedAddressBookDbName(), null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            contactDao = daoSession.getContactDao();
        }
    }

    /**
     * Builds a fresh popup on every call with two wired entries, add external user and invite.
     * Both dismiss the popup before acting.
     */
    private void showPopupWindow() {
        View view = View.inflate(_hostActivity, R.layout.layout_iface_menu, null);
        view.findViewById(R.id.menu_item_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                Intent intent = new Intent(_hostActivity, ExternalUserSearchExternalUserActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.menu_item_invitation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                showSharingDialog(R.menu.invitation_sheet);
            }
        });
        // The share entry and its divider line are hidden, so only the two wired entries show.
        view.findViewById(R.id.menu_item_share).setVisibility(View.GONE);
        view.findViewById(R.id.view_line).setVisibility(View.GONE);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // the popup or the back key dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        // Anchors the popup under the title bar at the right edge. The y offset is the bar's top
        // in the window plus its height: a bar at y 50 that is 96 px tall puts the popup top at
        // 146. The x offset is dp2px(9) from the right edge.
        int[] locations = new int[2];
        ((BaseActivity) _hostActivity).getTitleBar().getLocationInWindow(locations);

        mPopupWindow.showAtLocation(getView(), Gravity.RIGHT | Gravity.TOP, DensityUtils.dp2px(9.0F),
                ((BaseActivity) _hostActivity).getTitleBar().getHeight() + locations[1]);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Prepares everything the sheet items need before showing the sheet: the share callback, the
     * share images written on a background thread, and the corporation name fetch.
     */
    private void showSharingDialog(int menu) {
        initNotificationCallback();
        initImagePath();
        getCorporationName();
        new BottomSheet.Builder(_hostActivity, menu).grid().setListener(bottomSheetListener).show();
    }

    private PlatformActionListener paListener;

    /**
     * Builds the ShareSDK callback that every sheet item attaches. Android 5.0 and later draw
     * small notification icons from their alpha channel only, so those releases get the white
     * icon.
     */
    private void initNotificationCallback() {
        int smallIcon = R.drawable.notification_start;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = R.drawable.notification_start_white;
        }
        paListener = new ShareActionCallback(_hostActivity, smallIcon, getString(R.string.app_name));
    }

    /**
     * Only item selection does work; shown and dismissed events are ignored.
     */
    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {
        @Override
        public void onSheetShown() {
        }

        // Each branch builds platform-specific share params from string resources filled with
        // names from DirectoryConfiguration. The argument order differs: the SMS text takes the
        // corporation name then the user name, while email and WeChat take the user name then the
        // corporation name.
        @Override
        public void onSheetItemSelected(MenuItem item) {
            int i = item.getItemId();
            if (i == R.id.share_message) {
                ShortMessage.ShareParams shortMessage = new ShortMessage.ShareParams();
                shortMessage.title = _hostActivity.getResources().getString(R.string.app_name);

                String textWithLink = _hostActivity.getResources()
                        .getString(R.string.invite_sms_text,
                                DirectoryConfiguration.getCorporationInfoName(_hostActivity),
                                DirectoryConfiguration.getUserInfoName(_hostActivity));

                shortMessage.text = textWithLink;
                Platform shortChat = ShareSDK.getPlatform(_hostActivity, ShortMessage.NAME);
                shortChat.setPlatformActionListener(paListener); // 设置分享事件回调
                shortChat.share(shortMessage);
            } else if (i == R.id.share_email) {
                Email.ShareParams email = new Email.ShareParams();
                email.title = _hostActivity.getResources().getString(R.string.share_conncation_title);
                String textWithLink = _hostActivity.getResources()
                        .getString(R.string.invite_email_text,
                                DirectoryConfiguration.getUserInfoName(_hostActivity),
                                DirectoryConfiguration.getCorporationInfoName(_hostActivity));
                // The email template is HTML; fromHtml followed by toString strips the markup to
                // plain text. The attached image path is whatever initImagePath's thread has
                // written to EMAIL_IMAGE_PATH by the time the item is picked.
                email.text = Html.fromHtml(textWithLink).toString();
                email.imagePath = EMAIL_IMAGE_PATH;
                Platform emailChat = ShareSDK.getPlatform(_hostActivity, Email.NAME);
                emailChat.setPlatformActionListener(paListener); // 设置分享事件回调
                emailChat.share(email);
            } else if (i == R.id.share_wechat) {
                Wechat.ShareParams wsp = new Wechat.ShareParams();
                wsp.title = _hostActivity.getResources().getString(R.string.app_name);
                String textWithLink = _hostActivity.getResources()
                        .getString(R.string.invite_wechat_text,
                                DirectoryConfiguration.getUserInfoName(_hostActivity),
                                DirectoryConfiguration.getCorporationInfoName(_hostActivity));
                wsp.text = textWithLink;
                wsp.url = _hostActivity.getResources().getString(R.string.share_conncation);
                // shareType 1 is passed to the WeChat platform as is, along with the link taken
                // from share_conncation.
                wsp.shareType = 1;

                Platform wpf = ShareSDK.getPlatform(_hostActivity, Wechat.NAME);
                wpf.setPlatformActionListener(paListener); // 设置分享事件回调
                wpf.share(wsp);
            }
        }

        @Override
        public void onSheetDismissed() {
        }
    };

    /**
     * Reloads both server-backed tabs with invoke type 4; the personal tab is left alone because
     * it is read from the phone.
     */
    @Override
    public void refreshFragmentData() {
        renderUserList(4);
        getExternalUsers(4);
    }

    /**
     * Index data for the colleague adapter. handleUserList rebuilds both as new objects rather
     * than clearing them, so an adapter still holding the old ones keeps them until setData hands
     * over the new ones.
     */
    private HashMap<Character, ArrayList<DirectoryUser>> groupedUsers = new HashMap<Character, ArrayList<DirectoryUser>>();
    public ArrayList<Character> indexes = new ArrayList<Character>();
    private Handler handler = new Handler();
    /**
     * Wires a frequent-contacts page: a tap opens the user's detail and a long press offers
     * delete. The page is appended to _pageViews, so its pager index depends on how many pages
     * were added before it.
     */
    private void initFrequentContacts(View inflate) {
        _pageViews.add(inflate);

        final ListView userList = (ListView) inflate.findViewById(R.id.frequent_user_list);
        userNoData = (TextView) inflate.findViewById(R.id.user_no_data);
        userList.setSelector(getResources().getDrawable(R.drawable.gray_list_item_selector));
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FrequentUser user = (FrequentUser) _FrequentUserAdapter.getItem(position);
                // Opening one's own profile uses request code 101, so a RESULT_OK coming back
                // reloads the lists in onActivityResult; other users' profiles are opened without
                // a result.
                if (DirectoryConfiguration.getUserId(_hostActivity).equals(user.id)) {
                    startActivityForResult(CollaborationIntentCenter.createUserDetailIntent(_hostActivity,user.id),101);
                }else {
                    startActivity(CollaborationIntentCenter.createUserDetailIntent(_hostActivity,user.id));
                }

            }
        });

        userList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Copied into a final local so the menu click handler can pass the list position
                // to deleteFrequentUser.
                final int number = position;
                final FrequentUser user = (FrequentUser) _FrequentUserAdapter.getItem(position);
                final Dialog dlg = new Dialog(_hostActivity);
                LayoutInflater li = (LayoutInflater) _hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View dialogView = li.inflate(R.layout.list_dialog, null, false);
                ListView menus = (ListView) dialogView.findViewById(R.id.list_menu);
                menus.setAdapter(new ArrayAdapter<String>(
                        _hostActivity,
                        android.R.layout.simple_list_item_1,
                        new String[]{_hostActivity.getResources().getString(R.string.dialog_delete)}
                ));
                menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                        // The menu has one entry, so index 0 is delete. It removes the user by id
                        // and position and then re-reads the list from FrequentContactsStatistics;
                        // the dialog is dismissed whichever index was picked.
                        switch (menuIndex) {
                            case 0:
                                FrequentContactsStatistics.deleteFrequentUser(user.id,number);
                                renderFrequentUserList();
                                break;
                            default:
                                Logger.error("TalkListFragment", "Unknown menu item. " + menuIndex);
                        }
                        dlg.dismiss();
                    }
                });

                dlg.setTitle(R.string.action_dialog_title);
                dlg.setContentView(dialogView);
                dlg.show();

                return true;
            }
        });

        _FrequentUserAdapter = new FrequentContactsAdapter(_hostActivity);

        userList.setAdapter(_FrequentUserAdapter);
        userList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns true only for ACTION_POINTER_DOWN. A second finger
                // landing on the list is consumed; single-finger touches still pass through.
                return MotionEvent.ACTION_POINTER_DOWN == motionEvent.getAction();
            }
        });


    }
    /**
     * Builds the colleagues page with a list view and an org-tree view, starting on the list. It
     * also asks the server for the user's corporation summary to set isAdmin, and it wires the
     * list/tree switch and the search entry.
     */
    private void initColleaguesPage() {
        View inflate = _inflater.inflate(R.layout.directory_fragment_colleagues_page, null);
        _pageViews.add(inflate);
        colleaguesSearchHintView = (TextView) inflate.findViewById(R.id.colleagues_search_txt);
        buttonEditDepartment = (Button) inflate.findViewById(R.id.buttonEditDepartment);
        linearLayoutDepartment = (LinearLayout) inflate.findViewById(R.id.ll_department);
        final View colleaguesTree = inflate.findViewById(R.id.colleagues_tree);
        colleaguesTree.setVisibility(View.GONE);
        // customDrawView is replaced with the one from the tree layout. notifyDataChanged calls then reach
        // the tree that is shown, not the instance created in onCreateView.
        customDrawView = (CustomDrawView) inflate.findViewById(R.id.colleagues_tree).findViewById(R.id.custom_view);
        final View colleaguesList = inflate.findViewById(R.id.colleagues_list);
        colleaguesList.setVisibility(View.VISIBLE);
        initUserPage(inflate.findViewById(R.id.colleagues_list));
        GetUserCorporationSummary getUserCorporationSummary = new GetUserCorporationSummary(
                DirectoryConfiguration.getCorporationId(_hostActivity),
                LoginConfiguration.getAccountType(_hostActivity),
                LoginConfiguration.getAccountName(_hostActivity)
        );

        HttpEngine directoryEngine = CollaborationHeart.getDirectoryEngineInstance();
        if (directoryEngine != null) {
            // Uses invoke type 3. isAdmin ends true only when the call succeeds with code 0 and a
            // summary whose IsAdmin is set; any other outcome, including no engine at all, leaves
            // it false, and every path dismisses the loading view.
            directoryEngine.invokeAsync(getUserCorporationSummary, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    GetUserCorporationSummary.GetUserCorporationSummaryResult result = ((GetUserCorporationSummary) item).getOutput();
                    if (0 == result.code) {
                        GetUserCorporationSummary.UserCorporationSummary userCorporationSummary = result.userCorporationSummary;
                        if (userCorporationSummary != null) {
                            if (userCorporationSummary.IsAdmin) {
                                isAdmin = true;
                            } else {
                                isAdmin = false;
                            }
                        } else {
                            isAdmin = false;
                        }
                    } else {
                        isAdmin = false;
                    }

                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    isAdmin = false;
                }
            });
        } else {
            LoadingView.dismiss();
            isAdmin = false;
        }


        // Toggles between tree and list. The icon shows the view the next tap switches to: leaving
        // the tree shows the tree icon, and entering it shows the list icon. Each switch sends the
        // matching analytics event.
        switchBtn = (ImageView) inflate.findViewById(R.id.btn_switch);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    boolean isColleaguesTreeVisible;
                    if (colleaguesTree.getVisibility() == View.VISIBLE) {
                        isColleaguesTreeVisible = true;
                    } else {
                        isColleaguesTreeVisible = false;
                    }
                    if (isColleaguesTreeVisible) {
                        switchBtn.setImageResource(R.drawable.btn_colleagues_page_switch_tree_selector);
                        colleaguesTree.setVisibility(View.GONE);
                        colleaguesList.setVisibility(View.VISIBLE);
                        if (isAdmin) {
                            linearLayoutDepartment.setVisibility(View.GONE);
                        } else {
                            linearLayoutDepartment.setVisibility(View.GONE);
                        }
                        MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iFace_Colleague));
                    } else {
                        switchBtn.setImageResource(R.drawable.btn_colleagues_page_list_selector);
                        colleaguesTree.setVisibility(View.VISIBLE);
                        colleaguesList.setVisibility(View.GONE);
                        if (isAdmin) {
                            linearLayoutDepartment.setVisibility(View.GONE);
                        } else {
                            linearLayoutDepartment.setVisibility(View.GONE);
                        }
                        // The edit-department handler is attached again each time the tree is
                        // shown. The activity reports back under EDIT_DEPARTMENT, and any
                        // RESULT_OK triggers the refresh in onActivityResult.
                        buttonEditDepartment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(_hostActivity, EditDepartmentActivity.class);
                                startActivityForResult(intent, EDIT_DEPARTMENT);

                            }
                        });
                        MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iFace_Organization));
                    }
                }
            }
        });

        // Opens the colleague search screen, which asks for matches through the 8237 notification
        // handled above.
        inflate.findViewById(R.id.colleagues_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(_hostActivity, DirectoryUserSearchHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Sets up the colleague list: a pull-down reloads with invoke type 3, a tap opens user detail,
     * and the letter index bar jumps to a section. Pull-up is left empty because the mode only
     * allows pulling from the start.
     */
    private void initUserPage(View view) {
        mUserList = (PinnedHeaderPullToRefreshListView) view.findViewById(R.id.pinnedListView);
        mUserList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mUserList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                renderUserList(3);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header rows, so the header count is subtracted first; with
                // one header, a tap at position 3 becomes flat index 2. When the ListView has
                // headers it wraps the adapter in HeaderViewListAdapter, which is unwrapped here
                // to reach the sectioned adapter.
                int i = position - ((ListView) parent).getHeaderViewsCount();
                PinnedHeaderListSectionedBaseAdapter adapter;
                if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                    HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    adapter = (PinnedHeaderListSectionedBaseAdapter) wrapperAdapter.getWrappedAdapter();
                } else {
                    adapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
                }
                int section = adapter.getSectionForPosition(i);
                int positionInSection = adapter.getPositionInSectionForPosition(i);
                // A value of -1 means the tapped row is a section header, which carries no user.
                if (positionInSection != -1) {
                    Guid userId = ((FirstCharacterIndexUserAdapter) adapter).getItem(section, positionInSection).id;
                    if (DirectoryConfiguration.getUserId(_hostActivity).equals(userId)) {
                        startActivityForResult(CollaborationIntentCenter.createUserDetailIntent(_hostActivity,userId),101);
                    }else {
                        startActivity(CollaborationIntentCenter.createUserDetailIntent(_hostActivity, userId));
                    }

                }
            }
        });
        _userAdapter = new FirstCharacterIndexUserAdapter(_hostActivity);
        _userAdapter.setOnAddColleagueClickListener(new FirstCharacterIndexUserAdapter.OnAddColleagueClickListener() {
            @Override
            public void onAddColleagueClick(View v) {
                showSharingDialog(R.menu.invitation_sheet);
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iFace_Add_Colleague));

            }
        });
        mUserList.setAdapter(_userAdapter);
        // Returning false for every other event keeps scrolling and item clicks working on this
        // list.
        mUserList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return MotionEvent.ACTION_POINTER_DOWN == motionEvent.getAction();
            }
        });
        // A letter tap asks the adapter for the flat position of that section; a negative result
        // means no user starts with that letter, and the list stays where it is.
        mBladeView = (BladeView) view.findViewById(R.id.contacts_index_list);
        mBladeView.setOwnerActivity(_hostActivity);
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (_userAdapter != null) {
                    int position = _userAdapter.getSelection(s);
                    if (position >= 0) {
                        mUserList.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * 原生用户界面的时候
     */
    private void initPersonalUsers() {
        // The code paths keep only one of the list, no-data and no-permission views visible at a
        // time. The import spinner inside the no-data view starts hidden.
        View personalUsersView = _inflater.inflate(R.layout.directory_fragment_personal_users, null);
        _pageViews.add(personalUsersView);

        personalUsersListView = personalUsersView.findViewById(R.id.include_personal_users_list);//原生用户列表
        contactsNoDataView = personalUsersView.findViewById(R.id.include_contacts_no_data);//无 数据界面
        contactsNoPermissionView = personalUsersView.findViewById(R.id.include_no_permission);//无权限视图
        contactImportLoading = contactsNoDataView.findViewById(R.id.contact_import_loading);
        contactImportLoading.setVisibility(View.GONE);
        initPersonalUsersList(personalUsersListView);
        initContactsNoDataView(contactsNoDataView);
        personalUsersListView.findViewById(R.id.native_users_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(_hostActivity, NativeUserSearchHistoryActivity.class);
                    // Passes the current count so the search screen can show it.
                    intent.putExtra("UsersCount", searchNativeUsersCount);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Loads the personal tab; called from the tab switch when stored rows or the synced flag show
     * there is something to load.
     */
    private void initPersonalUsersListData() {
        getContactsData();
    }

    /**
     * Sets up the personal list: the progress bar for the status sync, a pull-down full reload,
     * tap routing by relationship, and the letter index.
     */
    private void initPersonalUsersList(View view) {
        nativeUserSearchTv = (TextView) view.findViewById(R.id.native_user_search_tv);
        simulationNumberProgressBar = (SimulationNumberProgressBar) view.findViewById(R.id.number_progress_bar);
        simulationNumberProgressBar.setVisibility(View.GONE);
        // The listener may fire off the UI thread, hence runOnUiThread. Reaching 100 resets the
        // shared static percent, so a later getContactsData does not show a stale bar.
        simulationNumberProgressBar.setStatusListener(new SimulationNumberProgressBar.StatusListener() {
            @Override
            public void onComplete(int totalProgress) {
                Logger.error("SyncStatusTask", "initPersonalUsersList:totalProgress:" + totalProgress);
                if (totalProgress >= 100) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncContactsStatusManager.alreadySyncStatusPercent = 0;
                            simulationNumberProgressBar.setVisibility(View.GONE);
                        }
                    });

                }
            }
        });
        // The hint starts at a count of zero until a load fills in the real count.
        String searchHint = String.format(nativeUserSearchFormatStr, 0);
        nativeUserSearchTv.setText(searchHint);
        personalUsersList = (PinnedHeaderPullToRefreshListView) view.findViewById(R.id.lv_personal_users);//原生用户列表
        personalUsersList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // A pull-down is a full reload: any running status sync is stopped and discarded, the
        // progress bar is cleared, and every stored contact row is deleted before getContactsData
        // reads the phone again.
        personalUsersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //取消urlconnetion
                if (syncContactsStatusManager != null) {
                    syncContactsStatusManager.stop();
                    syncContactsStatusManager = null;
                    SyncContactsStatusManager.alreadySyncStatusPercent = 0;
                }
                simulationNumberProgressBar.clearTotalProgress();
                simulationNumberProgressBar.setVisibility(View.GONE);
                personalContactsList = null;
                contactDao.deleteAll();
                getContactsData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        personalUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isFastDoubleClick()) {
                    // Taps are debounced, and the position is translated to a section and an
                    // offset as in the colleague list.
                    int i = position - ((ListView) parent).getHeaderViewsCount();
                    PinnedHeaderListSectionedBaseAdapter adapter;
                    if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                        HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) parent.getAdapter();
                        adapter = (PinnedHeaderListSectionedBaseAdapter) wrapperAdapter.getWrappedAdapter();
                    } else {
                        adapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
                    }

                    int section = adapter.getSectionForPosition(i);
                    int positionInSection = adapter.getPositionInSectionForPosition(i);
                    if (positionInSection != -1) {

                        Contact contactItem = ((PersonalUsersListAdapter) adapter).getItem(section, positionInSection);
                        // The relationship value picks the detail screen. -1, 0 and 32 open the
                        // native-contact detail with the whole Contact as an extra, 16 opens the
                        // directory profile of the linked user, and 48 opens the external-user
                        // detail; any other value does nothing.
                        if (Integer.valueOf(contactItem.getRelationship()) == -1 || Integer.valueOf(contactItem.getRelationship()) == 0) {//交互非用户，匹配失败的
                            Intent newIntent = new Intent(_hostActivity, NativeUserDetailActivity.class);
                            newIntent.putExtra("Contact", contactItem);
                            startActivity(newIntent);

                        } else if (Integer.valueOf(contactItem.getRelationship()) == 16) {//多端用户界面
                            Guid userId = Guid.parse(contactItem.getSameUserId());
                            if (DirectoryConfiguration.getUserId(_hostActivity).equals(userId)) {
                                startActivity(CollaborationIntentCenter.createUserDetailIntent(_hostActivity, userId));
                            } else {
                                startActivity(CollaborationIntentCenter.createUserDetailIntent(_hostActivity, userId));
                            }
                        } else if (Integer.valueOf(contactItem.getRelationship()) == 48) {//外部联系人界面
                            // An empty external id falls back to Guid.empty instead of parsing an
                            // empty string.
                            Guid externalUserId = Guid.empty;
                            if (!TextUtils.isEmpty(contactItem.getExternalUserId())) {
                                externalUserId = Guid.parse(contactItem.getExternalUserId());
                            }
                            Intent externalIntent = new Intent(_hostActivity, ExternalUserDetailActivity.class);
                            externalIntent.putExtra("UserId", externalUserId);
                            startActivity(externalIntent);

                        } else if (Integer.valueOf(contactItem.getRelationship()) == 32) {//交互界面
                            Intent newIntent = new Intent(_hostActivity, NativeUserDetailActivity.class);
                            newIntent.putExtra("Contact", contactItem);
                            startActivity(newIntent);
                        }

                    }
                }

            }
        });

        personalUsersListAdapter = new PersonalUsersListAdapter(_hostActivity);

        personalUsersList.setAdapter(personalUsersListAdapter);
        personalUsersList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return MotionEvent.ACTION_POINTER_DOWN == motionEvent.getAction();
            }
        });


        BladeView bladeView = (BladeView) view.findViewById(R.id.index_view_personal_users);
        bladeView.setOwnerActivity(_hostActivity);

        bladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (personalUsersListAdapter != null) {
                    int position = personalUsersListAdapter.getSelection(s);
                    if (position >= 0) {
                        personalUsersList.setSelection(position);
                    }
                }

            }
        });
    }

    /**
     * The import button goes through the permission check, which loads contacts once access is
     * confirmed.
     */
    private void initContactsNoDataView(View view) {
        RelativeLayout importContacts = (RelativeLayout) view.findViewById(R.id.rl_import_contacts);

        importContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    checkContactsPermission();
                }
            }
        });
    }

    /**
     * Forwards the results so the permission helper can call back into its OnPermissionCallback;
     * before the first check the helper is null and results are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (fragmentPermissionHelper != null) {
            fragmentPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The helper is created on first use and reused. Granted, already granted and not needed all
     * load contacts, while a plain decline only shows a toast. When an explanation is needed, the
     * dialog retries the request on confirm; when the user has declined for good, it opens the
     * settings screen instead. Both dialog paths dismiss the loading view first.
     */
    private void checkContactsPermission() {

        if (fragmentPermissionHelper == null) {
            fragmentPermissionHelper = FragmentPermissionHelper.getInstance(getActivity(), this, new OnPermissionCallback() {
                @Override
                public void onPermissionGranted(@NonNull String[] permissionName) {
                    getContactsData();

                }

                @Override
                public void onPermissionDeclined(@NonNull String[] permissionName) {
                    Toast.makeText(getActivity(), R.string.why_need_read_contacts_permission, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onPermissionPreGranted(@NonNull String permissionsName) {
                    getContactsData();
                }

                @Override
                public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(getActivity(),
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_read_contacts_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragmentPermissionHelper.requestAfterExplanation(permissionName);
                                }
                            });

                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }

                }

                @Override
                public void onPermissionReallyDeclined(@NonNull String permissionName) {
                    LoadingView.dismiss();
                    AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(getActivity(),
                            getString(R.string.permission_request_title),
                            getString(R.string.permission_allow_prompt),
                            getString(R.string.why_need_read_contacts_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragmentPermissionHelper.openSettingsScreen();
                                }
                            });

                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }

                }

                @Override
                public void onNoPermissionNeeded(@NonNull Object permissionName) {
                    getContactsData();

                }
            });
        }
        // setForceAccepting(false) is applied on every request, right before asking for
        // READ_CONTACTS.
        fragmentPermissionHelper.setForceAccepting(false).request(Manifest.permission.READ_CONTACTS);
    }

    /**
     * 上传联系人，封装数据
     */
    private void getContactsData() {
        // Two paths. If the status-sync worker should still be running, its list is shown at once
        // and the sync is attached again without reading the phone. Otherwise a
        // SyncContactsManager reads contacts into contactDao behind a loading view and reports
        // through fastGetContactsList, which also decides whether a status sync must start.
        LogFileName = null;
        LogFileName = LogWriteInDiscUtil.e(LogWriteInDiscUtil.LogType.LogCatAndDisc, "快速获取列表开始", LogFileName);
        // Asks for the shared worker without a contact list; whether one comes back is up to
        // SyncContactsStatusManager, hence the null check below.
        syncContactsStatusManager = SyncContactsStatusManager.getInstance(_hostActivity, null);

        if (syncContactsStatusManager != null && syncContactsStatusManager.isShouldRunning()) {
            ArrayList<Contact> dbList = (ArrayList<Contact>) syncContactsStatusManager.getList();

            personalUsersList.onRefreshComplete();
            contactsNoDataView.setVisibility(View.GONE);
            contactImportLoading.setVisibility(View.GONE);
            contactsNoPermissionView.setVisibility(View.GONE);
            personalUsersListView.setVisibility(View.VISIBLE);
            personalUsersListAdapter.setData(dbList);
            personalUsersListAdapter.notifyDataSetChanged();

            searchNativeUsersCount = dbList.size();
            personalContactsList = dbList;
            String searchHint = String.format(nativeUserSearchFormatStr, dbList.size());
            nativeUserSearchTv.setText(searchHint);
            // A shared percent of zero means there is no progress to show; otherwise the bar
            // resumes from the stored percent.
            if (SyncContactsStatusManager.alreadySyncStatusPercent == 0) {
                simulationNumberProgressBar.setVisibility(View.GONE);
            } else {
                simulationNumberProgressBar.setVisibility(View.VISIBLE);
                simulationNumberProgressBar.setTotalProgress(SyncContactsStatusManager.alreadySyncStatusPercent);
            }
            // Null means the existing worker is reused: syncStatusMethod only attaches the
            // listener and starts it.
            syncStatusMethod(null);
        } else {
            SyncContactsManager syncContactsManager = new SyncContactsManager(_hostActivity, contactDao);
            syncContactsManager.setListener(new SyncContactsManager.SyncContactsResultListener() {
                @Override
                public void fastGetContactsList(final ArrayList<Contact> contacts, boolean notNeedSync, ArrayList<Contact> addContacts) {
                    LogWriteInDiscUtil.e(LogWriteInDiscUtil.LogType.LogCatAndDisc, "快速读取结束", LogFileName);
                    LoadingView.dismiss();

                    // An empty read is split by permission. With permission the address book is
                    // still marked synced, so a later tab switch reloads instead of offering
                    // import; without permission the no-permission view shows.
                    if (contacts.size() == 0) {
                        //如果有联系人权限
                        if (PermissionUtils.haveReadContactsPermission(_hostActivity)) {
                            DirectoryConfiguration.setSyncedAddressBook(_hostActivity, true);
                            personalUsersListView.setVisibility(View.GONE);
                            contactsNoPermissionView.setVisibility(View.GONE);
                            contactsNoDataView.setVisibility(View.VISIBLE);
                            contactImportLoading.setVisibility(View.GONE);
                        } else {
                            personalUsersListView.setVisibility(View.GONE);
                            contactsNoPermissionView.setVisibility(View.VISIBLE);
                            contactsNoDataView.setVisibility(View.GONE);
                            contactImportLoading.setVisibility(View.GONE);

                        }
                    } else {
                        DirectoryConfiguration.setSyncedAddressBook(_hostActivity, true);
                        personalUsersList.onRefreshComplete();
                        contactsNoDataView.setVisibility(View.GONE);
                        contactImportLoading.setVisibility(View.GONE);
                        contactsNoPermissionView.setVisibility(View.GONE);
                        personalUsersListView.setVisibility(View.VISIBLE);
                        personalUsersListAdapter.setData(contacts);
                        personalUsersListAdapter.notifyDataSetChanged();
                        searchNativeUsersCount = contacts.size();
                        personalContactsList = contacts;
                        String searchHint = String.format(nativeUserSearchFormatStr, contacts.size());
                        nativeUserSearchTv.setText(searchHint);
                        // A status sync starts only when the manager reports one is needed and
                        // there are newly added contacts; the full list is then handed to
                        // syncStatusMethod.
                        if (!notNeedSync) {
                            if (addContacts.size() > 0) {
                                syncStatusMethod(contacts);

                            }
                        }
                    }
                }
            });
            contactImportLoading.setVisibility(View.GONE);
            // The loading view shown here is dismissed at the start of fastGetContactsList.
            LoadingView.show(_hostActivity, _hostActivity);
            syncContactsManager.start();
        }


    }

    /**
     * Shows the progress bar and starts the status worker. With a list and no worker it creates
     * one for that list; with null it relies on the existing worker. Each stage moves the bar to
     * the shared percent and redraws the list so updated rows appear.
     */
    private void syncStatusMethod(List<Contact> contacts) {
        simulationNumberProgressBar.setVisibility(View.VISIBLE);
        if (contacts != null) {
            LogWriteInDiscUtil.e(LogWriteInDiscUtil.LogType.LogCatAndDisc, "开始同步阶段", LogFileName);
            if (syncContactsStatusManager == null) {
                syncContactsStatusManager = SyncContactsStatusManager.getInstance(_hostActivity, contacts);
            }
        }
        if (syncContactsStatusManager != null) {
            syncContactsStatusManager.setListener(new SyncContactsStatusManager.SyncContactsStatusResultListener() {
                @Override
                public void syncStatusStage(List<Contact> contacts, int everySyncCompleteCount) {
                    simulationNumberProgressBar.setTotalProgress(SyncContactsStatusManager.alreadySyncStatusPercent);
                    personalUsersListAdapter.notifyDataSetChanged();
                }
            });
            syncContactsStatusManager.start();
        }

    }

    /**
     * Orders SystemContact entries by sortKey with an English collator, reduced to -1, 0 or 1;
     * sort keys "b" and "a" give 1.
     */
    class SortkeyComparetor implements Comparator<SystemContact> {
        @Override
        public int compare(SystemContact object1, SystemContact object2) {
            String sortKey1 = object1.sortKey;
            String sortKey2 = object2.sortKey;
            Collator cl = Collator.getInstance(Locale.ENGLISH);
            return cl.compare(sortKey1, sortKey2) < 0 ? -1 : cl.compare(sortKey1, sortKey2) > 0 ? 1 : 0;
        }

    }

    /**
     * 外部联系人
     *
     * @param view
     */
    private void initExternalUser(View view) {
        // Sets up the external-users page: a pull-down refetch with invoke type 3, a header that
        // opens the verify screen and holds the unread dot, a letter index, and taps that open the
        // detail for a result.
        RelativeLayout mainView = (RelativeLayout) view;
        _pageViews.add(mainView);

        externalSearchHintView = (TextView) mainView.findViewById(R.id.external_users_search_tv);
        noDataView_external = mainView.findViewById(R.id.no_data_container);
        // Tapping the empty-state view retries the fetch with invoke type 4.
        noDataView_external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExternalUsers(4);
            }
        });

        externalUserListView = (PinnedHeaderPullToRefreshListView) mainView.findViewById(R.id.external_user_list_view);
        externalUserListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        View headView = mainView.findViewById(R.id.layout_external_user_list_header);
        external_user_unRead = (ImageView) headView.findViewById(R.id.external_user_unread);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_hostActivity, ExternalUserVerifyActivity.class);
                startActivity(intent);
            }
        });

        externalUserListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getExternalUsers(3);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        externalUserBladeView = (BladeView) mainView.findViewById(R.id.external_user_index_view);
        externalUserBladeView.setOwnerActivity(_hostActivity);
        externalUserAdapter = new ExternalUserAdapter(_hostActivity);

        // The adapter, the touch filter and the index jumps all work on the inner pinned-header
        // list returned by getRefreshableView.
        final PinnedHeaderPullToRefreshListView.MyPinnedHeaderListView myPinnedHeaderListView =
                (PinnedHeaderPullToRefreshListView.MyPinnedHeaderListView) externalUserListView.getRefreshableView();
        myPinnedHeaderListView.setAdapter(externalUserAdapter);

        myPinnedHeaderListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return MotionEvent.ACTION_POINTER_DOWN == motionEvent.getAction();
            }
        });
        externalUserBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (externalUserAdapter != null) {
                    int position = externalUserAdapter.getSelection(s);
                    if (position >= 0) {
                        myPinnedHeaderListView.setSelection(position);
                    }
                }

            }
        });

        externalUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int i = position - ((ListView) parent).getHeaderViewsCount();
                PinnedHeaderListSectionedBaseAdapter adapter;
                if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                    HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    adapter = (PinnedHeaderListSectionedBaseAdapter) wrapperAdapter.getWrappedAdapter();
                } else {
                    adapter = (PinnedHeaderListSectionedBaseAdapter) parent.getAdapter();
                }
                int section = adapter.getSectionForPosition(i);
                int positionInSection = adapter.getPositionInSectionForPosition(i);
                // As in the other lists, -1 marks a section header row.
                if (-1 != positionInSection) {
                    DirectoryExternalUser externalUser = externalUserAdapter.getExternalUserForPosition(section, positionInSection);
                    Intent intent = new Intent(_hostActivity, ExternalUserDetailActivity.class);
                    intent.putExtra("UserId", externalUser.id);
                    // Started for a result so that a deletion in the detail screen can come back
                    // as EXTERNAL_USER_DELETE_SUCCESS with the user id.
                    startActivityForResult(intent, ExternalUserDetailActivity.EXTERNAL_USER_DETAIL);

                }
            }
        });

        mainView.findViewById(R.id.external_users_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    Intent intent = new Intent(_hostActivity, ExternalUserSearchHistoryActivity.class);
                    startActivity(intent);

                }

            }
        });
    }

    /**
     * Inflates a tab label and tags its title and unread dot with "title" and "unreadCount", so
     * callers can find them with findViewWithTag.
     */
    private static View createTabView(final Context context, final String text) {
        View view = null;
        view = LayoutInflater.from(context).inflate(R.layout.directory_fragment_tab_view, null);
        if (view == null) {
            view = null;
        } else {
            TextView title = (TextView) view.findViewById(R.id.tabsText);
            title.setTag("title");
            title.setText(text);
            View viewById = view.findViewById(R.id.external_unread_dot_view);
            viewById.setTag("unreadCount");

        }
        return view;
    }

    /**
     * The index is both the pager page and the switch case, so it relies on the page order set in
     * initView. The colleagues case only logs an event, since that list is loaded in onCreateView.
     */
    @Override
    public void onSegmentControlClick(int index) {
        _viewPager.setCurrentItem(index);
        switch (index) {
            case COLLEAGUE_USERS:
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iFace_Organization));

                break;
            case PERSONAL_USERS:
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_iFace_Personal_Users));
                // All personal views are hidden first and then one is chosen. An adapter with rows
                // just shows the list; otherwise stored rows or the synced flag trigger a load,
                // and with neither the import prompt shows.
                contactsNoDataView.setVisibility(View.GONE);
                contactImportLoading.setVisibility(View.GONE);
                contactsNoPermissionView.setVisibility(View.GONE);
                personalUsersListView.setVisibility(View.GONE);
                if (personalUsersListAdapter != null && personalUsersListAdapter.getCount() > 0) {
                    personalUsersListView.setVisibility(View.VISIBLE);
                } else {
                    if (contactDao.count() > 0 || DirectoryConfiguration.getSyncedAddressBook(_hostActivity)) {
                        initPersonalUsersListData();
                    } else {
                        contactsNoDataView.setVisibility(View.VISIBLE);
                    }
                }

                break;
            case EXTERNAL_USERS:
                // The external list is fetched again on every visit to its tab.
                getExternalUsers(4);
                break;
            default:
                break;
        }
    }

    // 常用联系人
    private void renderFrequentUserList()
    {
        // Shows the empty label for a null or empty list and passes the list, even when null, to
        // the adapter.
        final ArrayList<FrequentUser> frequentUsers = FrequentContactsStatistics.getFrequentUsers(_hostActivity);

        if(frequentUsers!= null && frequentUsers.size()>0){
            userNoData.setVisibility(View.GONE);
        }else{
            userNoData.setVisibility(View.VISIBLE);
        }

        _FrequentUserAdapter.setData(frequentUsers);


    }
    /**
     * Sorts the users in place with UserSortRule, then buckets them by the upper-cased first
     * character of their index string. Keys enter indexes in first-seen order, so the section
     * order follows the sort. Users with an empty index string are collected and filed under '#',
     * which is appended last. If getIndexString gives "wang", "li" and one empty string, the keys
     * become W and L in the order the sort left them, then '#'.
     */
    private void handleUserList(final ArrayList<DirectoryUser> filterNotSecretaryUsers) {
        groupedUsers = new HashMap<Character, ArrayList<DirectoryUser>>();
        indexes = new ArrayList<Character>();
        Collections.sort(filterNotSecretaryUsers, new UserSortRule());
        boolean isHaveSharp = false;
        ArrayList<DirectoryUser> blankNameUser = new ArrayList<DirectoryUser>();
        for (DirectoryUser u : filterNotSecretaryUsers) {
            if (TextUtils.isEmpty(DirectoryUser.getIndexString(u.name))) {
                if (!indexes.contains('#')) {
                    isHaveSharp = true;
                }
                blankNameUser.add(u);
            } else {
                Character c = DirectoryUser.getIndexString(u.name).toUpperCase().charAt(0);
                if (!indexes.contains(c)) {
                    indexes.add(c);
                    groupedUsers.put(c, new ArrayList<DirectoryUser>());
                }
                groupedUsers.get(c).add(u);
            }

        }
        if (isHaveSharp) {
            indexes.add('#');
            groupedUsers.put('#', blankNameUser);
        }
    }

    /**
     * Loads colleagues for the signed-in user; with a null or empty user id nothing happens, not
     * even ending a pull-to-refresh. invokeType goes straight to the engine: 3 from a pull-down, 4
     * from the other callers.
     */
    private void renderUserList(int  invokeType) {
        if(!Guid.isNullOrEmpty(DirectoryConfiguration.getUserId(_hostActivity))) {
            GetUsers getUsers = new GetUsers(DirectoryConfiguration.getUserId(_hostActivity), null);
            HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
            if (httpEngine != null) {
                httpEngine.invokeAsync(getUsers, invokeType, true, new HttpEngineHandleStatusCallBack(
                        _hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                        ModuleApplication.isUserListLoaded = true;
                        // The raw list is cached for search and grouped before the isAdded check,
                        // so search keeps working even when the view is gone.
                        ArrayList<DirectoryUser> users = ((GetUsers) item).getOutput();
                        searchDirectoryUsers = users;
                        handleUserList(users);
                        // The UI work runs only while the fragment is attached, since the callback
                        // can arrive after it has left its activity.
                        if (DirectoryFragment.this.isAdded()) {
                            if (mUserList != null) {
                                mUserList.onRefreshComplete();
                            }
                            LoadingView.dismiss();

                            if(users!= null && users.size()>0) {
                                if (mBladeView != null && users != null) {
                                    mBladeView.setVisibility(View.VISIBLE);
                                }
                                if (_userAdapter != null) {

                                    _userAdapter.setData(users, indexes, groupedUsers);
                                }
                                if (colleaguesSearchHintView != null && users != null) {
                                    colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, users.size()));
                                }
                                DirectoryConfiguration.setAppUserCount(_hostActivity, users.size());
                            }else {
                                if (mBladeView != null) {
                                    mBladeView.setVisibility(View.GONE);
                                }
                                if (colleaguesSearchHintView != null) {
                                    colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
                                }
                            }
                            //判断是否需要显示引导页面
                            if (LoginConfiguration.getLoginStatus(_hostActivity) == LoginConfiguration.LoginStatus.LOGIN_SUCCESS) {
                                PreferencesMap preferencesMap = CollaborationHeart.getUserPreferencesMap(_hostActivity);
                                // The guide opens only after a successful login, while the user's
                                // "userGuideUserList" preference is false and no loading view is
                                // up.
                                if (preferencesMap != null && !preferencesMap.getBoolean("userGuideUserList") && !ModuleApplication.loadingViewIsShow) {
                                    Intent newIntent = new Intent(_hostActivity, GuidePageActivity.class);
                                    newIntent.putExtra("GuideType", "userGuideUserList");
                                    int actionBarHeight = abTitleBar.getHeight();
                                    int marginRight = DensityUtils.dp2px(15);
                                    // The margins use integer division: with a 96 px bar and
                                    // dp2px(50) at 100, top is 96 + 100/6 = 112; with dp2px(15) at
                                    // 30, right is 30/4 = 7.
                                    newIntent.putExtra("guide_view_margin_top", actionBarHeight + DensityUtils.dp2px(50) / 6);
                                    newIntent.putExtra("guid_view_margin_right", marginRight / 4);
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(newIntent);
                                }
                            }

                        }

                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                        // A failure not flagged as cache ends the refresh and keeps the hint at
                        // the size of the last good list, or 0; a failure flagged as cache shows
                        // the loading view instead.
                        if (!isCache) {
                            if (mUserList != null) {
                                mUserList.onRefreshComplete();
                            }
                            if (colleaguesSearchHintView != null) {
                                if (DirectoryFragment.this.searchDirectoryUsers != null && DirectoryFragment.this.searchDirectoryUsers.size() > 0) {
                                    colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, searchDirectoryUsers.size()));
                                } else {
                                    colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
                                }

                            }
                            LoadingView.dismiss();
                        } else {
                            LoadingView.show(_hostActivity, _hostActivity);
                        }

                    }
                });
            } else {
                // Without an engine the page ends up as it does after a non-cache failure.
                if (mUserList != null) {
                    mUserList.onRefreshComplete();
                }
                if (colleaguesSearchHintView != null) {
                    if (searchDirectoryUsers != null && searchDirectoryUsers.size() > 0) {
                        colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, searchDirectoryUsers.size()));
                    } else {
                        colleaguesSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
                    }

                }
                LoadingView.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Acts on the result code only. A deletion reported by the external detail removes that id
     * from the adapter. Any RESULT_OK, such as from one's own profile or from department editing,
     * reloads both server lists and redraws the adapters and the tree.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == ExternalUserDetailActivity.EXTERNAL_USER_DELETE_SUCCESS) {
            Toast.makeText(_hostActivity, R.string.external_user_delete_success, Toast.LENGTH_SHORT).show();
            Guid id = (Guid) data.getSerializableExtra("UserId");
            if (externalUserAdapter != null) {
                externalUserAdapter.deleteExternalUser(id);
                externalUserAdapter.notifyDataSetChanged();
            }

        } else if (resultCode == Activity.RESULT_OK) {
            renderUserList(4);
            getExternalUsers(4);
            externalUserAdapter.notifyDataSetChanged();
            _userAdapter.notifyDataSetChanged();
            customDrawView.notifyDataChanged();

        }


    }

    /**
     * Stores the host and registers six observers; onDetach removes the same six keys, so each
     * attach and detach cycle leaves NotificationCenter as it was.
     */
    @Override
    public void onAttach(Activity hostActivity) {
        super.onAttach(hostActivity);
        _hostActivity = hostActivity;
        NotificationCenter.getInstance().addObserver(525, observerRefreshDirectory);
        NotificationCenter.getInstance().addObserver(8280, observerUpdateExternalUserUnread);
        NotificationCenter.getInstance().addObserver(8281, observerUpdateExternalUserUnreadTab);
        NotificationCenter.getInstance().addObserver(8282, observerRefreshExternalUsers);
        NotificationCenter.getInstance().addObserver(8237, observerSearchDirectoryUser);
        NotificationCenter.getInstance().addObserver(8239, observerSearchExternalUser);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(525, observerRefreshDirectory);
        NotificationCenter.getInstance().removeObserver(8282, observerRefreshExternalUsers);
        NotificationCenter.getInstance().removeObserver(8280, observerUpdateExternalUserUnread);
        NotificationCenter.getInstance().removeObserver(8281, observerUpdateExternalUserUnreadTab);
        NotificationCenter.getInstance().removeObserver(8237, observerSearchDirectoryUser);
        NotificationCenter.getInstance().removeObserver(8239, observerSearchExternalUser);
        try {
            // Sets support Fragment's private mChildFragmentManager field to null by reflection
            // after detach. A missing or inaccessible field becomes a RuntimeException that fails
            // the detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops view references and closes the contacts database: the helper first, then the database,
     * then the DAO session is cleared. Nulling helper lets initDbUtils reopen everything if
     * onCreateView runs again.
     */
    @Override
    public void onDestroy() {
        _inflater = null;
        _pageViews = null;
        _viewPager = null;

        mBladeView = null;
        _userAdapter = null;
        customDrawView = null;

        if (helper != null) {
            helper.close();
        }
        if (db != null) {
            db.close();
        }
        if (daoSession != null) {
            daoSession.clear();
        }

        helper = null;
        db = null;
        daoMaster = null;
        daoSession = null;
        contactDao = null;

        super.onDestroy();
    }

    /**
     * Key 525 reloads the colleague list and asks the tree view to redraw.
     */
    private Observer observerRefreshDirectory = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            renderUserList(4);
            customDrawView.notifyDataChanged();
        }
    };
    /**
     * Static, so they hold across fragment instances. initImagePath's background thread writes
     * them and the email share reads EMAIL_IMAGE_PATH; both become null if writing the images
     * fails.
     */
    public static String EMAIL_IMAGE_PATH;
    public static String SINA_IMAGE_PATH;

    /**
     * Runs off the UI thread because decoding bitmaps and compressing them to disk is slow. Each
     * image is written only when its file is missing, as a JPEG at quality 100; any error nulls
     * both paths, so the email share then gets a null image path.
     */
    private void initImagePath() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String cachePath = com.mob.tools.utils.R.getCachePath(_hostActivity, null);
                    EMAIL_IMAGE_PATH = cachePath + FILE_EMAIL_NAME;
                    SINA_IMAGE_PATH = cachePath + FILE_SINA_NAME;
                    File emailImageFile = new File(EMAIL_IMAGE_PATH);
                    File sinaImageFile = new File(SINA_IMAGE_PATH);
                    if (!emailImageFile.exists()) {
                        emailImageFile.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.share_email_image);
                        FileOutputStream fos = new FileOutputStream(emailImageFile);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                    if (!sinaImageFile.exists()) {
                        sinaImageFile.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.share_sina_image);
                        FileOutputStream fos = new FileOutputStream(sinaImageFile);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    EMAIL_IMAGE_PATH = null;
                    SINA_IMAGE_PATH = null;
                }
            }
        }.start();
    }
    /**
     * File names under the ShareSDK cache path for the two generated share images.
     */
    private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";
    private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";
    private String rootName;

    /**
     * Fetches the corporation record with invoke type 4 through the application context and stores
     * its name in rootName; a failure leaves rootName unchanged.
     */
    private void getCorporationName() {
        GetCorporation getCorporation = new GetCorporation(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()));
        HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(getCorporation, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                    DirectoryCorporation directoryCorporation = ((GetCorporation) httpInvokeItem).getOutput();
                    rootName = directoryCorporation.name;
                }

                @Override
                public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                }
            });
        }

    }

    /**
     * Fetches the signed-in user's external contacts. Success ends the pull-to-refresh, caches the
     * list for search and shows either the list with its count or the no-data view. A non-cache
     * failure or a missing engine hides the list as INVISIBLE and shows no-data with a count of
     * zero; a cache failure shows the loading view.
     */
    private void getExternalUsers(int type) {
        GetUserExternalUsersItem getUserExternalUsersItem = new GetUserExternalUsersItem(DirectoryConfiguration.getUserId(_hostActivity));
        HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(getUserExternalUsersItem, type, true, new HttpEngineHandleStatusCallBack(
                    _hostActivity, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                @Override
                public void handleStatusSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    if (externalUserListView != null) {
                        externalUserListView.onRefreshComplete();
                        ArrayList<DirectoryExternalUser> users = ((GetUserExternalUsersItem) item).getOutput();
                        searchExternalUsers = users;
                        if (users != null && users.size() > 0) {
                            externalUserListView.setVisibility(View.VISIBLE);
                            noDataView_external.setVisibility(View.GONE);
                            externalUserAdapter.setData(users);
                            externalUserAdapter.notifyDataSetChanged();
                            externalSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, users.size()));
                        } else {
                            externalUserListView.setVisibility(View.GONE);
                            noDataView_external.setVisibility(View.VISIBLE);
                            externalSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
                        }
                    }
                }

                @Override
                public void handleStatusFailure(HttpInvokeItem item, boolean isCache) {
                    if (isCache) {
                        LoadingView.show(_hostActivity, _hostActivity);
                    } else {
                        LoadingView.dismiss();
                        if (externalUserListView != null) {
                            externalUserListView.setVisibility(View.INVISIBLE);
                            noDataView_external.setVisibility(View.VISIBLE);
                            externalSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
                        }
                    }
                }
            });
        } else {
            LoadingView.dismiss();
            if (externalUserListView != null) {
                externalUserListView.setVisibility(View.INVISIBLE);
                noDataView_external.setVisibility(View.VISIBLE);
                externalSearchHintView.setText(_hostActivity.getResources().getString(R.string.directory_fragment_search_native_user_text, 0));
            }
        }
    }

    /**
     * Key 8239 carries the keyword, and the answer goes out on 8240. Each user's
     * externalCorporation JSON is parsed so the corporation name can be matched along with name
     * and mobile, all case-insensitively; a user whose JSON fails to parse is skipped.
     */
    private Observer observerSearchExternalUser = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof String) {
                List<DirectoryExternalUser> filterUsers = new ArrayList<DirectoryExternalUser>();
                if (searchExternalUsers != null) {
                    String keyWord = (String) arg;
                    for (int i = 0; i < searchExternalUsers.size(); i++) {
                        DirectoryExternalUser user = searchExternalUsers.get(i);
                        try {
                            DirectoryExternalCorporation externalCorporation = DirectoryExternalCorporation.deserialize(new JSONObject(user.externalCorporation));
                            if (externalCorporation.name.toLowerCase().contains(keyWord.toLowerCase())
                                    || user.name.toLowerCase().contains(keyWord.toLowerCase())
                                    || user.mobile.toLowerCase().contains(keyWord.toLowerCase())) {
                                filterUsers.add(user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                NotificationCenter.getInstance().postNotification(8240, filterUsers);
            }


        }
    };
    /**
     * Expects a Bundle holding "isRefresh" and the contact under "contanct". It finds the first
     * contact with the same contact ID, marks it invited, and, when isRefresh is set, restages
     * only that row in the adapter. A missing or empty personal list returns at once.
     */
    private Observer observerUpdateIsInvited = new Observer() {
        @Override
        public void update(Observable o, final Object arg) {
            if (arg != null && arg instanceof Bundle) {
                if (personalContactsList == null || personalContactsList.size() == 0) {
                    return;
                }
                Bundle bundle = (Bundle) arg;
                boolean isRefresh = bundle.getBoolean("isRefresh");
                Contact contactItem = bundle.getParcelable("contanct");
                for (int i = 0; i < personalContactsList.size(); i++) {

                    if (personalContactsList.get(i).getContactID().equals(contactItem.getContactID())) {
                        personalContactsList.get(i).setIsInvited(true);
                        if (isRefresh) {
                            final ArrayList<Contact> list = new ArrayList<Contact>();
                            list.add(personalContactsList.get(i));
                            personalUsersListAdapter.stageRefresh(list);
                            personalUsersListAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }


            }

        }
    };
}
