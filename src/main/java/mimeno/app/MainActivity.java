package mimeno.app;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.app.Service.CoreService;
import mimeno.app.Service.CoreServiceInterface;
import mimeno.app.action.MimeNoHeart;
import mimeno.app.adapter.LicenseAdapter;
import mimeno.app.login.LoginHandler;
import mimeno.app.talktime.action.LoadingData;
import mimeno.app.widget.WebModuleCallback;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMenuView;
import mimeno.common.invokeitems.LicenseReminder;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The main screen. While no one is signed in it hands over to LoginActivity (corporation lookup,
 * then the password) and stays beneath it; once signed in it shows the modules of the app profile
 * (MimeNoHeart.moduleApplications) in the side drawer by their menu views, with the settings page
 * last, and one module's main page at a time below the title bar, whose logo opens the drawer.
 * Extras: "EXIT" closes it (the login screen's back key), "isLoginCompleted" comes with a sign-in
 * that has just loaded the modules, "isLoginUser" with a start by the user, and
 * "StartFromNotification" with a tapped notification, whose extras go to the module named by
 * their "AppId". Signed in, it starts CoreService, whose WebSocket messages CoreReceiver passes on
 * by broadcast; signing out closes it. A new chat message there syncs the talks (LoadingData), and
 * the unread total it posts (5191) shows on the drawer row of each module that counts unread
 * notifications.
 */
public class MainActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private LinearLayout drawerMenu;
    private Fragment currentPage;
    /** The pages opened since the sign-in: each stays, hidden, while another is shown. */
    private final List<Fragment> pages = new ArrayList<Fragment>();
    private SettingFragment settingFragment;
    private WebModuleCallback webModuleCallback;
    private MessageReceiver messageReceiver;
    private boolean isChecked = false;
    private final Map<ModuleApplication, TextView> unreadBadges = new HashMap<ModuleApplication, TextView>();
    private final Observer unreadChanged = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            showUnreadCounts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        setAbContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerMenu = (LinearLayout) findViewById(R.id.drawer_menu);
        getTitleBar().setLogoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter(CoreServiceInterface.ACTION_MAINACTIVITY_RECVMSG);
        filter.addCategory(CoreServiceInterface.CATEGORY_MAINACTIVITY_MESSAGERECEIVER_NAME);
        registerReceiver(messageReceiver, filter);
        NotificationCenter.getInstance().addObserver(5191, unreadChanged);

        start(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        start(intent);
    }

    @Override
    protected void onDestroy() {
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            NotificationCenter.getInstance().removeObserver(5191, unreadChanged);
        }
        super.onDestroy();
    }

    /**
     * Shows the modules when a sign-in holds; when only the modules are missing (the process was
     * restarted) a start by the user ("isLoginUser") signs in again with the stored password;
     * otherwise the sign-in screens open.
     */
    private void start(Intent intent) {
        boolean signedIn = LoginConfiguration.getLoginStatus(this) == LoginConfiguration.LoginStatus.LOGIN_SUCCESS;
        if (signedIn && MimeNoHeart.moduleApplications != null) {
            showModules();
            if (intent.getBooleanExtra("StartFromNotification", false) && intent.getExtras() != null) {
                ModuleApplication module = MimeNoHeart.getModuleApplication((Guid) intent.getSerializableExtra("AppId"));
                if (module != null) {
                    openModule(module);
                    module.onNotify(this, intent.getExtras());
                }
            }
        } else if (signedIn && intent.getBooleanExtra("isLoginUser", false)
                && !LoginConfiguration.isO365Login(this)
                && !TextUtils.isEmpty(LoginConfiguration.getPassword(this))) {
            signInAgain();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void signInAgain() {
        LoadingView.show(this, this, R.string.alert_message_login);
        CollaborationHeart.initializeCorporation(this);
        new LoginHandler(this).reLogin(LoginConfiguration.getAccountType(this),
                LoginConfiguration.getAccountName(this), LoginConfiguration.getPassword(this), true,
                new LoginHandler.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        LoadingView.dismiss();
                        showModules();
                    }

                    @Override
                    public void onFailure(int errCode, int statusCode, HttpInvokeItem item) {
                        LoadingView.dismiss();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                });
    }

    /**
     * Fills the drawer with each module's menu views, then the settings page, and shows the first
     * module unless a page is already shown.
     */
    private void showModules() {
        drawerMenu.removeAllViews();
        unreadBadges.clear();
        LayoutInflater inflater = getLayoutInflater();
        for (final ModuleApplication module : MimeNoHeart.moduleApplications) {
            ArrayList<ModuleMenuView> menuViews = module.getModuleMenuViews();
            for (int main = 0; main < menuViews.size(); main++) {
                ModuleMenuView menuView = menuViews.get(main);
                View row = addDrawerRow(inflater, menuView.mainMenu, false);
                TextView trial = (TextView) row.findViewById(R.id.drawer_item_trial);
                if (module.isTrial && module.remainDays > 0) {
                    trial.setText(getString(R.string.module_trial_days_left, module.remainDays));
                    trial.setVisibility(View.VISIBLE);
                }
                if (main == 0 && module.getUnreadNotificationCount() >= 0) {
                    unreadBadges.put(module, (TextView) row.findViewById(R.id.drawer_item_count));
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openModule(module);
                    }
                });
                if (menuView.subMenus == null) {
                    continue;
                }
                for (int sub = 0; sub < menuView.subMenus.size(); sub++) {
                    final int mainIndex = main;
                    final int subIndex = sub;
                    addDrawerRow(inflater, menuView.subMenus.get(sub), true).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            module.onDrawerMenuSelected(mainIndex, subIndex, MainActivity.this);
                        }
                    });
                }
            }
        }
        addDrawerRow(inflater, new ModuleMenuView.DrawerMenu(R.drawable.setting_actionbar_select_bg, R.string.sliding_setting), false)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (settingFragment == null) {
                            settingFragment = new SettingFragment();
                        }
                        showPage(settingFragment, "Setting");
                    }
                });

        showUnreadCounts();
        if (currentPage == null && !MimeNoHeart.moduleApplications.isEmpty()) {
            openModule(MimeNoHeart.moduleApplications.get(0));
        }
        if (!isChecked) {
            isChecked = true;
            startService(CoreService.startIntent());
            checkLicence();
            new LoginHandler(this).checkAppNewVersionInvalid();
        }
    }

    /** Each counting module's unread notifications on its drawer row, hidden when none. */
    private void showUnreadCounts() {
        for (Map.Entry<ModuleApplication, TextView> badge : unreadBadges.entrySet()) {
            int count = badge.getKey().getUnreadNotificationCount();
            badge.getValue().setText(String.valueOf(count));
            badge.getValue().setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private View addDrawerRow(LayoutInflater inflater, ModuleMenuView.DrawerMenu menu, boolean isSubMenu) {
        View row = inflater.inflate(R.layout.main_drawer_item, drawerMenu, false);
        ImageView icon = (ImageView) row.findViewById(R.id.drawer_item_icon);
        TextView name = (TextView) row.findViewById(R.id.drawer_item_name);
        name.setText(menu.menuText != null ? menu.menuText
                : menu.appNameResId != 0 ? getString(menu.appNameResId) : "");
        if (menu.icon != null) {
            icon.setImageDrawable(menu.icon);
        } else if (menu.resId != 0) {
            icon.setImageResource(menu.resId);
        } else if (menu.resName != null) {
            icon.setImageResource(getResources().getIdentifier(menu.resName, "drawable",
                    menu.packageName != null ? menu.packageName : getPackageName()));
        } else if (!TextUtils.isEmpty(menu.iconUrl)) {
            BOImageLoader.getInstance().DisplayImage(menu.iconUrl, icon);
        }
        if (isSubMenu) {
            row.setPadding(row.getPaddingLeft() * 3, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        }
        drawerMenu.addView(row);
        return row;
    }

    /**
     * A module whose licence or trial has run out (no days remain) is not opened; the expiry notice
     * is shown instead.
     */
    public void openModule(ModuleApplication module) {
        if (module.remainDays == 0) {
            drawerLayout.closeDrawer(GravityCompat.START);
            DialogUtility.showExpiredDialogNotFinish(this);
            return;
        }
        showPage(module.fragment, module.appId.toString());
    }

    private void showPage(Fragment page, String tag) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (page == currentPage) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentPage instanceof BOFragment) {
            ((BOFragment) currentPage).onHideFragment();
        }
        if (currentPage != null) {
            transaction.hide(currentPage);
        }
        webModuleCallback = null;
        currentPage = page;
        if (pages.contains(page)) {
            transaction.show(page);
            if (page instanceof BOFragment) {
                ((BOFragment) page).initActionBarView();
            }
        } else {
            pages.add(page);
            transaction.add(R.id.main_container, page, tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks for the corporation's licences (once a sign-in shows the modules, with the check for a
     * newer version of the app), and lists them when the service has a reminder or some licence
     * has expired.
     */
    private void checkLicence() {
        LicenseReminder item = new LicenseReminder(DirectoryConfiguration.getCorporationId(this));
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(item, 3, true,
                new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.LoadingData, false) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem item, boolean fromCache) {
                        LicenseReminder.Result result = ((LicenseReminder) item).getOutput();
                        if (result.code == 0 && (!result.textList.isEmpty() || !result.expiredItems.isEmpty())) {
                            showLicenceReminder(result);
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem item, boolean fromCache) {
                    }
                });
    }

    private void showLicenceReminder(LicenseReminder.Result result) {
        View view = getLayoutInflater().inflate(R.layout.license_dialog, null);
        ((TextView) view.findViewById(R.id.license_text)).setText(TextUtils.join("\n", result.textList));
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.license_list);
        LicenseAdapter adapter = new LicenseAdapter(this);
        adapter.setData(result.expiredItems, result.nonExpiredItems);
        // The adapter takes the group of licences still running as group 0, so it can only show
        // both groups or that one.
        if (!result.nonExpiredItems.isEmpty()) {
            list.setAdapter(adapter);
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                list.expandGroup(group);
            }
        } else {
            list.setVisibility(View.GONE);
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.license_reminder_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_confirm, null)
                .show();
    }

    public void setWebModuleCallback(WebModuleCallback callback) {
        webModuleCallback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (webModuleCallback != null && webModuleCallback.onCallback(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the sign-in: the hub connection is closed, the token and password are forgotten (the account name stays for the next
     * sign-in), the modules and the pages they showed are dropped, and the sign-in screen opens.
     */
    public void signOut() {
        startService(CoreService.closeIntent());
        DirectoryConfiguration.setAccessToken(this, "");
        LoginConfiguration.setPassword(this, "");
        if (MimeNoHeart.moduleApplications != null) {
            for (ModuleApplication module : MimeNoHeart.moduleApplications) {
                module.destroyModuleApplication();
            }
            MimeNoHeart.moduleApplications = null;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            transaction.remove(page);
        }
        transaction.commitAllowingStateLoss();
        pages.clear();
        currentPage = null;
        settingFragment = null;
        webModuleCallback = null;
        isChecked = false;
        drawerMenu.removeAllViews();
        unreadBadges.clear();
        getTitleBar().clearTitleView();
        getTitleBar().clearRightView();
        MainApplication.resetHttpEngines();
        CollaborationHeart.resetCollaborationHeart(this);
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * The messages of the WebSocket hub that CoreReceiver passes on: a sign-in elsewhere ends this
     * one; a new chat message also syncs the talks, and the talk list (521) is drawn again when the
     * sync ends; a message naming a module by its "AppId" goes to that module's push receiver; each
     * refreshes the page shown.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            int msgId = extras == null ? -1 : extras.getInt("msgId", -1);
            if (msgId == CoreServiceInterface.MSG_ID_KickOut) {
                if (MimeNoHeart.moduleApplications != null) {
                    Toast.makeText(MainActivity.this, R.string.signed_in_elsewhere, Toast.LENGTH_LONG).show();
                    signOut();
                }
            } else {
                if (msgId == CoreServiceInterface.MSG_ID_RefreshTalkTimeDetail) {
                    new LoadingData(MainActivity.this) {
                        @Override
                        protected void onPostExecute(Integer unread) {
                            super.onPostExecute(unread);
                            NotificationCenter.getInstance().postNotification(521, "");
                        }
                    }.execute();
                }
                ModuleApplication module = extras == null ? null
                        : MimeNoHeart.getModuleApplication((Guid) extras.getSerializable("AppId"));
                if (module != null) {
                    module.notificationReceived(extras.getString("msg"));
                }
                if (currentPage instanceof BOFragment) {
                    ((BOFragment) currentPage).refreshFragmentData();
                }
            }
        }
    }
}
