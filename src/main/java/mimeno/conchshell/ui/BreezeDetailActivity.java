/*
 * Shows one breeze's web page in a WebView. The breeze comes either as a Breeze parcelable under
 * the "Breeze" extra or as an id under "BreezeId", which is fetched with GetBreezeDetail. Both
 * paths end in onBreezeSuccess, which marks an unread breeze as read, sets the title and url, and
 * only then builds the WebView in initWidgetAndListener. Until that point the view fields stay
 * null. Page loads get accessToken and lcid query parameters appended, and
 * shouldOverrideUrlLoading routes links clicked inside the page. After each page finishes, the
 * back, refresh and forward buttons are enabled from the WebView's history and then recolored by
 * refreshButtonEnable.
 */
package mimeno.conchshell.ui;

import android.common.Guid;
import android.common.SystemUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.httpinvokeitems.GetBreezeDetail;
import mimeno.conchshell.httpinvokeitems.MarkReadBreeze;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

public class BreezeDetailActivity extends BaseActivity implements View.OnClickListener {
	private Breeze breeze;
	private String title;
	private String url;

	private ImageButton back;
	private ImageButton refresh;
	private ImageButton forward;
	private WebView webView;
	private ProgressBar webLoading;
	private LinearLayout navigationBottomBar;
	private RelativeLayout rl_no_result;

	/**
	 * These flags are fixed by initMemberVariable: the default title is shown, the bottom bar is
	 * hidden, and the open-in-browser menu item is hidden.
	 */
	private boolean isWithDefaultTitle;
	private boolean isWithNavigationBottomBar;
	private boolean isAllowOpenInSystemBrowser;
	/**
	 * Set by onReceivedError. It is read only when the default title is off.
	 */
	private boolean isError;
	private AbTitleBar mAbTitleBar;

	private int mainColorResId;
	private Guid breezeId;
	private Intent intent;
	private int actionBarIconResId;
	private int actionBarBackgroundResId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_main_web);
		initData();
		// With neither extra, nothing is loaded and the title bar is not set up.
		if (breeze != null) {
			onBreezeSuccess(breeze);
		} else if (!Guid.isNullOrEmpty(breezeId)) {
			getBreezeDetail(breezeId);
		}
	}

	private void initData() {
		intent = this.getIntent();
		breeze = (Breeze) intent.getParcelableExtra("Breeze");
		breezeId = (Guid) intent.getSerializableExtra("BreezeId");
		// The title bar is configured right away from the intent's title, before any network data
		// arrives.
		if (breeze != null) {
			title = breeze.getTitle();
			initMemberVariable();
			initAbTitleBar();

		} else if (!Guid.isNullOrEmpty(breezeId)) {
			title = intent.getStringExtra("Title");
			initMemberVariable();
			initAbTitleBar();
		}
	}

	private void initMemberVariable() {
		isWithDefaultTitle = true;
		isWithNavigationBottomBar = false;
		isAllowOpenInSystemBrowser = false;
		mainColorResId = R.color.MainColorResId;
		actionBarIconResId = R.drawable.btn_setting_back;
		actionBarBackgroundResId = R.drawable.actionbar_conchshell_bg;
	}

	private void initAbTitleBar() {
		mAbTitleBar = this.getTitleBar();
		// Because initMemberVariable sets isWithDefaultTitle to true, this shows the breeze title,
		// or an empty string when the title is empty or null.
		if (isWithDefaultTitle) {
			mAbTitleBar
					.setTitleText(TextUtils.isEmpty(title) ? "" : title);
		} else {
			mAbTitleBar.setTitleText("");
		}
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar
				.setLogo(actionBarIconResId == 0 ? R.drawable.btn_seting_selector
						: actionBarIconResId);
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources().getDrawable(
				actionBarBackgroundResId == 0 ? R.drawable.actionbar_setting_bg
						: actionBarBackgroundResId));

		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView == null) {
					finish();
				} else {
					// Loading an empty URL and stopping before finish() halts the current page,
					// the same way the back key does.
					webView.loadUrl("");
					webView.stopLoading();
					finish();
				}
			}
		});
	}

	private void initWidgetAndListener() {
		rl_no_result = (RelativeLayout) this.findViewById(R.id.rl_no_result);
		navigationBottomBar = (LinearLayout) this
				.findViewById(R.id.navigation_bottom_bar);
		navigationBottomBar
				.setVisibility(isWithNavigationBottomBar ? View.VISIBLE
						: View.GONE);
		webView = (WebView) this.findViewById(R.id.web);
		webLoading = (ProgressBar) this.findViewById(R.id.web_loading);
		back = (ImageButton) this.findViewById(R.id.back);
		// The buttons start disabled until the first onPageFinished. refreshButtonEnable then
		// paints them transparent.
		back.setEnabled(false);
		back.setOnClickListener(this);
		refresh = (ImageButton) this.findViewById(R.id.refresh);
		refresh.setEnabled(false);
		refresh.setOnClickListener(this);
		forward = (ImageButton) this.findViewById(R.id.forward);
		forward.setEnabled(false);
		forward.setOnClickListener(this);
		refreshButtonEnable();
		// 自定义的WebViewClient
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("tel:")) {
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(url.substring(url.indexOf("tel:"))));
					startActivity(intent);
					if (url.contains("?")) {
						view.loadUrl(BreezeDetailActivity.this.url + "&&accessToken="
								+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
								+ "&&lcid="
								+ AppProfileUtils.getSystemLanguageId());
					} else {
						view.loadUrl(BreezeDetailActivity.this.url + "?accessToken="
								+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
								+ "&&lcid="
								+ AppProfileUtils.getSystemLanguageId());
					}
				} else if (!isSameOrigin(url)) {
					view.loadUrl(url);
				} else {
					if (url.contains("?")) {
						view.loadUrl(url + "&&accessToken="
								+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
								+ "&&lcid="
								+ AppProfileUtils.getSystemLanguageId());
					} else {
						view.loadUrl(url + "?accessToken="
								+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
								+ "&&lcid="
								+ AppProfileUtils.getSystemLanguageId());
					}
				}
				// Navigation is disabled while the new page loads, until onPageFinished turns the
				// buttons back on.
				refresh.setEnabled(false);
				back.setEnabled(false);
				forward.setEnabled(false);
				refreshButtonEnable();
				// Returning true tells the WebView this code has handled the navigation itself.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This branch runs only when the default title is off. It then shows the page's
				// own title, or the stored title after a load error.
				if (!isWithDefaultTitle) {
					if (isError == false) {
						mAbTitleBar.setTitleText(view.getTitle());
					} else {
						mAbTitleBar.setTitleText(title);
					}
				}
				// onDestroy nulls these fields, so a late callback skips the button updates.
				if (refresh != null) {
					refresh.setEnabled(true);
					back.setEnabled(view.canGoBack());
					forward.setEnabled(view.canGoForward());
					refreshButtonEnable();
					webLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				isError = true;
				Toast.makeText(BreezeDetailActivity.this, R.string.network_disable,
						Toast.LENGTH_SHORT).show();
				// Shows the empty-result overlay over the page.
				rl_no_result.setVisibility(View.VISIBLE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress bar is visible only while progress is below 100.
				if (newProgress < 100) {
					if (webLoading != null) {
						webLoading.setVisibility(View.VISIBLE);
						webLoading.setProgress(newProgress);
					}
				} else {
					if (webLoading != null) {
						webLoading.setVisibility(View.GONE);
					}
				}
			}
		});
		// url comes from breeze.getUrl() and must be non-null here. The same "?" or "&&" rule as
		// for in-page links applies.
		if (url.contains("?")) {
			webView.loadUrl(url
					+ "&&accessToken="
					+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
					+ "&&lcid=" + AppProfileUtils.getSystemLanguageId());
		} else {
			webView.loadUrl(url
					+ "?accessToken="
					+ DirectoryConfiguration.getAccessToken(BreezeDetailActivity.this)
					+ "&&lcid=" + AppProfileUtils.getSystemLanguageId());
		}
	}

	/**
	 * The loading view is shown until a callback dismisses it.
	 */
	private void getBreezeDetail(Guid breezeId) {
		LoadingView.show(this, this);
		GetBreezeDetail getBreezeDetail = new GetBreezeDetail(breezeId, false);
		ConchShellApplication.getConchShellEngineInstance().invokeAsync(getBreezeDetail,
				3, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
						LoadingView.dismiss();
						BreezeInfo breezeInfo = (BreezeInfo) ((GetBreezeDetail) invokeItem).getResultObject();
						// The breeze is shown only for code 0 with a breeze present. Anything else
						// shows the network toast.
						if (breezeInfo.getCode() == 0 && breezeInfo.getBreeze() != null) {
							onBreezeSuccess(breezeInfo.getBreeze());
						}else{
							Toast.makeText(BreezeDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
						// Failures reported for a cached result change nothing on screen. Only a
						// non-cache failure dismisses the loading view and shows the toast.
						if (!isFromCache) {
							LoadingView.dismiss();
							Toast.makeText(BreezeDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	private void onBreezeSuccess(Breeze breeze) {
		// The read request is sent only for a breeze that is still unread, so opening an
		// already-read breeze sends nothing.
		if (!breeze.isHasRead()) {
			markReadBreeze(breeze.getId());
		}
		this.title = breeze.getTitle();
		if (isWithDefaultTitle) {
			mAbTitleBar
					.setTitleText(TextUtils.isEmpty(title) ? "" : title);
		} else {
			mAbTitleBar.setTitleText("");
		}
		url = breeze.getUrl();
		// The WebView and its listeners are built only here. This runs once per path through
		// onCreate.
		initWidgetAndListener();
	}

	private void markReadBreeze(final Guid breezeId) {
		MarkReadBreeze markReadBreeze = new MarkReadBreeze(
				DirectoryConfiguration.getUserId(this), breezeId);
		ConchShellApplication.getConchShellEngineInstance().invokeAsync(markReadBreeze,
				3, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem invokeItem, boolean isFromCache) {
						MarkReadBreeze markReadBreeze = (MarkReadBreeze) invokeItem;
						HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput) markReadBreeze
								.getOutput();
						// On success, two notifications are posted, the second carrying the breeze
						// id. The result intent then carries BreezeId back to the starting
						// activity with RESULT_OK.
						if (output.code == 0) {
							NotificationCenter.getInstance().postNotification(
									9035, null);
							NotificationCenter.getInstance().postNotification(
									8275, breezeId);
							Intent intent = new Intent();
							intent.putExtra("BreezeId", breezeId);
							setResult(RESULT_OK, intent);
						}
					}

					// A failed read request leaves the activity result unset.
					@Override
					public void handleFailure(HttpInvokeItem invokeItem, boolean isFromCache) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// These listeners are attached only in initWidgetAndListener, which also assigns webView,
		// so webView is set whenever this runs.
		if (id == R.id.back) {
			webView.goBack();
		} else if (id == R.id.refresh) {
			webView.reload();
		} else if (id == R.id.forward) {
			webView.goForward();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key stops the page and finishes the activity. The event is then still passed to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null) {
				webView.loadUrl("");
				webView.stopLoading();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.browser, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The system-browser item follows isAllowOpenInSystemBrowser, which initMemberVariable
		// sets to false.
		menu.findItem(R.id.browser_settings).setVisible(isAllowOpenInSystemBrowser);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.browser_settings) {
			// Opens the current breeze url, without the appended parameters, in an outside
			// browser.
			startActivity(SystemUtility.createOpenWebIntent(url));
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private boolean isSameOrigin(String target) {
		if (url == null || target == null) {
			return false;
		}
		Uri base = Uri.parse(url);
		Uri other = Uri.parse(target);
		String baseHost = base.getHost();
		String baseScheme = base.getScheme();
		return baseHost != null && baseScheme != null
				&& baseHost.equalsIgnoreCase(other.getHost())
				&& baseScheme.equalsIgnoreCase(other.getScheme())
				&& base.getPort() == other.getPort();
	}

	/**
	 * Enabled buttons get the main color background and disabled ones turn transparent. This must
	 * run after every setEnabled change to stay in step.
	 */
	private void refreshButtonEnable() {
		back.setBackgroundResource(back.isEnabled() ? mainColorResId
				: android.R.color.transparent);
		forward.setBackgroundResource(forward.isEnabled() ? mainColorResId
				: android.R.color.transparent);
		refresh.setBackgroundResource(refresh.isEnabled() ? mainColorResId
				: android.R.color.transparent);
	}

	@Override
	protected void onDestroy() {
		// Loading is stopped before the view references are dropped. The content is then swapped
		// for an empty layout before the superclass teardown.
		if (this.webView != null) {
			this.webView.stopLoading();
		}
		this.webLoading = null;
		this.navigationBottomBar = null;
		this.webView = null;
		this.back = null;
		this.refresh = null;
		this.forward = null;
		this.setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
