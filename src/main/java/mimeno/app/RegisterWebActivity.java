package mimeno.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.common.AppConstants;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.json.JsonUtility;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.bo.permission.OnPermissionCallback;
import com.bo.permission.PermissionAlterDialogFactory;
import com.bo.permission.PermissionHelper;
import com.handmark.pulltorefresh.library.internal.Utils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class RegisterWebActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private ProgressBar webLoading;
    private String url;
    private boolean isWithDefaultTitle;
    // Set by onReceivedError and cleared by the next onPageFinished, which then shows the
    // load-failure dialog, so each failed load reports once.
    private boolean isError;
    private LinearLayout navigationBottomBar;
    private ImageButton back, refresh, forward;
    private Context context;
    // Compared with the page's NavigationTo value: VALIDATEACCOUNTVIEW ignoring case, SIGNINVIEW
    // exactly.
    private final String VALIDATEACCOUNTVIEW = "ValidateAccountView";
    private final String SIGNINVIEW = "SignInView";


    private AlertDialog alertDialog;

    private boolean isWithNavigationBottomBar;
    private boolean isAllowOpenInSystemBrowser;

    // mainColorResId becomes the background of each enabled navigation button; disabled buttons
    // get a transparent background instead.
    private int mainColorResId, actionBarIconResId, actionBarBackgroundResId;
    private AbTitleBar mAbTitleBar;

    private boolean isTitleVisible;
    // Chooses which behavior_status value the GoToSignIn broadcast carries.
    private boolean isWechat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_main_web);
        context = this;
        Intent intent = getIntent();

        // The hasExtra check and the false default both leave these flags false when the extra is
        // absent.
        isWithDefaultTitle = intent.hasExtra("WithDefaultTitle")
                && intent.getBooleanExtra("WithDefaultTitle", false);
        isWithNavigationBottomBar = intent.hasExtra("WithNavigationBottomBar")
                && intent.getBooleanExtra("WithNavigationBottomBar", false);
        isAllowOpenInSystemBrowser = intent.hasExtra("AllowOpenInSystemBrowser")
                && intent.getBooleanExtra("AllowOpenInSystemBrowser", false);
        url = intent.getStringExtra("Url");
        isTitleVisible = intent.getBooleanExtra("isTitleVisible", false);
        isWechat = intent.getBooleanExtra("isWechat", false);
        // With no Url, or an empty one, a dialog offers a button that sets RESULT_OK and finishes;
        // onCreate does not return here and goes on building the screen.
        if(TextUtils.isEmpty(url)){
            DialogUtility.showAlertDialogCustomButton(this, R.string.register_email_ok,R.string.register_web_judge,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        mainColorResId = intent.getIntExtra("MainColorResId", 0);

        if (intent.hasExtra("IconRes")) {
            actionBarIconResId = intent.getIntExtra("IconRes", 0);
        }
        if (intent.hasExtra("BackgroundRes")) {
            actionBarBackgroundResId = intent.getIntExtra("BackgroundRes", 0);
        }

        mAbTitleBar = getTitleBar();

        // Only when the title bar is wanted does it get the fixed register logo, a centred white
        // title and one right-hand button; otherwise it is hidden.
        if (isTitleVisible) {
            mAbTitleBar.setLogo(R.drawable.btn_register_bg);
            mAbTitleBar.setTitleText(R.string.register_web_email);
            mAbTitleBar.getTitleTextButton().setTextColor(Color.WHITE);
            mAbTitleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
            mAbTitleBar.getTitleTextLayout().setPadding(-10, 0, 0, 0);
            mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
            mAbTitleBar.setBackgroundResource(R.drawable.register_top);
            mAbTitleBar.clearRightView();

            ImageView register = new ImageView(this);
            register.setBackgroundResource(R.drawable.btn_manual_register_bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 10;
            register.setLayoutParams(params);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps for which Utils.isFastDoubleClick returns true are ignored.
                    if (!Utils.isFastDoubleClick()) {
                        // The manual-service page loads in this same WebView, e.g. service base +
                        // "/UI/ManualService?lcid=" + the system language id.
                        String url = AppConstants.getGlobalboService(RegisterWebActivity.this)
                                + "/UI/ManualService"
                                + "?lcid=" + AppProfileUtils.getSystemLanguageId();
                        webView.loadUrl(url);
                    }
                }
            });
            mAbTitleBar.addRightView(register);
        } else {
            mAbTitleBar.setVisibility(View.GONE);
        }

        navigationBottomBar = (LinearLayout) findViewById(R.id.navigation_bottom_bar);
        // Only the bar's visibility depends on the flag; the three buttons below are looked up and
        // wired either way.
        navigationBottomBar
                .setVisibility(isWithNavigationBottomBar ? View.VISIBLE : View.GONE);

        webView = (WebView) findViewById(R.id.web);
        webLoading = (ProgressBar) findViewById(R.id.web_loading);

        back = (ImageButton) findViewById(R.id.back);
        // All three buttons start disabled; onPageFinished enables them according to the WebView
        // history.
        back.setEnabled(false);
        back.setOnClickListener(this);

        refresh = (ImageButton) findViewById(R.id.refresh);
        refresh.setEnabled(false);
        refresh.setOnClickListener(this);

        forward = (ImageButton) findViewById(R.id.forward);
        forward.setEnabled(false);
        forward.setOnClickListener(this);

        // Applies the initial transparent backgrounds that match the disabled state.
        refreshButtonEnable();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // 点击一些特殊的链接后
                if (isTitleVisible) {
                    // When a page outside the service base URL starts loading, the title bar is
                    // shown again, undoing an earlier HideActionBar command.
                    if (!url.startsWith(AppConstants
                            .getGlobalboService(RegisterWebActivity.this))) {
                        mAbTitleBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // "tel:" may appear anywhere in the URL; only the part from it onwards is handed
                // to ACTION_VIEW, so a URL ending in tel:123 opens tel:123.
                if (url.contains("tel:")) {
                    //用intent启动拨打电话
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url.substring(url.indexOf("tel:"))));
                    startActivity(intent);
                    handled = true;
                } else {
                    String bo = "bo://";
                    if (url.startsWith(bo)) {
                        // Because startsWith succeeded, indexOf returns 0 and the JSON is
                        // everything after the five-character prefix.
                        String json = url.substring(url.indexOf(bo) + bo.length());

                        try {
                            // The payload is percent-decoded before parsing; a bad escape or bad
                            // JSON lands in the catch below.
                            json = URLDecoder.decode(json, "utf-8");

                            JSONObject message = new JSONObject(json);
                            // optString gives "" when CallbackId is missing; the value is echoed
                            // back in the Initilized reply.
                            String callbackId = message.optString("CallbackId");

                            JSONObject data = message.optJSONObject("Data");
                            // The login-start flag changes only when Data carries a non-empty
                            // AccountName and NavigationTo names one of the two known views; any
                            // other value leaves it as it was.
                            if (data != null) {
                                String accountName = data.optString("AccountName");
                                if (!TextUtils.isEmpty(accountName)) {
                                    String back2Where = data.optString("NavigationTo");
                                    if (VALIDATEACCOUNTVIEW.equalsIgnoreCase(back2Where)) {
                                        LoginConfiguration.setStartLoginActivityFlag(RegisterWebActivity.this, false);
                                    } else if (SIGNINVIEW.equals(back2Where)) {
                                        LoginConfiguration.setStartLoginActivityFlag(RegisterWebActivity.this, true);
                                    }
                                }
                            }
                            String actionName = message.optString("ActionName");

                            // Tells the LookupFragment receiver to update the account name, and
                            // also log in when isWechat is set, then closes this screen.
                            if ("GoToSignIn".equals(actionName)) {
                                Intent intent2login = new Intent();
                                intent2login.setAction(LookupFragment.BEHAVIOR_RECEIVER_TAG);
                                if (isWechat) {
                                    intent2login.putExtra("behavior_status", LookupFragment.updateAccountNameAndLogin);
                                } else {
                                    intent2login.putExtra("behavior_status", LookupFragment.updateAccountName);
                                }
                                sendBroadcast(intent2login);
                                finish();
                            } else if ("CloseWebView".equals(actionName)) {
                                finish();
                            } else if ("HideActionBar".equals(actionName)) {
                                mAbTitleBar.setVisibility(View.GONE);
                            } else if ("Initilized".equals(actionName)) {
                                // Replies through the page's BOJSBridge.callbackFromClient with
                                // the received CallbackId and an empty Data object.
                                view.loadUrl("javascript:BOJSBridge.callbackFromClient('{" +
                                        "    \"CallbackId\": \"" + callbackId + "\"," +
                                        "    \"TypeName\": \"ios\"," +
                                        "    \"Data\": {}" +
                                        "}')");
                            } else if ("Backward".equals(actionName)) {
                                // Steps back in the page history when possible; otherwise blanks
                                // and stops the WebView and closes the screen.
                                if (webView.canGoBack()) {
                                    webView.goBack();// 返回上一页
                                } else {
                                    webView.loadUrl("");
                                    webView.stopLoading();
                                    finish();
                                }
                            } else if ("GetDeviceInfo".equalsIgnoreCase(actionName)) {

                            } else if ("DialPhone".equals(actionName)) {
                                // Any exception here, including data being null when the message
                                // had no Data object, shows the no-app toast instead of reaching
                                // the outer catch.
                                try {
                                    startActivity(SystemUtility.createDialIntent(data.optString("PhoneNumber")));
                                } catch (Exception e) {
                                    Toast.makeText(RegisterWebActivity.this, R.string.no_support_app, Toast.LENGTH_SHORT).show();
                                }
                            } else if ("InviteContact".equals(actionName)) {
                                // Contact invitations wait for the contacts permission; QR-code
                                // invitations below open directly.
                                checkContactsPermission(message);
                            } else if ("QRCodeInvite".equals(actionName)) {
                                responseToQrCodeInvite(message);
                            }
                            handled = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            RegisterWebActivity.this.refresh.setEnabled(false);
                            RegisterWebActivity.this.back.setEnabled(false);
                            RegisterWebActivity.this.forward.setEnabled(false);
                            RegisterWebActivity.this.refreshButtonEnable();
                            handled = super.shouldOverrideUrlLoading(view, url);
                        }
                    } else {
                        // For ordinary URLs the buttons are disabled while the page loads, and the
                        // default handling returns false so the WebView loads the URL itself.
                        RegisterWebActivity.this.refresh.setEnabled(false);
                        RegisterWebActivity.this.back.setEnabled(false);
                        RegisterWebActivity.this.forward.setEnabled(false);
                        RegisterWebActivity.this.refreshButtonEnable();
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title replaces the title text unless the default title was
                // requested.
                if (!isWithDefaultTitle) {
                    mAbTitleBar.setTitleText(view.getTitle());
                }
                // Refresh is always enabled after a load; back and forward follow the history, and
                // the backgrounds are repainted to match.
                RegisterWebActivity.this.refresh.setEnabled(true);
                RegisterWebActivity.this.back.setEnabled(view.canGoBack());
                RegisterWebActivity.this.forward.setEnabled(view.canGoForward());
                RegisterWebActivity.this.refreshButtonEnable();
                RegisterWebActivity.this.webLoading.setVisibility(View.GONE);
                if (isError) {
                    isError = false;
                    alertDialog = DialogUtility.showAlertDialogCustomButtons(RegisterWebActivity.this, R.string.register_web_loading_fail, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(100);
                            finish();
                        }
                    });
                }
                // Calls the page's initialize() after every finished load, including a failed one.
                webView.loadUrl("javascript:initialize()");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only records the failure; the dialog waits for onPageFinished.
                isError = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar shows the percentage below 100 and hides once loading completes.
                if (progress < 100) {
                    webLoading.setVisibility(View.VISIBLE);
                    webLoading.setProgress(progress);
                } else {
                    webLoading.setVisibility(View.GONE);
                }
                view.requestFocus();
            }
        });

        // DOM storage is switched on before the first load so the page can use localStorage.
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // These clicks reach the WebView only after onPageFinished has enabled the matching
        // button.
        if (id == R.id.back) {
            this.webView.goBack();
        } else if (id == R.id.refresh) {
            this.webView.reload();
        } else if (id == R.id.forward) {
            this.webView.goForward();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // 按了手机返回虚拟键后让H5退出
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed and passed to the page's keyBack() function; leaving
            // the screen is up to the page, for example through a Backward or CloseWebView
            // command.
            webView.loadUrl("javascript:keyBack()");
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // ***********************************************************************************************
    // ********************** 浏览器菜单部分
    // ***************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The open-in-browser item appears only when the AllowOpenInSystemBrowser extra was true.
        menu.findItem(R.id.browser_settings).setVisible(isAllowOpenInSystemBrowser);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.browser_settings) {
            // Opens the starting URL from the intent, not the page currently shown.
            startActivity(SystemUtility.createOpenWebIntent(url));
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }

        return isConsumed;
    }

    // ***********************************************************************************************
    // ********************** 浏览器菜单部分
    // ***************************************************************************

    private void refreshButtonEnable() {
        // Must be called after every setEnabled change on these buttons, because enabling alone
        // does not repaint their backgrounds.
        this.back.setBackgroundResource(back.isEnabled() ? mainColorResId
                : android.R.color.transparent);
        this.forward.setBackgroundResource(forward.isEnabled() ? mainColorResId
                : android.R.color.transparent);
        this.refresh.setBackgroundResource(refresh.isEnabled() ? mainColorResId
                : android.R.color.transparent);
    }

    @Override
    protected void onDestroy() {
        // Stops any load and drops view references, then swaps in an empty layout before the base
        // class tears down.
        webView.stopLoading();
        webLoading = null;
        navigationBottomBar = null;
        back = null;
        refresh = null;
        forward = null;
        webView = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
        System.exit(0);
    }

    // Replaced by each checkContactsPermission call; permission results are forwarded to the
    // latest helper and ignored while none exists.
    private PermissionHelper permissionHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkContactsPermission(final JSONObject jsonObject) {
        // Granted, pre-granted and no-permission-needed outcomes all open the invitation screen; a
        // plain decline shows a toast; the other two outcomes show an explanation dialog.
        permissionHelper = PermissionHelper.getInstance(this, new OnPermissionCallback() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissionName) {
                responseToInviteContact(jsonObject);
            }

            @Override
            public void onPermissionDeclined(@NonNull String[] permissionName) {
                Toast.makeText(getApplicationContext(), R.string.why_need_read_contacts_permission_for_invite, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionPreGranted(@NonNull String permissionsName) {
                responseToInviteContact(jsonObject);
            }

            @Override
            public void onPermissionNeedExplanation(@NonNull final String permissionName) {
                LoadingView.dismiss();
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(context,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(R.string.why_need_read_contacts_permission_for_invite),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again after the user has read the explanation.
                                permissionHelper.requestAfterExplanation(permissionName);
                            }
                        });
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onPermissionReallyDeclined(@NonNull String permissionName) {
                LoadingView.dismiss();
                AlertDialog alertDialog = PermissionAlterDialogFactory.getAlertDialog(context,
                        getString(R.string.permission_request_title),
                        getString(R.string.permission_allow_prompt),
                        getString(R.string.why_need_read_contacts_permission_for_invite),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a permanent refusal the only way forward is the system
                                // settings screen.
                                permissionHelper.openSettingsScreen();
                            }
                        });
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }

            @Override
            public void onNoPermissionNeeded(@NonNull Object permissionName) {
                responseToInviteContact(jsonObject);
            }
        });
        // Requests only READ_CONTACTS; the outcome arrives through the callbacks above.
        permissionHelper.setForceAccepting(false)
                .request(Manifest.permission.READ_CONTACTS);
    }

    private void responseToInviteContact(JSONObject jsonObject) {
        // Needs a Data entry; if it is not a JSON object, getJSONObject throws and the exception
        // is logged, so no screen opens.
        if (jsonObject != null && jsonObject.has("Data")) {
            try {
                JSONObject dataJson = jsonObject.getJSONObject("Data");
                String accountName = dataJson.optString("AccountName");
                int accountType = dataJson.optInt("AccountType");
                Guid corporationId = JsonUtility.optGuid(dataJson, "CorporatioinID");
                String back2Where = dataJson.optString("NavigationTo");
                String userName = dataJson.optString("UserName");
                // The invitation screen receives the account fields plus NavigationTo; optString
                // and optInt fill missing fields with "" or 0.
                Intent intent = new Intent(RegisterWebActivity.this, InvitationContactsActivity.class);
                intent.putExtra("AccountName", accountName);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("NavigationTo", back2Where);
                intent.putExtra("CorporatioinID", corporationId);
                intent.putExtra("UserName", userName);
                startActivity(intent);
                overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void responseToQrCodeInvite(JSONObject jsonObject) {
        // Same payload as for contact invitations, but NavigationTo is read and not passed to the
        // QR-code screen.
        if (jsonObject != null && jsonObject.has("Data")) {
            try {
                JSONObject dataJson = jsonObject.getJSONObject("Data");
                String accountName = dataJson.optString("AccountName");
                int accountType = dataJson.optInt("AccountType");
                Guid corporationId = JsonUtility.optGuid(dataJson, "CorporatioinID");
                String back2Where = dataJson.optString("NavigationTo");
                String userName = dataJson.optString("UserName");
                Intent intent = new Intent(RegisterWebActivity.this, NewCreateCorporationQrActivity.class);
                intent.putExtra("AccountName", accountName);
                intent.putExtra("AccountType", accountType);
                intent.putExtra("CorporatioinID", corporationId);
                intent.putExtra("UserName", userName);
                startActivity(intent);
                overridePendingTransition(R.anim.push_bottm_in, R.anim.push_no_anim);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
