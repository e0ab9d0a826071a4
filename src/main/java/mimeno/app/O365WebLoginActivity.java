/*
 * Runs an OAuth authorization-code sign-in in a WebView and hands the code back to the calling
 * activity. onCreate reads a region flag, an optional script and a user name from the intent and
 * wires the cancel and license buttons. It then configures the WebView clients and loads the
 * authorize URL that loadUrl builds for the chosen region. While pages load, the progress bar
 * tracks loading, the script is injected after finished pages, and navigations are watched for the
 * redirect URI carrying the code. Back or cancel clears cookies and finishes with RESULT_CANCELED.
 */
package mimeno.app;

import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.andbase.AbActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;

import com.umeng.analytics.MobclickAgent;

/**
 * Shows the Office 365 OAuth authorize page in a WebView. On success it returns the code in the
 * "AuthCode" extra with RESULT_OK. On cancel it returns RESULT_CANCELED.
 */
public class O365WebLoginActivity extends AbActivity {
	// WebView displaying the login page
	private WebView webView;

	private ProgressBar webLoading;
	/**
	 * Selects the endpoint and redirect URI in loadUrl; when the intent omits IsO365Global it is
	 * false and the non-global endpoint is used.
	 */
	private boolean isO365Global;
	/**
	 * Optional JavaScript run after each finished page, except on the two tenant login pages
	 * matched in onPageFinished.
	 */
	private String jsStr;
	private AbTitleBar mAbTitleBar;
	private Button message;
	private boolean isError;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_o365_web_login);
		// initDate must come before setWebViewListener because loadUrl and onPageFinished read the
		// fields it fills. initView must also come first, since setWebViewListener dereferences
		// webView and webLoading.
		this.initDate();
		this.initActionBar();
		this.initView();
		this.setWebViewListener();
	}

	private void initDate() {
		Intent intent = this.getIntent();
		isO365Global = intent.getBooleanExtra("IsO365Global", false);
		jsStr = intent.getStringExtra("JsStr");
		userName = intent.getStringExtra("UserName");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setWebViewListener() {
		// JavaScript must be enabled both for the login pages and for the javascript: URL used to
		// inject jsStr.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < 100) {
					webLoading.setVisibility(View.VISIBLE);
					webLoading.setProgress(newProgress);
				} else {
					webLoading.setVisibility(View.GONE);
				}
				view.requestFocus();
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A denied-consent redirect clears cookies so the next attempt does not reuse the
				// signed-in session.
				if (url.contains("error=access_denied")) {
					clearCookie();
				}
				// Only the two redirect URIs used in loadUrl are parsed. The code is the text
				// between the first ? and the first &, split on =; for example
				// ?code=abc&session_state=x gives ?code=abc, then [?code, abc], so abc is
				// returned. A URL with no & after the code gives indexEnd -1, and nothing is
				// returned.
				if (url.startsWith("http://o365china.login-redirect.example")
						|| url.startsWith("http://o365.login-redirect.example")) {
					int indexStart = url.indexOf("?");
					int indexEnd = url.indexOf("&");
					if (indexStart != -1 && indexStart != -1
							&& indexStart < indexEnd) {
						String code = url.substring(indexStart, indexEnd);
						String[] strs = code.split("=");
						if (strs.length > 1 && "?code".equals(strs[0])) {
							String authCode = strs[1];
							Intent intent = new Intent();
							intent.putExtra("AuthCode", authCode);
							setResult(RESULT_OK, intent);
							finish();
							overridePendingTransition(R.anim.push_no_anim,
									R.anim.push_to_out);
						}
					}

				}
				// The default handling is returned in every case, including after a code was found
				// and finish was called.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// These are exact string matches, so a login page URL with a query string or
				// trailing slash takes the else branch instead of showing the license button.
				if (url.equals("https://login.microsoftonline.com/common/login")
						|| url.equals("https://login.partner.microsoftonline.cn/common/login")) {
					message.setVisibility(View.VISIBLE);
				} else {
					if (!TextUtils.isEmpty(jsStr)) {
						webView.loadUrl("javascript:" + jsStr);
					}
					webLoading.setVisibility(android.view.View.GONE);
					if (isError) {
						isError = false;
					}
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				isError = true;
			}

			// 重写接收SSL错误方法：拒绝不可信的证书
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				if (handler != null) {
					handler.cancel();
				}
			}

		});
		webView.getSettings().setDomStorageEnabled(true);
		webView.loadUrl(loadUrl());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it always cancels the login rather than stepping back
		// through the WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackMethod();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancel clears cookies so a later login starts without the previous session, then closes with
	 * RESULT_CANCELED.
	 */
	private void onBackMethod() {
		hideKeyboard();
		MobclickAgent.onEvent(O365WebLoginActivity.this,
				getString(R.string.Login_O365_Cancel));
		clearCookie();
		webView.stopLoading();
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.push_no_anim, R.anim.push_to_out);
	}

	/**
	 * getCurrentFocus can return null when nothing has focus; the catch absorbs that exception so
	 * cancelling still proceeds.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		webView = (WebView) this.findViewById(R.id.o365_web);
		webLoading = (ProgressBar) findViewById(R.id.web_loading);
	}

	private void initActionBar() {
		mAbTitleBar = this.getTitleBar();
		// The built-in title bar is hidden, and the layout's own cancel and license buttons take
		// its place.
		mAbTitleBar.setVisibility(View.GONE);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackMethod();
			}
		});

		message = (Button) findViewById(R.id.license_intr);
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the license introduction link in the in-app browser with a default title,
				// no bottom bar and no option to open it in the system browser.
				Intent featureRenewal = new Intent(O365WebLoginActivity.this, InsideWebActivity.class);
				featureRenewal.putExtra("Url", CollaborationHeart.licenseIntroLink());
				featureRenewal.putExtra("MainColorResId", R.color.isetting);
				featureRenewal.putExtra("Title", O365WebLoginActivity.this.getString(R.string.text_o365_license_intro));
				featureRenewal.putExtra("WithNavigationBottomBar", false);
				featureRenewal.putExtra("AllowOpenInSystemBrowser", false);
				featureRenewal.putExtra("WithDefaultTitle", true);
				startActivity(featureRenewal);
			}
		});
	}

	/**
	 * UrlUtility.format fills {0} with the client id and {1} with the redirect URI. The redirect
	 * URI chosen here must match one of the prefixes checked in shouldOverrideUrlLoading, or the
	 * code is never captured.
	 */
	public String loadUrl() {
		String url = "";
		if (isO365Global) {
			String AAD_Tenant = "https://login.windows.net/common/oauth2/authorize?response_type=code&client_id={0}&redirect_uri={1}";
			url = UrlUtility.format(AAD_Tenant,
					"YOUR_O365_CLIENT_ID",
					"http://o365.login-redirect.example");
		} else {
			String AAD_Tenant = "https://login.chinacloudapi.cn/common/oauth2/authorize?response_type=code&client_id={0}&redirect_uri={1}";
			url = UrlUtility.format(AAD_Tenant,
					"YOUR_O365_CHINA_CLIENT_ID",
					"http://o365china.login-redirect.example");
		}
		return url;
	}

	/**
	 * CookieManager is shared by every WebView in the process, so this removes all their cookies,
	 * not only those of the login pages.
	 */
	public void clearCookie() {
		CookieManager cm = CookieManager.getInstance();
		cm.hasCookies();
		cm.removeAllCookie();
	}

}
