/*
 * Shows the talks stored in the local database and handles the actions started from the list:
 * opening a talk, pinning or deleting one on long press, searching, inviting colleagues through
 * share platforms, and starting a new talk after picking users. onAttach stores the host activity
 * in _hostActivity and registers observers for notifications 521 and 526, and onDetach removes
 * them. onCreateView then builds the title bar, the list and its listeners before the first load.
 * Every refresh goes through renderList, which reads TalkDB on a background task and passes the
 * result to the adapter, but only while the sync-end flag is set. Users picked for a new talk come
 * back through onActivityResult into createTalk, which opens MessageListActivity once the talk id
 * is known.
 */
package mimeno.app.talktime;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.R;
import mimeno.app.search.talk.TalkSearchHistoryActivity;
import mimeno.app.talktime.action.SendMessage;
import mimeno.app.talktime.adapter.TalkListAdapter;
import mimeno.app.talktime.callbacks.OnGettingTalk;
import mimeno.app.talktime.callbacks.OnNewTalkCompleted;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.GuidePageActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.entity.TalkEntity;
import com.garmedor.talktime.entity.TalkParticipantEntity;
import com.garmedor.talktime.entity.TalkParticipantRole;
import com.garmedor.talktime.invokeitems.talk.UpdateUserTalk;
import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Talk List Fragment
 */
public class TalkFragment extends BOFragment {
    /**
     * Set in initView and cleared in onDestroy; the async callbacks check it for null to tell
     * whether the view still exists.
     */
    private TalkListAdapter adapter;
    private ListView list;
    private TextView textView;
    /**
     * Built fresh by initNotificationCallback on each invite tap, before the bottom sheet opens,
     * so every share call below gets a non-null callback.
     */
    private PlatformActionListener paListener;
    private Dialog dialog;
    /**
     * Filled by the asynchronous GetCorporation call in getCorporationName; it stays at its
     * previous value, or null, when that call fails.
     */
    private String rootName;
    /**
     * Assigned in onAttach, which runs before onCreateView, so every view and listener below can
     * use it as a Context.
     */
    private Activity _hostActivity;
    private RelativeLayout llTalkSearch;

    /**
     * Request code for the user picker. MessageListActivity is started with 0, which lets
     * onActivityResult tell the two results apart.
     */
    private final int NEW_TALK_CODE = 114;

    /**
     * The order matters: _hostActivity must already be set, initView must create the list and
     * adapter before setListener wires them, and renderList comes last because its task writes
     * into the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShareSDK.initSDK(CollaborationHeart.getAppContext());
        View rootView = inflater.inflate(R.layout.fragment_talk, container, false);
        initActionBarView();
        judgeGuide();
        initView(rootView);
        setListener();
        setHasOptionsMenu(false);
        renderList(this._hostActivity);
        return rootView;
    }

    /**
     * The search row is added as a list header, so the ListView wraps the adapter and shifts every
     * item position by one; the click listeners read items through parentView.getAdapter() for
     * that reason.
     */
    private void initView(View rootView) {
        textView = (TextView) rootView.findViewById(R.id.blank_talk_text);
        adapter = new TalkListAdapter(this._hostActivity, new ArrayList<TalkEntity>(), DensityUtils.dp2px(50));
        list = (ListView) rootView.findViewById(R.id.talk_list);
        View headView = LayoutInflater.from(_hostActivity).inflate(R.layout.talk_fragment_list_head, null);
        llTalkSearch = (RelativeLayout) headView.findViewById(R.id.ll_talk_search);
        list.addHeaderView(headView);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(adapter);
    }

    private void setListener() {
        list.setOnItemClickListener(onItemClickListener);
        list.setOnItemLongClickListener(onItemLongClickListener);
        adapter.setOnAddColleagueClickListener(onAddColleagueClickListener);
        llTalkSearch.setOnClickListener(onClickListener);
    }

    /**
     * Opens the talk-list guide page only when a preference map exists and its "userGuideTalkList"
     * flag is false. With no map, no guide is shown.
     */
    private void judgeGuide() {
        // user guide
        if (CollaborationHeart.getUserPreferencesMap(this._hostActivity) != null
                && !CollaborationHeart.getUserPreferencesMap(this._hostActivity).getBoolean("userGuideTalkList")) {
            Intent newIntent = new Intent(this._hostActivity, GuidePageActivity.class);
            newIntent.putExtra("GuideType", "userGuideTalkList");
            // NEW_TASK lets the guide start from the activity reference without depending on the
            // fragment's own task handling.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this._hostActivity.startActivity(newIntent);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(_hostActivity, TalkSearchHistoryActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the tapped talk. The title is taken from the row's title view rather than the entity.
     * For a header row getItem returns null, so nothing happens.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            Adapter adapter = parentView.getAdapter();
            Intent intent = new Intent(_hostActivity, MessageListActivity.class);
            Bundle bundle = new Bundle();
            if (adapter != null && adapter.getItem(position) != null) {
                bundle.putSerializable("talkId", ((TalkEntity) adapter.getItem(position)).Id);
                bundle.putString("talkName", ((TextView) view.findViewById(R.id.title)).getText().toString());
                intent.putExtras(bundle);
                // Request code 0 brings the result back to onActivityResult, which refreshes the
                // list when the user returns.
                startActivityForResult(intent, 0);
            }
        }
    };

    /**
     * Shows a two-item dialog for the pressed talk. Returning true consumes the long press, so no
     * normal click fires afterwards.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
            Adapter adapter = parentView.getAdapter();
            final TalkEntity talk = (TalkEntity) adapter.getItem(position);
            // header rows carry no talk
            if (talk == null) {
                return false;
            }
            final Resources resource = _hostActivity.getResources();
            final Guid selectedTalkId = talk.Id;
            // Read once from TalkDB when the dialog opens. It chooses the first menu label and is
            // passed to topTalk, so the label and the action always agree.
            final boolean isTop = getIsTopTalk(selectedTalkId);
            final Dialog dlg = new Dialog(_hostActivity);
            View dialogView = ((LayoutInflater)_hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_dialog, null, false);
            ListView menus = (ListView) dialogView.findViewById(R.id.list_menu);
            menus.setAdapter(new ArrayAdapter<String>(_hostActivity, android.R.layout.simple_list_item_1,
                    new String[]{
                            resource.getString(isTop ? R.string.cancel_top_talk : R.string.top_talk),
                            resource.getString(R.string.delete_talk)
                    }
            ));
            menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                    // Menu indexes follow the string array above: 0 toggles pinning, 1 deletes.
                    switch (menuIndex) {
                        case 0:
                            topTalk(selectedTalkId, isTop);
                            break;
                        case 1:
                            deleteTalk(selectedTalkId);
                            break;
                        default:
                            Logger.error("TalkListFragment", "Unknown menu item. " + menuIndex);
                            break;
                    }
                    dlg.dismiss();
                }
            });

            dlg.setTitle(R.string.action_dialog_title);
            dlg.setContentView(dialogView);
            dlg.show();
            return true;
        }
    };

    /**
     * 显示分享界面
     */
    TalkListAdapter.OnAddColleagueClickListener onAddColleagueClickListener = new TalkListAdapter.OnAddColleagueClickListener() {
        @Override
        public void onAddColleagueClick(View v) {
            // Sets up the share callback, starts writing the share images on a worker thread and
            // requests the corporation name, all before the sheet is shown.
            initNotificationCallback();
            initImagePath();
            getCorporationName();
            new BottomSheet.Builder(_hostActivity, R.menu.invitation_sheet).grid().setListener(bottomSheetListener).show();
        }
    };

    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {

        @Override
        public void onSheetShown() {

        }

        @Override
        public void onSheetItemSelected(MenuItem item) {

            int i = item.getItemId();
            if (i == R.id.share_message) {
                ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
                sp.title = getString(R.string.app_name);
                // The SMS and email texts fill invite_sms_text with the corporation name first and
                // the user name second; the Wechat branch passes them in the reverse order to
                // invite_wechat_text, so each string's placeholders must match its own order.
                sp.text = _hostActivity.getResources().getString(R.string.invite_sms_text
                        , DirectoryConfiguration.getCorporationInfoName(_hostActivity)
                        , DirectoryConfiguration.getUserInfoName(_hostActivity));
                Platform shortChat = ShareSDK.getPlatform(_hostActivity, ShortMessage.NAME);
                shortChat.setPlatformActionListener(paListener);
                shortChat.share(sp);

            } else if (i == R.id.share_email) {
                Email.ShareParams sp = new Email.ShareParams();
                sp.title = getString(R.string.share_conncation_title);
                sp.text = _hostActivity.getResources().getString(R.string.invite_sms_text
                        , DirectoryConfiguration.getCorporationInfoName(_hostActivity)
                        , DirectoryConfiguration.getUserInfoName(_hostActivity));
                // Holds whatever the initImagePath thread has stored so far: null before that
                // thread sets it or after it fails.
                sp.imagePath = EMAIL_IMAGE_PATH;
                Platform emailChat = ShareSDK.getPlatform(_hostActivity, Email.NAME);
                emailChat.setPlatformActionListener(paListener);
                emailChat.share(sp);

            } else if (i == R.id.share_wechat) {
                Wechat.ShareParams wsp = new Wechat.ShareParams();
                wsp.title = getString(R.string.app_name);
                wsp.text = _hostActivity.getResources().getString(R.string.invite_wechat_text
                        , DirectoryConfiguration.getUserInfoName(_hostActivity)
                        , DirectoryConfiguration.getCorporationInfoName(_hostActivity));
                wsp.url = getString(R.string.share_conncation);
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
     * 初始化分享callback
     */
    private void initNotificationCallback() {
        // On Lollipop and later, the white variant of the notification icon is used.
        int notificationIconResId = R.drawable.notification_start;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIconResId = R.drawable.notification_start_white;
        }
        paListener = new ShareActionCallback(_hostActivity, notificationIconResId, getString(R.string.app_name));
    }

    @Override
    public void initActionBarView() {

        // The title and logo come from the application settings. The right side of the bar is then
        // cleared and replaced with a single new-talk button, so any view left there by another
        // fragment is removed.
        setActionBarFromApplication(((BaseActivity) _hostActivity).getTitleBar());
        ImageView imageView = new ImageView(_hostActivity);
        imageView.setBackgroundResource(R.drawable.btn_ichat_selector);
        ((BaseActivity) _hostActivity).getTitleBar().setVisibility(View.VISIBLE);
        ((BaseActivity) _hostActivity).getTitleBar().clearTitleView();
        ((BaseActivity) _hostActivity).getTitleBar().clearRightView();
        ((BaseActivity) _hostActivity).getTitleBar().addRightView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored, so the picker cannot be opened twice.
                if (!Utils.isFastDoubleClick()) {
                    // When the module may not be created for this profile, an expiry dialog is
                    // shown and no picker is opened.
                    if (!AppProfileUtils.allowCreatingMoudle(_hostActivity, TalkTimeApplication.talkTimeAppId)) {
                        DialogUtility.showExpiredDialogNotFinish(_hostActivity);
                    } else {
                        presentPickUserActivity();
                        MobclickAgent.onEvent(_hostActivity, getString(R.string.Home_iChat_Add_Talk));
                    }
                }
            }
        });

    }

    /**
     * Set Actionbar Configs
     */
    private void setActionBarFromApplication(AbTitleBar abTitleBar) {
        // While talk sync has not ended, the title shows the sync message instead of the module
        // title; observerSyncTalktimeDate switches it later. A missing resource is only logged, so
        // the bar may stay partly configured.
        try {
            ModuleMainFragmentTitleParams mmftp = TalkTimeApplication.getApplicationInstance(this._hostActivity);
            if (mmftp != null) {
                String title = mmftp.title;
                boolean isEnd = DirectoryConfiguration.getSyncTalkTimeDateIsEnd(_hostActivity);
                if (isEnd) {
                    abTitleBar.setTitleText(title);
                } else {
                    abTitleBar.setTitleText(getString(R.string.sync_talk_time_date));
                }
                abTitleBar.setBackgroundDrawable(getResources().getDrawable(mmftp.actionBarBackgroundResourceId));
                int iconResource = mmftp.actionBarIconResourceId;
                int iconActionBarResource = mmftp.actionBarResourceId;
                // The logo is set only when the icon resource id is non-zero.
                if (iconResource != 0) {
                    abTitleBar.setLogo(iconActionBarResource);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分享图片路径，创建分享图片
     */
    public static String EMAIL_IMAGE_PATH;
    public static String SINA_IMAGE_PATH;
    /**
     * Both names are added directly to the cache path, so that path is expected to end with a
     * separator.
     */
    private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";
    private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";

    /**
     * Runs on its own thread so that decoding and compressing the bitmaps stays off the UI thread.
     * Each file is written once, as a quality-100 JPEG, and reused on later calls while it exists.
     * Any failure sets both static paths to null, which the email share then passes on.
     */
    private void initImagePath() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String cachePath = com.mob.tools.utils.R.getCachePath(_hostActivity, null);
                    EMAIL_IMAGE_PATH = cachePath + FILE_EMAIL_NAME;
                    SINA_IMAGE_PATH = cachePath + FILE_SINA_NAME;
                    File emailFile = new File(EMAIL_IMAGE_PATH);
                    File sinaFile = new File(SINA_IMAGE_PATH);
                    if (!emailFile.exists()) {
                        emailFile.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(
                                _hostActivity.getResources(),
                                R.drawable.share_email_image);
                        FileOutputStream fos = new FileOutputStream(emailFile);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                    if (!sinaFile.exists()) {
                        sinaFile.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.share_sina_image);
                        FileOutputStream fos = new FileOutputStream(sinaFile);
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
     * get CorporationName
     */
    private void getCorporationName() {
        // Fires on every invite tap. Only a successful result updates rootName; a failure is
        // ignored.
        GetCorporation invokeItem = new GetCorporation(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()));
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(invokeItem, 4, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        DirectoryCorporation rootCorporation = ((GetCorporation) item).getOutput();
                        rootName = rootCorporation.name;
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registered for notification 521 in onAttach. Any post of 521 while the fragment is attached,
     * including the one in topTalk, reloads the list.
     */
    private Observer observerRefreshTalkList = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            renderList(_hostActivity);
        }
    };

    /**
     * cancelTop is the current pinned state, and the request sends its negation as the new value.
     * For example, a pinned talk (true) sends false, which unpins it.
     */
    private void topTalk(final Guid talkId, boolean cancelTop) {
        UpdateUserTalk invokeItem = new UpdateUserTalk(DirectoryConfiguration.getUserId(_hostActivity),
                talkId, UpdateUserTalk.TalkStatusType.IsPinned, !cancelTop);
        final HttpEngine httpEngine = TalkTimeApplication.getTalkTimeEngine();
        if (httpEngine != null) {
            LoadingView.show(_hostActivity, _hostActivity);
            httpEngine.invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    UpdateUserTalk.Result result = ((UpdateUserTalk) item).getOutput();
                    // Only code 0 counts as success. The returned PinnedTime is then stored
                    // locally, so the next TalkDB read sorts the list with it; any other code
                    // leaves local data unchanged and shows edit_failed.
                    if (result.code == 0L) {
                        TalkDB.updatePinnedTime(_hostActivity, talkId, result.PinnedTime);

                        renderList(_hostActivity);
                        // Lets other observers of 521 refresh; this fragment's own observer runs
                        // renderList a second time.
                        NotificationCenter.getInstance().postNotification(521, "");
                    } else {
                        Toast.makeText(_hostActivity, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    LoadingView.dismiss();
                    Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With no engine available, no request is sent and the network message is shown at
            // once.
            Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean getIsTopTalk(Guid talkId) {
        return TalkDB.getIsTop(_hostActivity, talkId);
    }

    /**
     * Deletes only local data: the talk row, its messages and its attachment directory. The unread
     * count is read after both deletions, so notification 5191 carries a total that already
     * excludes this talk.
     */
    private void deleteTalk(Guid talkId) {
        TalkDB.delete(_hostActivity, talkId);
        MessageDB.deleteTalkMessage(_hostActivity, talkId);
        NotificationCenter.getInstance().postNotification(5191, TalkDB.getAllUnreadMessageNumber(_hostActivity));
        ModuleApplication.clearTalkTimeNotification(CollaborationHeart.getAppContext());

        String path = AttachmentDirectory.getTalkTimeAttachmentDir(talkId);
        try {
            // A failed file deletion is only logged; the list still refreshes afterwards.
            StorageUtility.deleteFileOrDirectory(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        renderList(_hostActivity);
    }

    /**
     * Registered for notification 526. It applies the same title rule as
     * setActionBarFromApplication, and only while the host's title bar exists.
     */
    private Observer observerSyncTalktimeDate = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            boolean isEnd = DirectoryConfiguration.getSyncTalkTimeDateIsEnd(_hostActivity);
            BaseActivity mainActivity = (BaseActivity)_hostActivity;
            AbTitleBar abTitleBar = mainActivity.getTitleBar();
            if (abTitleBar != null) {
                if (isEnd) {
                    ModuleMainFragmentTitleParams mmftp = TalkTimeApplication.getApplicationInstance(_hostActivity);
                    if (mmftp != null) {
                        String title = mmftp.title;
                        abTitleBar.setTitleText(title);
                    }

                } else {
                    abTitleBar.setTitleText(getString(R.string.sync_talk_time_date));
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        // Each addObserver here is paired with a removeObserver in onDetach, so a detached
        // fragment no longer receives list or title updates.
        super.onAttach(activity);
        this._hostActivity = activity;
        NotificationCenter.getInstance().addObserver(
                521, observerRefreshTalkList);

        NotificationCenter.getInstance().addObserver(
                526, observerSyncTalktimeDate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(
                521, observerRefreshTalkList);
        NotificationCenter.getInstance().removeObserver(
                526, observerSyncTalktimeDate);

        // Sets the support Fragment's private mChildFragmentManager to null through reflection. If
        // that field is missing in the library in use, the exception is rethrown and detaching
        // fails with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        // These are nulled before super.onDestroy, so callbacks that finish later see a null
        // adapter and skip their UI work.
        list = null;
        dialog = null;
        textView = null;
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Render list of talks; Notice adapter and list of data query here
     */
    public void renderList(Context context) {
        // The context parameter is not read. Loading is skipped entirely until the sync-end flag
        // is set, so the list may stay empty during sync. The task gets the application context,
        // so it holds no reference to the activity.
        boolean isEnd = DirectoryConfiguration.getSyncTalkTimeDateIsEnd(_hostActivity);
        if (isEnd) {
            new GetTalksAsyncTask().execute(CollaborationHeart.getAppContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker does nothing. Any other result, including a return from
        // MessageListActivity with code 0, refreshes the list while the adapter exists; only the
        // picker code then goes on to createTalk.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == NEW_TALK_CODE) {
            //Back from PickFriendsActivity
        } else if (adapter != null) {
            renderList(_hostActivity);
            if (requestCode == NEW_TALK_CODE) {
                createTalk(data, null);
            }
        }
    }

    /**
     * 显示联系人选择界面
     */
    private void presentPickUserActivity() {
        // Sends the picker its type, theme colour, icon, background and title. The current user is
        // passed in withoutUsers so that the user cannot pick themselves; the selection returns
        // through onActivityResult with NEW_TALK_CODE.
        Intent pickUserIntent = new Intent(_hostActivity,
                PickFriendsActivity.class);

        pickUserIntent.putExtra("PickType",
                PickFriendsType.toInt(PickFriendsType.TALK_TIME));
        pickUserIntent.putExtra("MainColorRes",
                R.color.talk_time);
        pickUserIntent.putExtra("IconRes",
                R.drawable.icon_menu_ichat);
        pickUserIntent.putExtra("BackgroundRes",
                R.drawable.actionbar_ichat_bg);

        ArrayList<Guid> users = new ArrayList<Guid>();
        users.add(TalkTimeApplication.getUserId(_hostActivity));

        pickUserIntent.putExtra("withoutUsers", users);
        pickUserIntent.putExtra("title",
                _hostActivity.getResources().getString(
                        R.string.pick_friends_title));

        startActivityForResult(pickUserIntent, NEW_TALK_CODE);
    }

    /**
     * Below are talk fragment asynctasks
     */

    // Async tasks to get talks from local db
    private class GetTalksAsyncTask extends AsyncTask<Context, Void, ArrayList<TalkEntity>> {

        /**
         * Reads every talk from TalkDB on a worker thread; the result is delivered to
         * onPostExecute on the UI thread.
         */
        @Override
        protected ArrayList<TalkEntity> doInBackground(final Context... params) {
            Context context = params[0];
            return TalkDB.getTalks(context);


        }

        @Override
        protected void onPostExecute(final ArrayList<TalkEntity> talks) {

            // A null adapter means the view has been destroyed, so the loaded list is dropped.
            if (adapter != null) {

                adapter.setData(talks);
                // The unread total is posted as notification 5191 after every load, so other
                // observers stay in step with the list.
                NotificationCenter.getInstance().postNotification(
                        5191,
                        TalkDB.getAllUnreadMessageNumber(_hostActivity)
                );

                // The blank-list text is shown only when zero talks were loaded.
                if (talks.size() > 0) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Precondition: data must be non-null and carry a "users" list. Exactly one user looks up the
     * one-to-one talk through queryTalk; any other count, zero included, creates a new talk. The
     * loading view is dismissed in every callback.
     */
    private void createTalk(Intent data,
                            final OnNewTalkCompleted onNewTalkCompleted) {

        LoadingView.show(_hostActivity, _hostActivity,
                R.string.start_chat);

        @SuppressWarnings("unchecked")
        final ArrayList<DirectoryUser> selectedUsers = (ArrayList<DirectoryUser>) data
                .getSerializableExtra("users");

        if (selectedUsers.size() == 1) {
            SendMessage.queryTalk(_hostActivity, null,
                    selectedUsers.get(0).id, new OnGettingTalk() {

                        @Override
                        public void onTalkGot(Guid talkId) {

                            LoadingView.dismiss();
                            // The talk is opened only while the fragment is still attached and its
                            // view has not been destroyed; otherwise only the loading view is
                            // closed.
                            if (adapter != null && TalkFragment.this.isAdded()) {
                                if (onNewTalkCompleted != null) {
                                    onNewTalkCompleted.newTalkCompleted(talkId,
                                            true);
                                }
                                Intent intent = new Intent(_hostActivity,
                                        MessageListActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("talkId", talkId);
                                // For a one-to-one talk, the picked user's name becomes the talk
                                // title.
                                bundle.putString("talkName",
                                        selectedUsers.get(0).name);

                                intent.putExtras(bundle);

                                startActivityForResult(intent, 0);
                            }
                        }

                        @Override
                        public void onGettingTalkFailed() {
                            LoadingView.dismiss();
                            Toast.makeText(
                                    _hostActivity,
                                    _hostActivity.getResources().getString(
                                            R.string.create_talk_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

        } else { // Create new talk
            // The current user is added first, as Creator, and each picked user follows as
            // Attendee. For example, picking three users gives four participants.
            ArrayList<TalkParticipantEntity> participantEntities = new ArrayList<TalkParticipantEntity>();

            TalkParticipantEntity talkParticipant = new TalkParticipantEntity();
            talkParticipant.Role = TalkParticipantRole.Creator;
            talkParticipant.UserId = TalkTimeApplication
                    .getUserId(_hostActivity);
            participantEntities.add(talkParticipant);

            for (DirectoryUser user : selectedUsers) {
                TalkParticipantEntity talkParticipantEntity = new TalkParticipantEntity();
                talkParticipantEntity.Role = TalkParticipantRole.Attendee;
                talkParticipantEntity.UserId = user.id;

                participantEntities.add(talkParticipantEntity);
            }

            SendMessage.createTalk(_hostActivity, null, participantEntities,
                    new OnGettingTalk() {

                        @Override
                        public void onTalkGot(final Guid newTalkId) {
                            // The callback work runs through runOnUiThread before it touches the
                            // views and starts an activity.
                            _hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingView.dismiss();
                                    if (adapter != null && TalkFragment.this.isAdded()) {
                                        // Stores the new talk id in LoginConfiguration's
                                        // stay-at-chat-list setting before the message list opens.
                                        LoginConfiguration
                                                .setActivityStayAtChatListId(
                                                        _hostActivity, newTalkId);
                                        if (onNewTalkCompleted != null) {
                                            onNewTalkCompleted.newTalkCompleted(newTalkId, true);
                                        }
                                        Intent intent = new Intent(_hostActivity,
                                                MessageListActivity.class);

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("talkId", newTalkId);
                                        String pattern = _hostActivity
                                                .getResources().getString(
                                                        R.string.talk_title_patten);
                                        // The count includes the creator, so picking three users
                                        // formats talk_title_patten with 4.
                                        String title = MessageFormat.format(pattern, selectedUsers
                                                .size() + 1);
                                        bundle.putString("talkName", title);

                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 0);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onGettingTalkFailed() {
                            _hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingView.dismiss();
                                    Toast.makeText(
                                            _hostActivity,
                                            _hostActivity.getResources()
                                                    .getString(
                                                            R.string.create_talk_failed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
        }
    }


}
