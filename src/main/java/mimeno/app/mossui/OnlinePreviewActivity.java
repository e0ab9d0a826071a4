/*
 * Shows a document in a WebView by building a personal-site preview URL from an account email and
 * the e-tag passed in the intent. onCreate sets up the title bar from the FILE_NAME extra, then
 * initWebView picks whose email to use, fills the global or China template and loads the URL. A
 * loading view covers the page until the load finishes or fails. onDestroy nulls the handler, and
 * the page callbacks check it before posting their delayed dismissals.
 */
package mimeno.app.mossui;

import android.annotation.SuppressLint;
import android.common.UrlUtility;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mimeno.app.R;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class OnlinePreviewActivity extends BaseActivity {
    /**
     * 海外版
     */
    private static String GLOBAL_ON_LINE_BASE_URL = "https://{0}-my.sharepoint.com/personal/{1}/_layouts/15/WopiFrame.aspx?sourcedoc={2}";
    /**
     * Same three placeholders as the global template: {0} the part of the email domain before its
     * first dot, {1} the email with "@" and dots turned into underscores, {2} the e-tag key.
     */
    private static String CHINA_ON_LINE_BASE_URL = "https://{0}-my.sharepoint.cn/personal/{1}/_layouts/15/WopiFrame.aspx?sourcedoc={2}";
    /**
     * Intent extra keys: the document e-tag, the title shown, the other user's email, and whether
     * the signed-in user's own account is used.
     */
    public static final String E_TAG_KEY = "e_tag_key";
    public static final String FILE_NAME = "fileName";
    public static final String OTHER_EMAIL = "other_email";
    public static final String IS_ME_MOSS = "isMeMoss";
    private WebView webView;
    /**
     * Main-thread handler that delays dismissing the loading view; nulled in onDestroy so
     * callbacks arriving later post nothing.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_online_preview);
        initActionBar();
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        String tagKey = getIntent().getStringExtra(E_TAG_KEY);
        String emailName = LoginConfiguration.getAccountName(this);
        String url = "";
        boolean isMeMoss = getIntent().getBooleanExtra(IS_ME_MOSS,false);
        // When IS_ME_MOSS is false or absent, the email comes from OTHER_EMAIL instead of the
        // signed-in account.
        if(!isMeMoss){
            emailName = getIntent().getStringExtra(OTHER_EMAIL);
        }
        if (!TextUtils.isEmpty(emailName)) {
            try {
                String userName = emailName.split("@")[0];
                String company = emailName.split("@")[1];
                String companyName = company.substring(0, company.indexOf("."));
                emailName = emailName.replaceAll("@", "_").replace(".", "_");
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(companyName)) {
                    // The account's region setting decides which domain template is filled.
                    if (LoginConfiguration.isO365Global(this)) {
                        url = UrlUtility.format(GLOBAL_ON_LINE_BASE_URL, companyName, emailName, tagKey);
                    } else {
                        url = UrlUtility.format(CHINA_ON_LINE_BASE_URL, companyName, emailName, tagKey);
                    }
                }
            } catch (Exception e) {
            }
        }
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Shown before loading; dismissed only by the delayed runnables in onPageFinished or
        // onReceivedError.
        LoadingView.show(OnlinePreviewActivity.this, this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Every certificate error cancels the request instead of continuing it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (OnlinePreviewActivity.this.handler != null) {
                    // Once loaded, the page's own title replaces the file name set by
                    // initActionBar.
                    getTitleBar().setTitleText(view.getTitle());
                    // Dismissal waits one second after the page finishes.
                    OnlinePreviewActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingView.dismiss();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This callback checks handler for null as onPageFinished does.
                if (OnlinePreviewActivity.this.handler != null) {
                    // After the same one-second delay the loading view is dismissed and a
                    // preview_failed toast is shown.
                    OnlinePreviewActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingView.dismiss();
                            showToast(R.string.preview_failed);
                        }
                    }, 1000);
                }
            }
        });
        webView.loadUrl(url);
    }

    private void initActionBar() {
        String titleText = getIntent().getStringExtra(FILE_NAME);
        AbTitleBar abTitleBar = getTitleBar();
        // A missing FILE_NAME extra leaves the title empty instead of passing null.
        abTitleBar.setTitleText(titleText == null ? "" : titleText);
        abTitleBar.setLogo(R.drawable.btn_ishare_point_back_arrow);
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_moss_bg));
        responseToBack(abTitleBar);
    }

    private void responseToBack(AbTitleBar abTitleBar) {
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView = null;
        handler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity at once instead of going back in the WebView's history.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
