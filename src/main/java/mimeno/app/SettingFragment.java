/*
 * Runs the settings screen inside a host activity. onCreateView builds the view, fills the
 * version, corporation, user-name and text-size rows, and registers this fragment as the click and
 * long-click listener. Taps open other activities, start share flows, or sign out. A long press on
 * either version label copies the log file and offers to send it. Shared state links the steps:
 * _hostActivity is set in onAttach and used everywhere, isOnclick gates the version-dialog tap,
 * the static image paths are written by a background thread for later shares, and logFilePath
 * carries the copied log to the report sheet.
 */
package mimeno.app;

import android.app.Activity;
import android.app.Dialog;
import android.common.DeviceUtility;
import android.common.StorageUtility;
import android.common.SystemUtility;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.common.log.PlainLogger;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.bottomsheet.BottomSheet;
import collaboration.infrastructure.ui.bottomsheet.BottomSheetListener;
import collaboration.infrastructure.ui.share.ReportBugActionCallback;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.share.ShareContentActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.GuideWebActivity;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

public class SettingFragment extends BOFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult. A
     * RESULT_OK from the corporation screen signs the user out. A RESULT_OK from the text-size
     * screen refreshes the size label.
     */
    private static final int CORPORATION_ACTIVITY = 101;
    private static final int REQUEST_TEXT_SIZE = 102;

    /**
     * Assigned in onAttach. Nearly every method dereferences it, so none of them can run before
     * the fragment is attached.
     */
    private Activity _hostActivity;
    private Dialog dialog;
    /**
     * paListener receives the callbacks for the app-sharing sheet and is rebuilt on each share
     * tap. platformActionListener serves the log-report sheet and is created once, lazily, in
     * showReportBugsMenu.
     */
    private PlatformActionListener paListener;
    private PlatformActionListener platformActionListener;

    private View view;
    /**
     * Type codes for appendText. Only WECHAT_TEXT, SOCIAL_TEXT, SEMAIL_TEXT and MESSAGE_TEXT
     * produce text; any other value, LINKEDIN_TEXT included, yields an empty string.
     */
    private static final int WECHAT_TEXT = 2;
    private static final int LINKEDIN_TEXT = 3;
    private static final int SEMAIL_TEXT = 4;
    private static final int SOCIAL_TEXT = 5;
    private static final int MESSAGE_TEXT = 6;

    /**
     * Static paths of the share images, written by the thread in initImagePath. They stay null
     * until that thread first finishes, and are set back to null if writing fails. The email and
     * share_weibo routes read them.
     */
    public static String EMAIL_IMAGE_PATH;
    public static String SINA_IMAGE_PATH;
    private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";
    private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";
    /**
     * When a newer version is found, the check image, the arrow and versionText2 are shown and
     * versionText is hidden. Otherwise the layout's default visibility stays.
     */
    private View imageCheckVision;
    private View imageVisionArrow;
    private TextView versionText;
    private TextView versionText2;
    private TextView corporationName;
    private TextView userName;
    /**
     * Filled asynchronously by the getCorporationName callback when the corporation lookup
     * succeeds with a non-null result.
     */
    private String  rootName;
    private TextView textsize;

    /**
     * Set to true once the server-configured version is higher than the installed one. Nothing in
     * this class sets it back to false. The check_version tap shows the dialog only while it is
     * true.
     */
    private boolean isOnclick;
    /**
     * Path of the temporary log copy that showReportBugsMenu stores for bottomSheetListener to
     * attach.
     */
    private String logFilePath;

    public SettingFragment() {
        mPageName = "SettingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialised before any ShareSDK.getPlatform call made by the share listeners.
        ShareSDK.initSDK(CollaborationHeart.getAppContext());
        // Kept in a field because onResume looks up the renewal indicator through it.
        view = inflater.inflate(R.layout.fragment_setting, null);
        // Starts a background thread and returns at once, so the image paths may not be ready when
        // this method returns.
        initImagePath();
        initNotificationCallback();
        initActionBarView();
        getCorporationName();
        // Must run before initData, setListener, the version check and showDefaultTextSize,
        // because they dereference the view fields it assigns.
        initView(view);
        initData(view);
        setListener(view);
        // Passing false only updates the badge and labels; no dialog is shown while the screen is
        // being built.
        checkAppLocationNewVersionInvalid(false);
        showDefaultTextSize();
        return view;
    }

    private void initView(View view) {

        imageCheckVision = view.findViewById(R.id.image_check_vision);
        imageVisionArrow = view.findViewById(R.id.image_vision_arrow);
        versionText2 = (TextView) view.findViewById(R.id.version_text2);
        versionText = (TextView) view.findViewById(R.id.version_text);
        corporationName = (TextView) view.findViewById(R.id.corporation_name);
        userName = (TextView) view.findViewById(R.id.user_name);
        // The label comes from stored configuration. The network lookup in getCorporationName
        // writes rootName, not this label.
        corporationName.setText(DirectoryConfiguration.getCorporationInfoName(_hostActivity));
        textsize = (TextView) view.findViewById(R.id.textSize_size);
        // Fills the user-name label asynchronously, so it can be blank for a moment or stay blank
        // if the lookup fails.
        setUserName();

    }

    private void initData(View view) {


        // Hides the change-password row and its divider for an O365 login or an account type equal
        // to 30, and shows them for every other account.
        if (LoginConfiguration.isO365Login(_hostActivity) || LoginConfiguration.getAccountType(_hostActivity) == 30) {
            view.findViewById(R.id.change_password).setVisibility(View.GONE);
            view.findViewById(R.id.change_password_line).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.change_password).setVisibility(View.VISIBLE);
            view.findViewById(R.id.change_password_line).setVisibility(View.VISIBLE);
        }

        // Both labels get the same text: the configured version name, a space, then the package
        // version name. Only one of them is visible, depending on the version check.
        versionText.setText(LoginConfiguration.getVersionName(_hostActivity) + " " + DeviceUtility.getVersionName(_hostActivity.getApplication()));
        // Long-click must be enabled for onLongClick to receive presses on the version labels.
        versionText.setLongClickable(true);
        versionText2.setText(LoginConfiguration.getVersionName(_hostActivity) + " " + DeviceUtility.getVersionName(_hostActivity.getApplication()));
        versionText2.setLongClickable(true);
    }

    private void setListener(View view) {

        view.findViewById(R.id.personal_info).setOnClickListener(this);
        view.findViewById(R.id.corporation_info).setOnClickListener(this);
        view.findViewById(R.id.textSize_info).setOnClickListener(this);
        view.findViewById(R.id.check_version).setOnClickListener(this);
        view.findViewById(R.id.change_password).setOnClickListener(this);
        view.findViewById(R.id.setting_feedback).setOnClickListener(this);
        view.findViewById(R.id.setting_share).setOnClickListener(this);
        view.findViewById(R.id.setting_questionBack).setOnClickListener(this);
        view.findViewById(R.id.setting_aboutus).setOnClickListener(this);
        view.findViewById(R.id.setting_help).setOnClickListener(this);
        view.findViewById(R.id.push_notification).setOnClickListener(this);
        view.findViewById(R.id.setting_invitation).setOnClickListener(this);
        view.findViewById(R.id.sign_out).setOnClickListener(this);
        view.findViewById(R.id.clear_cache).setOnClickListener(this);
        view.findViewById(R.id.feature_renewal_layout).setOnClickListener(this);
        versionText.setOnLongClickListener(this);
        versionText2.setOnLongClickListener(this);
    }

    private void initNotificationCallback() {

        int resId = R.drawable.notification_start;
        // On API level 21 and above the white notification icon variant is used.
        if (Build.VERSION.SDK_INT >= 21){
            resId = R.drawable.notification_start_white;
        }

        // Creates a new callback on each call. The share tap calls this again, so each share sheet
        // gets a fresh callback.
        paListener = new ShareActionCallback(_hostActivity, resId, getString(R.string.app_name));
    }

    private void showDefaultTextSize(){

        // Maps the stored size setting to a label: 0 gives normal, 1 large, 2 super large. Any
        // other value falls back to normal; a stored 5, for example, shows the normal label.
        switch (LoginConfiguration.getDefaultTextSize(_hostActivity)){

            case 0:
                textsize.setText(R.string.textSize_normal);
                break;
            case 1:
                textsize.setText(R.string.textSize_large);
                break;
            case 2:
                textsize.setText(R.string.textSize_super_large);
                break;
            default:
                textsize.setText(R.string.textSize_normal);
                break;

        }
    }

    @Override
    public void initActionBarView() {

        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        AbTitleBar mAbTitle = ((BaseActivity)_hostActivity).getTitleBar();

        mAbTitle.setVisibility(View.VISIBLE);
        // The title bar belongs to the host activity, so its title and right views are cleared
        // before this screen's title, colour and logo are set.
        mAbTitle.clearTitleView();
        mAbTitle.clearRightView();

        mAbTitle.setTitleText(R.string.sliding_setting);
        mAbTitle.setBackgroundColor(getResources().getColor(R.color.white));
        mAbTitle.setLogo(R.drawable.setting_actionbar_select_bg);

    }

    @Override
    public void refreshFragmentData() {
        // A refresh only re-runs the version check without a dialog, which can switch the screen
        // into the new-version layout.
        checkAppLocationNewVersionInvalid(false);
    }

    /**
     * 检查客户端软件是否有新版本
     */
    private void checkAppLocationNewVersionInvalid(boolean isShowDialog) {

        try {

            // Reads this app's own package info. A NameNotFoundException is only printed, and the
            // screen keeps its current state.
            final PackageInfo pInfo = _hostActivity.getPackageManager().getPackageInfo(_hostActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            // Turns the installed versionName into a long so it can be compared numerically with
            // the version the server reports. When the installed version is equal or higher,
            // nothing changes.
            long version = DirectoryConfiguration.loadClientVersion(pInfo.versionName);
            if (version < LoginConfiguration.getAppCorporationSettingsServerVersion(_hostActivity)) {

                isOnclick = true;

                if (isShowDialog) {

                    String message = _hostActivity.getResources().getString(R.string.new_version_message);
                    // MessageFormat fills the placeholders of the string resource with the server
                    // version.
                    message = MessageFormat.format(message, LoginConfiguration.getAppCorporationSettingsServerVersion(_hostActivity));

                    String contentText = LoginConfiguration.getAppCorporationSettingsServerText(_hostActivity);
                    // Custom server text, when present, replaces the formatted message entirely.
                    // Its CRLF line breaks are first turned into LF.
                    if (!TextUtils.isEmpty(contentText)) {
                        contentText = contentText.replace("\r\n", "\n");
                        message = contentText;
                    }

                    DialogUtility.showAlertDialog(_hostActivity, _hostActivity.getResources().getString(R.string.new_version_message_title), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's button opens the URL configured on the server through a
                            // web intent.
                            _hostActivity.startActivity(SystemUtility.createOpenWebIntent(LoginConfiguration.getAppCorporationSettingsServerURL(_hostActivity)));
                        }
                    });

                }else {


                    // Badge mode: the check image and arrow appear, and versionText2 replaces
                    // versionText so only one version label shows.
                    imageCheckVision.setVisibility(View.VISIBLE);
                    imageVisionArrow.setVisibility(View.VISIBLE);
                    versionText.setVisibility(View.GONE);
                    versionText2.setVisibility(View.VISIBLE);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户的名字
     */
    private void setUserName() {

        // Looks the current user up in the directory repository. The name is set whether the data
        // comes from the network or not; on failure the label keeps its previous text.
        CollaborationHeart.getDirectoryRepository().getUser(DirectoryConfiguration.getUserId(_hostActivity), new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {

                userName.setText(user.name);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onResume() {
        // The renewal indicator shows only if the feature flag is on and either no visit is stored
        // (0) or more than 86,400,000 ms (24 hours) have passed since the stored time. For
        // example, a visit one hour ago gives 3,600,000, which is below the limit, so the
        // indicator is hidden.
        view.findViewById(R.id.show_feature_renewal).setVisibility(LoginConfiguration.isShowFeatureRenewal(_hostActivity)
                && (System.currentTimeMillis() - LoginConfiguration.getFeatureRenewal(_hostActivity) > 24 * 60 * 60 * 1000
                || LoginConfiguration.getFeatureRenewal(_hostActivity) == 0) ? View.VISIBLE : View.GONE);

        super.onResume();
    }

    @Override
    public void onClick(View view) {

        // Rapid repeat taps are dropped before dispatch, so a double tap cannot start two
        // activities.
        if (Utils.isFastDoubleClick()) return;

        Intent intent;
        switch (view.getId()) {
            //个人信息
            case R.id.personal_info:
                // Opens the detail screen of the current user, whose id is read through the
                // application context.
                intent = CollaborationIntentCenter.createUserDetailIntent(_hostActivity, DirectoryConfiguration.getUserId(CollaborationHeart.getAppContext()));
                startActivity(intent);
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_User));
                break;
            case R.id.corporation_info:
                // Started for a result. onActivityResult signs the user out when this screen
                // returns RESULT_OK.
                startActivityForResult(new Intent(_hostActivity, MyCorporationActivity.class), CORPORATION_ACTIVITY);
                //企业信息
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Corporation));
                break;
            case R.id.change_password:
                startActivity(new Intent(_hostActivity, ChangePasswordActivity.class));
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Change_Password));
                // 更改密码
                break;
            case R.id.push_notification:
                //关于用户新消息通知

                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_NewMessage_Notification));

                Intent pushIntent = new Intent(_hostActivity, NotificationSettingActivity.class);
                startActivity(pushIntent);
                break;

            case R.id.textSize_info:

                Intent tIntent = new Intent(_hostActivity, TextSizeActivity.class);
                // On RESULT_OK, onActivityResult re-reads the stored size and updates the label.
                startActivityForResult(tIntent, REQUEST_TEXT_SIZE);
                break;

            case R.id.setting_feedback:
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Feedback));
                // 意见反馈
                try {
                    // Any exception while building or starting the email intent, such as no app
                    // being able to handle it, shows a toast instead of crashing.
                    Intent eIntent = SystemUtility.createSendEmailIntent("feedback@vendor.example", _hostActivity.getResources().getString(R.string.feedback));
                    startActivity(eIntent);
                } catch (Exception ex) {
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.feedback_no_email_application), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.setting_share:
                // The callback, image files and corporation name are refreshed before the sheet
                // opens. The image files are written on a separate thread, so a very quick
                // selection may still see old or null paths.
                initNotificationCallback();
                initImagePath();
                getCorporationName();

                // Shows a grid of the grid_sheet menu items; the selected item goes to
                // shareListener.
                new BottomSheet.Builder(_hostActivity, R.menu.grid_sheet).grid().setListener(shareListener).show();

                break;
            case R.id.setting_questionBack:

                Intent qIntent = new Intent(_hostActivity, FeedBackActivity.class);
                startActivity(qIntent);
                break;

            case R.id.setting_help:
                // 帮助
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Help));
                String webAppBaseurl = DirectoryConfiguration.getDefaultWebAppService(CollaborationHeart.getAppContext());
                // Help opens only when a web app base URL is configured; otherwise the tap just
                // records the event.
                if (!TextUtils.isEmpty(webAppBaseurl)) {
                    Intent hIntent = new Intent(_hostActivity, GuideWebActivity.class);

                    String url = "bo/UserGuide?lcid={0}";
                    // The system language id fills the {0} slot of the relative guide path, and
                    // the result is then joined onto the base URL.
                    url = UrlUtility.format(url, AppProfileUtils.getSystemLanguageId());
                    url = UrlUtility.combine(webAppBaseurl, url);

                    hIntent.putExtra("Url", url);
                    hIntent.putExtra("HaveTable", false);
                    hIntent.putExtra("MainColorResId", R.color.isetting);
                    hIntent.putExtra("Title", _hostActivity.getResources().getString(R.string.help));
                    hIntent.putExtra("WithDefaultTitle", true);
                    startActivity(hIntent);
                }
                break;
            case R.id.check_version:
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Version));
                // 检测新版本
                if (isOnclick) {
                    checkAppLocationNewVersionInvalid(true);
                }
                break;

            case R.id.setting_invitation:
                Intent invitation = new Intent(_hostActivity, InvitationContactsActivity.class);
                invitation.putExtra("AccountName", LoginConfiguration.getAccountName(_hostActivity));
                invitation.putExtra("AccountType", LoginConfiguration.getAccountType(_hostActivity));
                invitation.putExtra("CorporatioinID", DirectoryConfiguration.getCorporationId(_hostActivity));
                invitation.putExtra("UserName", DirectoryConfiguration.getUserInfoName(_hostActivity));
                startActivity(invitation);
                // Replaces the default transition with a slide-in animation for the invitation
                // screen.
                _hostActivity.overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
                break;

            case R.id.clear_cache:
                // 清除缓存
                Intent clearCacheIntent = new Intent(_hostActivity, ClearCacheActivity.class);
                startActivity(clearCacheIntent);
                break;

            case R.id.feature_renewal_layout: {
                // 功能续期页面
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Renewal));
                // Stores the visit time before the page opens, so when the user returns, onResume
                // hides the indicator for the next 24 hours.
                LoginConfiguration.setFeatureRenewal(_hostActivity);
                Intent featureRenewal = new Intent(_hostActivity, InsideWebActivity.class);

                // The language id is appended directly. The client id and corporation id fill {0}
                // and {1} through UrlUtility.format, and the result is joined to the configured
                // service base.
                String patternFeatureRenewal = "Clients/{0}/Corporations/{1}/FeatureRenewal?lcid=" + AppProfileUtils.getSystemLanguageId();
                String mimeNoEngineUrl = DirectoryConfiguration.getDefaultMimeNoService(CollaborationHeart.getAppContext());
                String urlFeatureRenewal = UrlUtility.combine(mimeNoEngineUrl, UrlUtility.format(patternFeatureRenewal, CollaborationHeart.appClientId, DirectoryConfiguration.getCorporationId(_hostActivity)));

                featureRenewal.putExtra("Url", urlFeatureRenewal);
                featureRenewal.putExtra("MainColorResId", R.color.isetting);
                featureRenewal.putExtra("Title", _hostActivity.getResources().getString(R.string.feature_renewal));
                startActivity(featureRenewal);
            }
            break;

            //关于我们
            case R.id.setting_aboutus:

                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_About_Us));
                Intent aIntent = new Intent(_hostActivity, AboutUsActivity.class);
                startActivity(aIntent);
                break;
            case R.id.sign_out:

                // Signing out needs a MainActivity host. Afterwards the row is made unclickable so
                // sign out cannot be started a second time.
                if (!Utils.isFastDoubleClick() && (_hostActivity instanceof MainActivity)) {
                    MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Logout));
                    MainActivity activity = (MainActivity) _hostActivity;
                    activity.signOut();
                    view.setClickable(false);
                }
                break;

        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true only when the log was copied and the report sheet shown. A copy failure is
        // logged and false is returned, so the long press is not consumed.
        boolean handled = false;
        switch (view.getId()) {
            case R.id.version_text:
            case R.id.version_text2:
                // The live log is copied to templog.txt in external storage, and the sheet is
                // given the copy's path, not the live file's.
                String logFile = PlainLogger.instance(null).getFileAbsolutePath();
                String tempLogFile = CollaborationHeart.getAppStorage().getExternalPath("templog.txt");
                try {
                    StorageUtility.copyFile(new File(logFile), new File(tempLogFile));
                    showReportBugsMenu(R.menu.report_bug_sheet, tempLogFile);
                    handled = true;
                } catch (Exception ex) {
                    Logger.error("SettingFragment", "Failed to send log.", ex);
                }

                break;
            default:
                break;
        }
        return handled;
    }


    /**
     * Routes each share item. SMS, email, Wechat and WechatMoments go through ShareSDK platforms
     * using paListener. share_weibo and share_linkedin open ShareContentActivity. An unknown item
     * id does nothing.
     */
    private BottomSheetListener shareListener = new BottomSheetListener() {
        @Override
        public void onSheetShown() {

        }

        @Override
        public void onSheetItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == R.id.share_message) {

                ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
                sp.title = _hostActivity.getResources().getString(R.string.app_name);
                // MESSAGE_TEXT makes appendText put the user's display name into the SMS template.
                sp.text = appendText(MESSAGE_TEXT);
                Platform sms = ShareSDK.getPlatform(_hostActivity, ShortMessage.NAME);
                sms.setPlatformActionListener(paListener); // 设置分享事件回调
                // 执行分享
                sms.share(sp);
            } else if (id == R.id.share_email) {

                Email.ShareParams sp = new Email.ShareParams();
                sp.title = _hostActivity.getResources().getString(R.string.share_conncation_title);
                sp.text = appendText(SEMAIL_TEXT);
                // May be null if the image thread has not finished or has failed.
                sp.imagePath = EMAIL_IMAGE_PATH;


                Platform email = ShareSDK.getPlatform(_hostActivity, Email.NAME);
                email.setPlatformActionListener(paListener);
                email.share(sp);
                // 进邮箱分享
            } else if (id == R.id.share_weibo) {
                // 微博分享

                Intent intent = new Intent(_hostActivity, ShareContentActivity.class);
                // share_weibo uses the social text and passes the image path, unlike the
                // share_linkedin route.
                intent.putExtra("shareText", appendText(SOCIAL_TEXT));
                intent.putExtra("imagePath", SINA_IMAGE_PATH);
                _hostActivity.startActivity(intent);
            } else if (id == R.id.share_wechat) {

                Wechat.ShareParams wsp = new Wechat.ShareParams();
                wsp.title = _hostActivity.getResources().getString(R.string.app_name);
                wsp.text = appendText(SOCIAL_TEXT);
                // Unlike the WechatMoments branch, this branch also sends a URL taken from a
                // string resource.
                wsp.url = _hostActivity.getResources().getString(R.string.share_conncation);
                wsp.shareType = 1;

                Platform wpf = ShareSDK.getPlatform(_hostActivity, Wechat.NAME);
                wpf.setPlatformActionListener(paListener); // 设置分享事件回调
                // 执行分享
                wpf.share(wsp);
            } else if (id == R.id.share_moments) {

                WechatMoments.ShareParams wmsp = new WechatMoments.ShareParams();
                wmsp.title = _hostActivity.getResources().getString(R.string.app_name);
                wmsp.text = appendText(SOCIAL_TEXT);
                wmsp.shareType = 1;

                Platform wmpf = ShareSDK.getPlatform(_hostActivity, WechatMoments.NAME);
                wmpf.setPlatformActionListener(paListener); // 设置分享事件回调
                // 执行分享
                wmpf.share(wmsp);
            } else if (id == R.id.share_linkedin) {

                Intent lintent = new Intent(_hostActivity, ShareContentActivity.class);
                lintent.putExtra("shareText", appendText(SOCIAL_TEXT));
                // This intent carries type=true and no imagePath, which is how it differs from the
                // share_weibo intent to the same activity.
                lintent.putExtra("type", true);
                _hostActivity.startActivity(lintent);
            }
        }

        @Override
        public void onSheetDismissed() {

        }
    };


    /**
     * Handles the log-report sheet. Both routes read logFilePath, which showReportBugsMenu stores
     * just before showing this sheet. Other item ids do nothing.
     */
    private BottomSheetListener bottomSheetListener = new BottomSheetListener() {
        @Override
        public void onSheetShown() {

        }

        @Override
        public void onSheetItemSelected(MenuItem item) {

            int id = item.getItemId();
            if (id == R.id.share_email) {
                // Builds an email intent with the copied log file attached.
                Intent intent = SystemUtility.createSendEmailIntent(_hostActivity, "crashlog@vendor.example", "MimeNo crash log", logFilePath);
                startActivity(intent);
            } else if (id == R.id.share_wechat) {

                Wechat.ShareParams wsp = new Wechat.ShareParams();
                wsp.title = "MimeNo crash log";
                wsp.shareType = 8;
                wsp.filePath = logFilePath;
                // Sends the log as a file, with the notification icon decoded as imageData, and
                // reports results through platformActionListener.
                wsp.imageData = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.notification_start);

                Platform wpf = ShareSDK.getPlatform(_hostActivity, Wechat.NAME);
                wpf.setPlatformActionListener(platformActionListener); // 设置分享事件回调
                // 执行文件分享
                wpf.share(wsp);
            }
        }

        @Override
        public void onSheetDismissed() {

        }
    };

    /**
     * 拼接分享文本
     *
     * @param type SEMAIL_TEXT 发邮件
     *             MESSAGE_TEXT 短信
     *             WECHAT_TEXT、SOCIAL_TEXT 社交应用
     * @return 分享文本，其他类型返回空字符串
     */
    public String appendText(int type) {
        // The default value, returned for any type not matched below.
        String text = "";

        if (type == WECHAT_TEXT || type == SOCIAL_TEXT) {
            text = _hostActivity.getResources().getString(R.string.share_social_app_text);
        } else if (type == SEMAIL_TEXT) {
            // The HTML template, with the user's display name inserted, is converted to plain
            // text.
            text = Html.fromHtml(_hostActivity.getResources().getString(R.string.share_coworkers_email_text, DirectoryConfiguration.getUserInfoName(_hostActivity))).toString();
        }else if(type==MESSAGE_TEXT){
            text = _hostActivity.getResources().getString(R.string.share_sms_text, DirectoryConfiguration.getUserInfoName(_hostActivity));
        }
        return text;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity for every later call; all other methods depend on this
        // assignment.
        _hostActivity = activity;
    }

    @Override
    public void onDestroy() {
        // Drops the view and listener references when the fragment is destroyed.
        this.view = null;
        this.dialog = null;
        this.paListener = null;

        this.imageCheckVision = null;
        this.imageVisionArrow = null;
        this.versionText = null;
        this.versionText2 = null;

        super.onDestroy();
    }

    private void initImagePath() {

        // Writes the share images on a background thread, so decoding and compressing bitmaps stay
        // off the calling thread. Each image is written as JPEG at quality 100 only if its file
        // does not exist yet, so later calls reuse the files. Any Throwable sets both paths to
        // null.
        new Thread() {
            public void run() {
                try {
                    // Fully qualified because the app's own R class is imported into this package.
                    String cachePath = com.mob.tools.utils.R.getCachePath(_hostActivity, null);
                    EMAIL_IMAGE_PATH = cachePath + FILE_EMAIL_NAME;
                    SINA_IMAGE_PATH = cachePath + FILE_SINA_NAME;
                    File file = new File(EMAIL_IMAGE_PATH);
                    File file2 = new File(SINA_IMAGE_PATH);
                    if (!file.exists()) {
                        file.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.share_email_image);
                        FileOutputStream fos = new FileOutputStream(file);
                        pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                    if (!file2.exists()) {
                        file2.createNewFile();
                        Bitmap pic = BitmapFactory.decodeResource(_hostActivity.getResources(), R.drawable.share_sina_image);
                        FileOutputStream fos = new FileOutputStream(file2);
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

    private void getCorporationName() {
        // Requests the stored corporation asynchronously. If no directory engine exists, the
        // lookup is skipped silently.
        GetCorporation getCorporation = new GetCorporation(DirectoryConfiguration.getCorporationId(_hostActivity));
        HttpEngine engine = DirectoryApplication.getDirectoryEngineInstance();
        if (engine != null) {
            engine.invokeAsync(getCorporation, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    DirectoryCorporation directoryCorporation = ((GetCorporation) item).getOutput();
                    // Only a non-null result updates rootName; a failure leaves the earlier value.
                    if (directoryCorporation != null) {
                        rootName = directoryCorporation.name;
                    }
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {

                }
            });
        }
    }

    private void showReportBugsMenu(int menuId, String logFilePath) {
        // An empty or null path shows nothing. The report callback is built once and reused for
        // later reports.
        if (!TextUtils.isEmpty(logFilePath)) {
            if (platformActionListener == null) {
                int resId = R.drawable.notification_start;
                if (Build.VERSION.SDK_INT >= 21) {
                    resId = R.drawable.notification_start_white;
                }

                platformActionListener = new ReportBugActionCallback(_hostActivity, resId, _hostActivity.getResources().getString(R.string.app_name));
            }

            // Stored before the sheet is shown, because bottomSheetListener reads the field, not a
            // parameter.
            this.logFilePath = logFilePath;
            new BottomSheet.Builder(_hostActivity, menuId).grid().setListener(bottomSheetListener).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. On the corporation branch the cast requires
        // the host to be a MainActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CORPORATION_ACTIVITY) {
                MobclickAgent.onEvent(_hostActivity, _hostActivity.getResources().getString(R.string.Home_Setting_Logout));
                MainActivity activity = (MainActivity) _hostActivity;
                activity.signOut();
            } else if(requestCode == REQUEST_TEXT_SIZE){

                showDefaultTextSize();
            }

        }
    }

}
